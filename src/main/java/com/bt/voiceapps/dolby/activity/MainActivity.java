/*
 * Hosts every screen of the app as a fragment in one content frame and drives navigation between
 * them. Drawer clicks, the start-fragment intent extra and fragment callbacks all funnel into
 * selectItem. selectItem maps a FragmentId to a new fragment, a title and a back-stack choice,
 * then hands them to replaceFragment. A back-stack listener swaps the toolbar between a drawer
 * toggle (empty stack) and an up arrow with the drawer locked shut (non-empty stack). The activity
 * also answers the schedule dialog by opening a calendar insert or an email invite. mTitle,
 * mDrawerToggle and mFragmentManager are shared by all of these paths.
 */
package com.bt.voiceapps.dolby.activity;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bt.voiceapps.dolby.DolbyApplication;
import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.btconferencing.MeetingHelper;
import com.bt.voiceapps.dolby.btconferencing.api.BTConferencingAuthHelper;
import com.bt.voiceapps.dolby.database.DataManager;
import com.bt.voiceapps.dolby.dialog.ButtonStackDialog;
import com.bt.voiceapps.dolby.fragment.AboutFragment;
import com.bt.voiceapps.dolby.fragment.ActivityCallback;
import com.bt.voiceapps.dolby.fragment.AdvancedSettingsFragment;
import com.bt.voiceapps.dolby.fragment.DialInFragment;
import com.bt.voiceapps.dolby.fragment.DialOutMainFragment;
import com.bt.voiceapps.dolby.fragment.FAQListFragment;
import com.bt.voiceapps.dolby.fragment.FavoriteDetailsFragment;
import com.bt.voiceapps.dolby.fragment.FavoritesFragment;
import com.bt.voiceapps.dolby.fragment.FavoritesSimpleFragment;
import com.bt.voiceapps.dolby.fragment.FragmentId;
import com.bt.voiceapps.dolby.fragment.HelpFragment;
import com.bt.voiceapps.dolby.fragment.JoinMeetingMainFragment;
import com.bt.voiceapps.dolby.fragment.JoinMeetingOptionsFragment;
import com.bt.voiceapps.dolby.fragment.JoinMeetingViaPasscodeFragment;
import com.bt.voiceapps.dolby.fragment.JoinMeetingVideoOptionsFragment;
import com.bt.voiceapps.dolby.fragment.MeetingFragment;
import com.bt.voiceapps.dolby.fragment.MultipleMeetmeEditFragment;
import com.bt.voiceapps.dolby.fragment.MultipleMeetmeListFragment;
import com.bt.voiceapps.dolby.fragment.PersonalDetailsFragment;
import com.bt.voiceapps.dolby.fragment.ResetAppFragment;
import com.bt.voiceapps.dolby.fragment.SelectCountrySimpleFragment;
import com.bt.voiceapps.dolby.fragment.SelectNumberFragment;
import com.bt.voiceapps.dolby.fragment.SelectNumberSimpleFragment;
import com.bt.voiceapps.dolby.fragment.SetChairpersonPinFragment;
import com.bt.voiceapps.dolby.fragment.SettingsFragment;
import com.bt.voiceapps.dolby.fragment.SignInFragment;
import com.bt.voiceapps.dolby.fragment.SignInSSOFragment;
import com.bt.voiceapps.dolby.fragment.SimpleDetailFragment;
import com.bt.voiceapps.dolby.omniture.OmnitureBaseTags;
import com.bt.voiceapps.dolby.omniture.OmnitureTag;
import com.bt.voiceapps.dolby.omniture.OmnitureTracker;
import com.bt.voiceapps.dolby.util.EmailHandler;
import com.google.android.material.navigation.NavigationView;

/**
 * App main class. Uses different fragments to show various screens.
 *
 * NavigationDrawer is managed manually and uses FragmentManager to replace fragments as required
 * and FragmentManager's BackStack to display back button.
 */
public class MainActivity extends AppCompatActivity implements ActivityCallback, ButtonStackDialog.ButtonStackListener {
    /**
     * Fetched from the application object in onCreate.
     */
    private DataManager mDataManager;

    //region Fragment Navigation

    public static final String EXTRA_START_FRAGMENT = "com.bt.voiceapps.dolby.activity.EXTRA_START_FRAGMENT";
    /**
     * Read from the launching intent in onBackPressed; when true, the next back press returns to
     * the join-meeting screen instead of the default back handling.
     */
    public static final String EXTRA_RESET_FRAGMENTS_ON_BACK = "com.bt.voiceapps.dolby.activity.EXTRA_RESET_FRAGMENTS_ON_BACK";
    /**
     * When true, selectItem leaves the drawer open after showing the new screen; otherwise it
     * closes the drawer.
     */
    public static final String EXTRA_OPEN_MENU_DRAWER = "com.bt.voiceapps.dolby.activity.EXTRA_OPEN_MENU_DRAWER";
    /**
     * Per-call override of a screen's default back-stack choice; only the switch cases that read
     * it honour it.
     */
    public static final String EXTRA_ADD_TO_STACK = "com.bt.voiceapps.dolby.activity.EXTRA_ADD_TO_STACK";
    /**
     * Back-stack entry name to pop before the new screen is shown; entries are named after
     * FragmentId.name(), so passing "FRAGMENT_DIAL_OUT" pops that entry and everything above it.
     */
    public static final String EXTRA_POP_BACKSTACK = "com.bt.voiceapps.dolby.activity.EXTRA_POP_BACKSTACK";
    /**
     * Used directly as the toolbar title of the simple number list screen.
     */
    public static final String EXTRA_SELECTED_COUNTRY = "com.bt.voiceapps.dolby.activity.EXTRA_SELECTED_COUNTRY";

    /**
     * HOUR and QUARTER_HOUR size and align the calendar slot built in dialogOptionSelected.
     */
    private final static long HOUR = DateUtils.HOUR_IN_MILLIS;
    private final static long QUARTER_HOUR = DateUtils.MINUTE_IN_MILLIS * 15;

    private DrawerLayout mDrawerLayout;

    /**
     * mTitle holds the current screen's title and is restored when the drawer closes; mDrawerTitle
     * is the activity label shown while the drawer is open.
     */
    private CharSequence mTitle;
    private CharSequence mDrawerTitle;

    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Framework (android.app) fragment manager obtained at field initialisation, so every fragment
     * placed in content_frame must be an android.app.Fragment.
     */
    private FragmentManager mFragmentManager = getFragmentManager();
    private NavigationView mNavigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Phones are locked to portrait; tablets keep free rotation.
        if(!getResources().getBoolean(R.bool.is_tablet))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mDataManager = ((DolbyApplication)getApplication()).getDataManager();

        // Both titles start as the activity label; later only mTitle changes, through setTitle.
        mTitle = mDrawerTitle = getTitle();
        mDrawerLayout = findViewById(R.id.drawer_layout);

        //region Drawer
        View drawerJoinOption = findViewById(R.id.drawerItemJoinMeeting);
        View drawerCalendarOption = findViewById(R.id.drawerItemCalendar);
        final View drawerInviteOption = findViewById(R.id.drawerItemInvite);
        View drawerFavoriteOption = findViewById(R.id.drawerItemFavorites);
        View drawerAccountsOption = findViewById(R.id.drawerItemAccounts);
        View drawerSettingsOption = findViewById(R.id.drawerItemSettings);
        View drawerHelpOption = findViewById(R.id.drawerItemHelp);
        View drawerAboutOption = findViewById(R.id.drawerItemAbout);
        View drawerLogoutOption = findViewById(R.id.drawerItemLogout);

        drawerJoinOption.setOnClickListener(new DrawerItemClickListener(FragmentId.FRAGMENT_JOIN_MEETING));
        // Builds the calendar provider "time/<millis>" URI so the device calendar opens at the
        // current moment.
        drawerCalendarOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
                builder.appendPath("time");
                ContentUris.appendId(builder, System.currentTimeMillis());
                startActivity(new Intent(Intent.ACTION_VIEW).setData(builder.build()));
            }
        });
        drawerInviteOption.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                // Starts an email whose HTML body is the meeting text built by
                // JoinMeetingMainFragment.
                EmailHandler.invoke(MainActivity.this, null, null, JoinMeetingMainFragment.buildMeetingBody(MainActivity.this), null, "text/html");
            }
        });
        // The invite item shows only if the resource flag is on and the suppress preference is
        // false; because that preference defaults to true, the item stays hidden until the
        // preference is stored as false.
        final boolean hasInvite = getResources().getBoolean(R.bool.enable_invite) && !Preferences.getBooleanPreference(this, Preferences.PREF_SUPRESS_INVITE, true);
        // The item and its divider share the same visibility at start-up.
        drawerInviteOption.setVisibility(hasInvite ? View.VISIBLE : View.GONE);
        findViewById(R.id.drawerInviteDivider).setVisibility(hasInvite ? View.VISIBLE : View.GONE);
        drawerFavoriteOption.setOnClickListener(new DrawerItemClickListener(FragmentId.FRAGMENT_FAVORITES));
        drawerAccountsOption.setOnClickListener(new DrawerItemClickListener(FragmentId.FRAGMENT_MULTIPLE_MEETMES));
        drawerSettingsOption.setOnClickListener(new DrawerItemClickListener(FragmentId.FRAGMENT_SETTINGS));
        drawerHelpOption.setOnClickListener(new DrawerItemClickListener(FragmentId.FRAGMENT_HELP));
        drawerAboutOption.setOnClickListener(new DrawerItemClickListener(FragmentId.FRAGMENT_ABOUT));
        drawerLogoutOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout clears the stored chair details through the auth helper, then closes this
                // activity.
                BTConferencingAuthHelper btConferencingAuthHelper = new BTConferencingAuthHelper(MainActivity.this);
                btConferencingAuthHelper.clearChairDetails(false);

                finish();
            }
        });
        //endregion

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mNavigationView = findViewById(R.id.nvView);

        // Subclassed toggle so opening and closing the drawer also swap the toolbar title and
        // refresh the options menu.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                getSupportActionBar().setTitle(mTitle);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // The keyboard is dismissed so it does not sit over the open drawer.
                hideKeypad();
                getSupportActionBar().setTitle(mDrawerTitle);
                // Recomputed on every opening so a change to the suppress preference since
                // onCreate is reflected in the menu.
                final boolean hasInvite = getResources().getBoolean(R.bool.enable_invite) && !Preferences.getBooleanPreference(MainActivity.this, Preferences.PREF_SUPRESS_INVITE, true);
                drawerInviteOption.setVisibility(hasInvite ? View.VISIBLE : View.GONE);
                invalidateOptionsMenu();
            }
        };

        mDrawerLayout.addDrawerListener(mDrawerToggle);

        // A start-fragment name in the intent takes priority; FragmentId.valueOf throws
        // IllegalArgumentException for a name that matches no constant, and the whole extras
        // bundle becomes the fragment's arguments.
        final String fragmentID = getIntent().getStringExtra(EXTRA_START_FRAGMENT);

        if (fragmentID != null) {
            selectItem(FragmentId.valueOf(fragmentID), getIntent().getExtras());
        }
        else {
            // On recreation the fragment manager restores its own fragments, so the join-meeting
            // root is created only on a fresh launch.
            if (savedInstanceState == null) {
                selectItem(FragmentId.FRAGMENT_JOIN_MEETING, null);
            }
        }

        // Keeps the toolbar consistent with the back stack: any entry means an up arrow that acts
        // as back and a drawer locked shut; an empty stack brings back the drawer icon, unlocks
        // the drawer and makes the navigation button open it.
        mFragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                if (mFragmentManager.getBackStackEntryCount() > 0) {
                    mDrawerToggle.setDrawerIndicatorEnabled(false);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onBackPressed();
                        }
                    });

                }
                else {
                    mDrawerToggle.setDrawerIndicatorEnabled(true);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    // Redraws the drawer icon so it matches the drawer's current open or closed
                    // state after being re-enabled.
                    mDrawerToggle.syncState();

                    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mDrawerLayout.openDrawer(GravityCompat.START);
                        }
                    });
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle may consume the home click only on the root screen with its indicator shown;
        // with a non-empty stack the toolbar's navigation listener handles the up arrow instead.
        boolean backStackEmpty = (mFragmentManager.getBackStackEntryCount() == 0);
        if (backStackEmpty && mDrawerToggle.isDrawerIndicatorEnabled() && mDrawerToggle.onOptionsItemSelected(item)) {
            hideKeypad();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Central navigation step: optionally pops a named back-stack entry, builds the fragment and
     * title for fragId, replaces the content, then opens or closes the drawer. Called from drawer
     * clicks, the start intent, resetFragments and onNextFragmentSelected.
     */
    private void selectItem(FragmentId fragId, Bundle extra) {
        hideKeypad();

        // A null bundle is replaced by an empty one so the getString and getBoolean reads below
        // return their defaults.
        if (extra == null) {
            extra = new Bundle();
        }

        // Get fragment params
        String popBackstack = extra.getString(EXTRA_POP_BACKSTACK);
        String fragTitle = "";
        Fragment frag = null;
        boolean addToStack = true;
        boolean openMenuDrawer = extra.getBoolean(EXTRA_OPEN_MENU_DRAWER, false);

        // Pop fragment tag from back stack first
        if (popBackstack != null) {
            // Removed so the pop request is not passed on as part of the new fragment's arguments.
            extra.remove(EXTRA_POP_BACKSTACK);

            // First pops the named entry and everything above it; if that entry is not found
            // (false) or the call throws IllegalStateException, the top entry alone is popped
            // instead. Both exceptions are swallowed so navigation carries on.
            boolean popped = false;
            try {
                // First try to pop inclusive
                popped = mFragmentManager.popBackStackImmediate(popBackstack, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            catch (IllegalStateException e) {
                // Do nothing
            }

            try {
                // If it failed try to pop exclusive
                if (!popped) {
                    mFragmentManager.popBackStackImmediate();
                }
            }
            catch (IllegalStateException e) {
                // Do nothing
            }
        }

        switch (fragId) {
            // Pops asynchronously and returns early, so no fragment is created and the title and
            // drawer state are left as they are; the back-stack listener still runs once the pop
            // completes.
            case LAST_FRAGMENT: {
                // Show last fragment.
                // We use fragment manager API here which calls onBackStackChanged callback.
                mFragmentManager.popBackStack();

                return;
            }

            // Root screen: addToStack false clears the whole back stack. An analytics tag is sent
            // with user type "None".
            case FRAGMENT_JOIN_MEETING: {
                OmnitureTracker.track(new OmnitureTag.TagBuilder(OmnitureBaseTags.Tags.OMJoinStart).withUserType("None").build(),this);
                frag = new JoinMeetingMainFragment();
                frag.setArguments(extra);

                fragTitle = getString(R.string.app_title);
                addToStack = false;

                break;
            }

            case FRAGMENT_JOIN_MEETING_VIA_PASSCODE: {
                frag = new JoinMeetingViaPasscodeFragment();
                frag.setArguments(extra);

                fragTitle = getString(R.string.enter_passcode_title);

                break;
            }
            
            case FRAGMENT_JOIN_MEETING_OPTIONS: {
                // The chairperson flag chooses both the analytics user type and which options
                // title is shown.
                boolean isChairPerson = extra.getBoolean(MeetingHelper.EXTRA_CHAIRPERSON);
                OmnitureTracker.track(new OmnitureTag.TagBuilder(OmnitureBaseTags.Tags.OMJoinOptions).withUserType(isChairPerson ? "Chairperson" : "Participant").build(),this);

                frag = new JoinMeetingOptionsFragment();
                frag.setArguments(extra);

                fragTitle = isChairPerson ?
                        getString(R.string.join_meeting_options_chair_title) :
                        getString(R.string.join_meeting_options_part_title);
                // Defaults differ by screen: true here and for video, favorites, settings, sign-in
                // and meetme screens; false for personal details, advanced settings, chairperson,
                // reset.
                addToStack = extra.getBoolean(EXTRA_ADD_TO_STACK, true);

                break;
            }

            case FRAGMENT_JOIN_MEETING_VIDEO: {
                frag = new JoinMeetingVideoOptionsFragment();
                frag.setArguments(extra);

                fragTitle = getString(R.string.join_meeting_options_part_title);
                addToStack = extra.getBoolean(EXTRA_ADD_TO_STACK, true);

                break;
            }
            // Unlike most screens, no incoming arguments are passed to this fragment.
            case FRAGMENT_PERSONAL_DETAILS: {
                frag = new PersonalDetailsFragment();

                fragTitle = getString(R.string.drawer_item_personal_details);
                addToStack = extra.getBoolean(EXTRA_ADD_TO_STACK, false);

                break;
            }

            case FRAGMENT_ADVANCED_SETTINGS: {
                frag = new AdvancedSettingsFragment();

                fragTitle = getString(R.string.advanced_settings);
                addToStack = extra.getBoolean(EXTRA_ADD_TO_STACK, false);

                break;
            }

            case FRAGMENT_CHAIRPERSON_DETAILS: {
                // Gets its own argument bundle with the clear button enabled; incoming extras are
                // not forwarded.
                frag = new SetChairpersonPinFragment();
                Bundle args = new Bundle();
                args.putBoolean(SetChairpersonPinFragment.SHOW_CLEAR_BUTTON, true);
                frag.setArguments(args);

                String chairpersonPin = Preferences.getStringPreference(this, Preferences.PREF_CHAIRPERSON_PIN, "");
                // An empty stored chairperson PIN selects the "add" title, any other value the
                // plain account title.
                fragTitle = chairpersonPin.equals("") ? getString(R.string.add_chairperson_account_title) : getString(R.string.chairperson_account_title);
                addToStack = extra.getBoolean(EXTRA_ADD_TO_STACK, false);

                break;
            }

            case FRAGMENT_FAVORITES: {
                fragTitle = getString(R.string.drawer_item_favorites);
                frag = new FavoritesFragment();

                addToStack = extra.getBoolean(EXTRA_ADD_TO_STACK, true);

                break;
            }

            case FRAGMENT_FAVORITE_DETAILS: {
                // The caller's operation string becomes the title; getString yields null when the
                // key is absent.
                fragTitle = extra.getString(FavoritesFragment.EXTRA_FAVORITE_OPERATION);
                frag = new FavoriteDetailsFragment();
                frag.setArguments(extra);

                break;
            }

            case FRAGMENT_FAVORITES_SIMPLE: {
                fragTitle = getString(R.string.favorite_find);
                frag = new FavoritesSimpleFragment();

                break;
            }

            // Help and About always clear the back stack, since they are reached from the drawer.
            case FRAGMENT_HELP: {
                fragTitle = getString(R.string.drawer_item_help);
                frag = new HelpFragment();

                addToStack = false;

                break;
            }

            case FRAGMENT_HELP_FAQ: {
                fragTitle = getString(R.string.helpfaq);
                frag = new FAQListFragment();

                break;
            }

            case FRAGMENT_HELPDESK_NUMBERS: {
                fragTitle = getString(R.string.helpHelpdeskNumbers);
                frag = new SelectCountrySimpleFragment();
                frag.setArguments(extra);

                break;
            }

            case FRAGMENT_ABOUT: {
                fragTitle = getString(R.string.drawer_item_about);
                frag = new AboutFragment();

                addToStack = false;

                break;
            }

            case FRAGMENT_DIAL_OUT: {
                fragTitle = getString(R.string.join_meeting_dial_out_title);
                frag = new DialOutMainFragment();
                frag.setArguments(extra);

                break;
            }
            case FRAGMENT_DIAL_IN: {
                fragTitle = getString(R.string.join_meeting_dial_in_title);
                frag = new DialInFragment();
                frag.setArguments(extra);

                break;
            }

            // Always shown as a root screen; addToStack is fixed to false, so the caller cannot
            // keep the previous screens.
            case FRAGMENT_SELECT_NUMBER: {
                fragTitle = getString(R.string.select_number_title);
                frag = new SelectNumberFragment();
                frag.setArguments(extra);

                addToStack = false;

                break;
            }
            case FRAGMENT_SELECT_NUMBER_SIMPLE: {
                fragTitle = extra.getString(EXTRA_SELECTED_COUNTRY);
                frag = new SelectNumberSimpleFragment();
                frag.setArguments(extra);

                break;
            }

            case FRAGMENT_SIMPLE_DETAIL: {
                frag = new SimpleDetailFragment();
                frag.setArguments(extra);

                // The extra holds a string resource id; without it the title is empty.
                fragTitle = extra.containsKey(SimpleDetailFragment.DETAIL_FRAGMENT_TITLE) ? getString(extra.getInt(SimpleDetailFragment.DETAIL_FRAGMENT_TITLE)) : "";

                break;
            }
            case FRAGMENT_RESET_APP: {
                fragTitle = getString(R.string.drawer_item_reset_app);
                frag = new ResetAppFragment();

                addToStack = extra.getBoolean(EXTRA_ADD_TO_STACK, false);

                break;
            }

            case FRAGMENT_SETTINGS: {
                fragTitle = getString(R.string.drawer_item_settings);
                frag = new SettingsFragment();

                addToStack = extra.getBoolean(EXTRA_ADD_TO_STACK, true);

                break;
            }

            case FRAGMENT_SIGNIN_MEETME: {
                fragTitle = getString(R.string.signin);
                frag = new SignInFragment();

                addToStack = extra.getBoolean(EXTRA_ADD_TO_STACK, true);

                break;
            }
            case FRAGMENT_SIGIN_SSO: {
                fragTitle = getString(R.string.signinSSOTitle);
                // SSO parameters are read under literal key strings and passed to the factory
                // method; missing keys arrive as null.
                frag = SignInSSOFragment.newInstance(extra.getString("com.bt.voiceapps.dolby.fragment.EXTRA_SSO_URL"), extra.getString("com.bt.voiceapps.dolby.fragment.EXTRA_CHAIRPERSON_NAME"), extra.getString("com.bt.voiceapps.dolby.fragment.EXTRA_CHAIRPERSON_EMAIL"), extra.getString(MeetingHelper.EXTRA_CONFERENCE_PIN));

                addToStack = extra.getBoolean(EXTRA_ADD_TO_STACK, true);

                break;
            }

            case FRAGMENT_MULTIPLE_MEETMES: {
                fragTitle = getString(R.string.multiTitle);
                frag = new MultipleMeetmeListFragment();

                addToStack = extra.getBoolean(EXTRA_ADD_TO_STACK, true);
                break;
            }
            case FRAGMENT_MULTIPLE_MEETMES_EDIT: {
                fragTitle = getString(R.string.multiTitle);
                // Without a meeting id extra the factory receives -1.
                frag = MultipleMeetmeEditFragment.newInstance(extra.getLong("com.bt.voiceapps.dolby.fragment.EXTRA_MEETING_ID", -1));

                addToStack = extra.getBoolean(EXTRA_ADD_TO_STACK, true);

                break;
            }

            // Any id without its own case shows an empty placeholder fragment under the app title
            // and clears the stack.
            default: {
                frag = new Fragment();
                fragTitle = getString(R.string.app_title);
                addToStack = false;
            }
        }

        // The enum name doubles as the back-stack entry name that EXTRA_POP_BACKSTACK later
        // matches.
        replaceFragment(
            frag,
            fragId.name(),
            fragTitle,
            addToStack
        );

        if (openMenuDrawer) {
            mDrawerLayout.openDrawer(mNavigationView); //open drawer
        }
        else {
            mDrawerLayout.closeDrawer(mNavigationView); //close drawer
        }
    }

    /**
     * Replaces fragment
     * @param frag Fragment
     * @param backstack Fragment tag to be used with FragmentManager's BackStack
     * @param title Fragment title
     * @param addToBackstack Whether to add fragment to BackStack or not
     *                       If YES then fragment will be added to BackStack using backstack
     *                       parameter as tag. If NO then BackStack will be cleared immediately
     *                       and new fragment will be added.
     */
    private void replaceFragment(Fragment frag, String backstack, String title, boolean addToBackstack) {
        // The commit is asynchronous, so the back-stack listener runs after this method returns.
        if (addToBackstack) {
            mFragmentManager
                .beginTransaction()
                .replace(R.id.content_frame, frag)
                .addToBackStack(backstack)
                .commit();
        }
        else {
            // Passing a null name with INCLUSIVE synchronously pops every entry, so the
            // replacement that follows becomes the stack's root.
            mFragmentManager
                .popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            mFragmentManager
                .beginTransaction()
                .replace(R.id.content_frame, frag)
                .commit();
        }

        // Set the title
        setTitle(title);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Overridden so every title change is kept in mTitle, which onDrawerClosed restores.
        mTitle = title;
        getSupportActionBar().setTitle(mTitle);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer icon once the drawer's restored state is known.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the toggle update its drawer icon for the new configuration.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Hides the drawer icon; the back-stack listener turns it back on whenever the stack becomes
     * empty.
     */
    public void disableMenuIndicator() {
        mDrawerToggle.setDrawerIndicatorEnabled(false);
    }

    //region Hacking the drawer
    private class DrawerItemClickListener implements View.OnClickListener {
        /**
         * Fixed per drawer row; every click navigates with null extras, so each case's defaults
         * apply.
         */
        FragmentId fragmentId;

        DrawerItemClickListener(FragmentId fragId) {
            this.fragmentId = fragId;
        }

        @Override
        public void onClick(View v) {
            selectItem(fragmentId, null);
        }
    }
    //endregion

    //region Debug


    public void onDebugSettingClicked(View v) {
        // The view must be a CheckBox whose tag is the preference key as a String; otherwise the
        // casts throw ClassCastException.
        CheckBox checkbox = (CheckBox)v;

        Preferences.setBooleanPreference(this, (String)v.getTag(), checkbox.isChecked());
    }
    //endregion

    //region ActivityCallback Implementation
    @Override
    public void onNextFragmentSelected(FragmentId fragmentId, Bundle extra) {
        // Fragments navigate by calling this through ActivityCallback, passing their own extras to
        // selectItem.
        selectItem(fragmentId, extra);
    }

    //endregion

    //region Implementation

    private void hideKeypad() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the navigation view's application window token so the keyboard is hidden for this
        // window whatever view has focus; it is requested with both hide flags.
        imm.hideSoftInputFromWindow(mNavigationView.getApplicationWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        imm.hideSoftInputFromWindow(mNavigationView.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    //endregion

    //region Actions

    @Override
    public void onBackPressed() {
        Intent intent = getIntent();
        // Only activities started with the reset extra override back; all others get the default
        // pop or finish.
        if (intent.getBooleanExtra(EXTRA_RESET_FRAGMENTS_ON_BACK, false)) {
            resetFragments();
        }
        else {
            super.onBackPressed();
        }
    }

    private void resetFragments() {
        // The extra is removed first, so only the first back press resets to the join-meeting
        // screen and later presses behave normally.
        getIntent().removeExtra(EXTRA_RESET_FRAGMENTS_ON_BACK);

        selectItem(FragmentId.FRAGMENT_JOIN_MEETING, null);
    }

    //endregion

    //region ButtonStackListener Implementation
	@Override
	public void dialogOptionSelected(Dialog dialog, int requestCode, int option) 
	{
        // Other request codes are ignored and their dialog is left open.
        if(requestCode == MeetingFragment.SHOW_SCHEDULE_OPTIONS)
        {
            if(option ==  0)
            {
                Long appointmentTime = System.currentTimeMillis();
                // Floors the current epoch time to a quarter hour and starts the event one quarter
                // later: 10:07:30 floors to 10:00:00, giving a 10:15:00 start and 11:15:00 end; at
                // exactly 10:00:00 the start is still 10:15:00.
                long startRounded = QUARTER_HOUR * (appointmentTime / QUARTER_HOUR);
                long actualStartTime = startRounded + QUARTER_HOUR;
                long actualEndTime = actualStartTime + HOUR;

                // With no stored participant PIN the URI is just the bare scheme.
                String customAppUri = "btmeetme://" + Preferences.getStringPreference(this, Preferences.PREF_PARTICIPANT_PIN, "");

                // Prefills a new calendar event as busy, with the meeting body converted from HTML
                // to plain text for the description.
                Intent intent = new Intent(Intent.ACTION_INSERT).setData(Events.CONTENT_URI)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, actualStartTime)
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, actualEndTime)
                    .putExtra(Events.DESCRIPTION, Html.fromHtml(JoinMeetingMainFragment.buildMeetingBody(this)).toString())
                    .putExtra(Events.EVENT_LOCATION, "Meetme")
                    .putExtra(Events.AVAILABILITY, Events.AVAILABILITY_BUSY);

                // The custom app package and URI columns exist only from API 16, so they are added
                // only on those versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    intent.putExtra(Events.CUSTOM_APP_PACKAGE, this.getPackageName());
                    intent.putExtra(Events.CUSTOM_APP_URI, customAppUri);
                }

                startActivity(intent);
            }
            else if(option ==  1)
            {
                // Second option sends the same HTML meeting text as an email instead.
                EmailHandler.invoke(this, null, null, JoinMeetingMainFragment.buildMeetingBody(this), null, "text/html");
            }
            // Dismissed after any option once the request code matches, including options that
            // start nothing.
            dialog.dismiss();
        }
	}
	//endregion
}
