/*
 * Shows the screen where a user picks how to join a meeting: through the app over the network, by
 * having the service call them, or by dialling in. The fragment's arguments supply the meeting,
 * the chairperson flag and the conference id. A broadcast receiver registered in onAttach,
 * onResume, a granted permission and a confirmed mobile-data dialog each run updateButtonState,
 * which asks getJoinButtonState for a ButtonState for each option and then shows, hides or
 * disables the matching views. Clicks on the option rows, wired in onActivityCreated, report a
 * tracking tag and then either launch the conference activity, move to the dial-out or dial-in
 * fragment, or offer to turn on mobile data.
 */
package com.bt.voiceapps.dolby.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.TelecomManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.legacy.app.FragmentCompat;

import com.bt.voiceapps.dolby.DolbyApplication;
import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.activity.ACSActivity;
import com.bt.voiceapps.dolby.activity.Preferences;
import com.bt.voiceapps.dolby.btconferencing.MeetingHelper;
import com.bt.voiceapps.dolby.btconferencing.api.BTConferencingAPI;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Meeting;
import com.bt.voiceapps.dolby.btconferencing.api.domain.PSTNNumberResponse;
import com.bt.voiceapps.dolby.omniture.OmnitureBaseTags;
import com.bt.voiceapps.dolby.omniture.OmnitureTag;
import com.bt.voiceapps.dolby.omniture.OmnitureTracker;
import com.bt.voiceapps.dolby.service.NumberUpdateService;
import com.bt.voiceapps.dolby.util.Constants;
import com.bt.voiceapps.dolby.util.HtmlUtil;
import com.bt.voiceapps.dolby.util.LogUtil;
import com.bt.voiceapps.dolby.util.NetworkUtil;
import com.bt.voiceapps.dolby.view.CustomIndeterminateEmptyDialog;

import org.slf4j.Logger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * getActivityCallback, used to move to the next fragment with the same arguments bundle, is not
 * defined in this class and comes through GroupFragment.
 */
public class JoinMeetingOptionsFragment extends GroupFragment
{
    /**
     * Result of getJoinButtonState for one option; how each value is drawn is decided separately
     * per option in updateButtonState, where ASK and NO_PERMISSION mostly swap the normal row for
     * its alternative row.
     */
    private enum ButtonState
    {
        ENABLED,
        DISABLED,
        ASK,
        GONE,
        NO_PERMISSION
    }
    private Logger mLog = LogUtil.getLogger();

    private AppCompatActivity mActivity;
    /**
     * Lets onStart join through the app automatically only on the first start of this instance;
     * onStart clears it every time it runs.
     */
    private boolean mFirstStart = true;
    /**
     * Request codes for FragmentCompat.requestPermissions, answered in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_MICROPHONE = 100;
    private static final int PERMISSIONS_REQUEST_TELEPHONE  = 101;
    /**
     * Request code for the mobile-data dialog, answered through onActivityResult; it shares its
     * value with PERMISSIONS_REQUEST_MICROPHONE but arrives through a different callback.
     */
    private static final int DIALOG_UPDATE_MOBILE_DATA = 100;
    /**
     * Request code given to the server-error dialog; onActivityResult here acts only on
     * DIALOG_UPDATE_MOBILE_DATA, so results for this code are ignored.
     */
    private static int SYSTEM_ERROR_REQ_CODE = 1;
    /**
     * Set once the system prompt has been shown, so updateButtonState, which runs on every
     * broadcast and resume, does not ask again while the permission stays denied.
     */
    private boolean hasAskedForMicrophone = false;
    private boolean hasAskedForTelephone = false;
    /**
     * Read from the arguments in onActivityCreated; picks the titles and the role reported in
     * tracking tags.
     */
    private boolean mIsChairperson;
    /**
     * Registered on the activity in onAttach and unregistered in onDetach.
     */
    private BroadcastReceiver mReceiver;

    /**
     * Applies the same network rule that getJoinButtonState uses for its ENABLED cases: Wi-Fi
     * alone is enough, and mobile data counts only when the user preference allows it. Example: no
     * Wi-Fi, 3G up and the preference false gives false.
     */
    public static boolean canConnectViaVoip(final Context context)
    {
        final boolean wifiNetworkAvailable = NetworkUtil.isWifiNetworkAvailable(context);
        final boolean is3GNetworkAvailable = NetworkUtil.is3GNetworkAvailable(context);

        final boolean mobileDataEnabled = Preferences.getBooleanPreference(context, Preferences.PREF_USE_MOBILE_DATA, false);
        return wifiNetworkAvailable || (is3GNetworkAvailable && mobileDataEnabled);
    }

    /**
     * Dial-in is a build switch read from a boolean resource; network and permissions are not
     * checked here.
     */
    public static boolean canConnectViaDialin(Context context) {
        return context.getResources().getBoolean(R.bool.enable_dial_in);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final ViewGroup root = (ViewGroup)inflater.inflate(R.layout.join_meeting_options, container, false);

        final Switch rememberButton = (Switch)root.findViewById(R.id.option_voip_remember);

        // The switch mirrors PREF_AUTO_START_VOIP, the preference onStart reads to join through
        // the app automatically; each toggle writes the preference back at once.
        rememberButton.setChecked(Preferences.getBooleanPreference(getActivity(), Preferences.PREF_AUTO_START_VOIP, false));

        rememberButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                Preferences.setBooleanPreference(getActivity(), Preferences.PREF_AUTO_START_VOIP, isChecked);
            }
        });

        return root;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up through the activity, so this relies on the layout from onCreateView
        // already being attached to it.
        TextView dialInDisabledText = (TextView)mActivity.findViewById(R.id.option_meeting_call_me_disabled);
        // The layout text is parsed again as HTML so any markup in it is rendered.
        dialInDisabledText.setText(HtmlUtil.fromHtml(dialInDisabledText.getText().toString()));

        dialInDisabledText = (TextView)mActivity.findViewById(R.id.option_dial_into_meeting_disabled);
        dialInDisabledText.setText(HtmlUtil.fromHtml(dialInDisabledText.getText().toString()));

        // getArguments must be non-null here; a missing key gives false, so the screen falls back
        // to the participant role.
        mIsChairperson = getArguments().getBoolean(MeetingHelper.EXTRA_CHAIRPERSON);

        final TextView title = (TextView)mActivity.findViewById(R.id.options_subtitle);

        title.setText(mIsChairperson ? R.string.option_audio_host_title : R.string.option_video_title);

        // Each row is tied to an action string that the click listener in setupJoinOptionButton
        // branches on; all three 3G-disabled rows share the mobile-data action.
        setupJoinOptionButton(R.id.option_meeting_call_me, "com.bt.voiceapps.dolby.action.CALL_ME");
        setupJoinOptionButton(R.id.option_dial_into_meeting, "com.bt.voiceapps.dolby.action.JOIN_VIA_PSTN");
        setupJoinOptionButton(R.id.option_join_using_app, "com.bt.voiceapps.dolby.action.JOIN_VIA_SIP");
        setupJoinOptionButton(R.id.option_join_using_app_layout_3g_disabled, "com.bt.voiceapps.dolby.action.INTENT_ACTION_TURN_ON_MOBILE_DATA");
        setupJoinOptionButton(R.id.option_meeting_call_me_3g_disabled, "com.bt.voiceapps.dolby.action.INTENT_ACTION_TURN_ON_MOBILE_DATA");
        setupJoinOptionButton(R.id.option_dial_into_meeting_3g_disabled, "com.bt.voiceapps.dolby.action.INTENT_ACTION_TURN_ON_MOBILE_DATA");
    }


    @Override
    public void onStart()
    {
        super.onStart();

        // Auto-join runs only when the remember preference is on and this is the first start, so a
        // later start of the same instance does not click again.
        if (Preferences.getBooleanPreference(mActivity, Preferences.PREF_AUTO_START_VOIP, false) == true && mFirstStart == true)
        {
            mFirstStart = false;

            final int id = R.id.option_join_using_app;

            // The two dial flags are passed as false because the VoIP branch of getJoinButtonState
            // never reads them. Example: no Wi-Fi, 3G up and mobile data off gives ASK, so nothing
            // is clicked.
            final ButtonState state = getJoinButtonState(id, NetworkUtil.isWifiNetworkAvailable(mActivity), NetworkUtil.is3GNetworkAvailable(mActivity), Preferences.getBooleanPreference(mActivity, Preferences.PREF_USE_MOBILE_DATA, false), false, false);

            if (ButtonState.ENABLED.equals(state))
            {
                View view = mActivity.findViewById(id);

                // performClick goes through the same listener as a tap, so tracking and the
                // ongoing-call check still run.
                view.performClick();
            }
        }
        // Cleared even when auto-join is off, so turning the switch on later has no effect on this
        // instance.
        mFirstStart = false;
    }


    /**
     * Attaches one click listener to a row; the listener compares the action string each time it
     * fires, and an action that matches no branch does nothing.
     */
    private void setupJoinOptionButton(int id, final String action)
    {
        final View view = mActivity.findViewById(id);

        view.setOnClickListener(new View.OnClickListener()
        {
            // Reused by every click of this row and holds the last tracking tag built.
            OmnitureTag tag;

            @Override
            public void onClick(View view)
            {
                String role;
                if (mIsChairperson)
                {
                    role = "Chairperson";
                }
                else
                {
                    role = "Participant";
                }

                // Joining through the app reports the click first, then refuses to start while the
                // phone is in a call and instead leaves this screen by popping the back stack.
                if ("com.bt.voiceapps.dolby.action.JOIN_VIA_SIP".equals(action))
                {
                    tag = new OmnitureTag.TagBuilder(OmnitureBaseTags.Tags.OMJoinVoipClicked).withUserType(role).build();
                    OmnitureTracker.track(tag, mActivity);

                    if (gsmCallOngoing())
                    {
                        mActivity.getFragmentManager().popBackStackImmediate();
                    }
                    else
                    {
                        startSipConference(action);
                    }
                }
                else if ("com.bt.voiceapps.dolby.action.CALL_ME".equals(action))
                {
                    tag = new OmnitureTag.TagBuilder(OmnitureBaseTags.Tags.OMJoinDialOutClicked).withUserType(role).build();
                    OmnitureTracker.track(tag, mActivity);

                    // Dial-out makes no network request here; it moves straight on and hands over
                    // the same arguments bundle.
                    getActivityCallback().onNextFragmentSelected(FragmentId.FRAGMENT_DIAL_OUT, getArguments());
                }
                else if ("com.bt.voiceapps.dolby.action.JOIN_VIA_PSTN".equals(action))
                {
                    tag = new OmnitureTag.TagBuilder(OmnitureBaseTags.Tags.OMJoinDialInClicked).withUserType(role).build();
                    OmnitureTracker.track(tag, mActivity);

                    // Dial-in also backs out during an ongoing call; otherwise it fetches the
                    // numbers for the conference before moving on.
                    if (gsmCallOngoing())
                    {
                        mActivity.getFragmentManager().popBackStackImmediate();
                    }
                    else
                    {
                        Bundle args = getArguments();
                        updateNumbersAndMoveToDialin(args.getString(MeetingHelper.EXTRA_CONFERENCE_ID));
                    }
                }
                else if ("com.bt.voiceapps.dolby.action.INTENT_ACTION_TURN_ON_MOBILE_DATA".equals(action))
                {
                    // The mobile-data rows only open the dialog; the preference itself is changed
                    // in onActivityResult.
                    showMobileDataDialog();
                }
            }
        });
    }

    /**
     * Network call to update the dial in numbers for specified conference id and move to dial in fragment if numbers update successfully
     *
     * @param conferenceId - conference Id to update numbers for
     */
    private void updateNumbersAndMoveToDialin(final String conferenceId)
    {
        // A null or empty id returns at once, so the click then shows no spinner, no error and no
        // navigation.
        if (conferenceId == null || conferenceId.length() < 1)
        {
            return;
        }

        // The spinner can be cancelled by the user, but the request keeps running and both
        // callbacks still try to dismiss it.
        final Dialog spinner = CustomIndeterminateEmptyDialog.show(mActivity, "", "", true);
        spinner.setCancelable(true);

        // getActivity is called when the request starts, not in the callbacks.
        BTConferencingAPI api = ((DolbyApplication)getActivity().getApplication()).getBTConferencingAPI();

        mLog.info("JoinMeetingOptionsFragment::updateNumbers for conf="+conferenceId);

        // Retrofit calls exactly one of success or failure for this request.
        api.getPSTNNumbers(conferenceId, new Callback<PSTNNumberResponse>()
        {

            @Override
            public void success(PSTNNumberResponse jsonResponse, Response response)
            {
                cancelSpinner(spinner);

                mLog.info("JoinMeetingOptionsFragment::updateNumbers success");

                // The response is handed to NumberUpdateService with the application context
                // before the dial-in fragment is requested.
                NumberUpdateService.processJoinViaPstnResponse(mActivity.getApplicationContext(), jsonResponse.getPSTNJoinResultJSON(), true);

                getActivityCallback().onNextFragmentSelected(FragmentId.FRAGMENT_DIAL_IN, getArguments());
            }


            @Override
            public void failure(RetrofitError error)
            {
                cancelSpinner(spinner);

                // A failure without an HTTP response, such as a network error, is not logged, but
                // every failure shows the error dialog.
                Response response = error.getResponse();
                if (response != null)
                {
                    mLog.warn("JoinMeetingOptionsFragment::PSTN number response failed: " + response.getStatus() + " , msg: " + error.getMessage());
                }

                showError();
            }


            // Dismissing can throw if the dialog's window is already gone; the exception is
            // swallowed so the callback still goes on to navigation or the error dialog.
            private void cancelSpinner(Dialog spinner)
            {
                try
                {
                    spinner.dismiss();
                }
                catch (Exception e)
                {
                    // spinner disappeared, ignore...
                }
            }
        });
    }


    protected void showError()
    {
        // One-button dialog aimed at this fragment with SYSTEM_ERROR_REQ_CODE.
        DialogFragment dialog = CustomDialogFragment.newInstance(CustomDialogFragment.ONE_BUTTON_DIALOG
                ,SYSTEM_ERROR_REQ_CODE
                ,mActivity.getString(R.string.error_cannot_connect_title)
                ,mActivity.getString(R.string.error_server_problem_message)
                ,mActivity.getString(R.string.btn_close));

        dialog.setTargetFragment(this, SYSTEM_ERROR_REQ_CODE);

        try
        {
            // commitAllowingStateLoss lets the dialog be added even after the state has been
            // saved, since the callback can arrive late; any Throwable, such as from a null
            // fragment manager once detached, is dropped and the error is simply not shown.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(dialog, "dialog");
            ft.commitAllowingStateLoss();
        }
        catch (Throwable t)
        {
        }
    }


    private boolean gsmCallOngoing()
    {
        // Returns TelecomManager.isInCall only when the service exists and READ_PHONE_STATE is
        // granted; in every other case it returns false, so the join goes ahead.
        final TelecomManager telecomManager = (TelecomManager) mActivity.getSystemService(Context.TELECOM_SERVICE);
        if (telecomManager == null)
        {
            Log.d("BTMeetMe", "JoinMeetingOptionsFragment::gsmCallOngoing - telecomManager == null");
        }
        else
        {
            int permissionState = ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.READ_PHONE_STATE);

            if (permissionState != PackageManager.PERMISSION_GRANTED)
            {
                Log.d("BTMeetMe", "JoinMeetingOptionsFragment::read phone permission not granted");
            }
            else
            {
                return telecomManager.isInCall();
            }
        }

        return false;
    }


    /**
     * Starts the ACS or Dolby conference activity, depending on the meeting data.
     *
     * @param action
     *            String action passed on to the Dolby conference intent
     */
    private void startSipConference(String action)
    {
        // A missing meeting argument becomes a default Meeting, whose flags then decide the
        // branch.
        Meeting meeting = getArguments().getParcelable(Meeting.EXTRA_MEETING);
        if (meeting == null)
        {
            meeting = new Meeting();
        }

        // ACS is checked first, so a meeting with both flags set goes to ACS; with neither flag
        // set nothing starts and only a log line is written.
        if (meeting.getAcsEnabled())
        {
            Log.w("BTMeetMe", "JoinMeetingOptionsFragment::startSipConference ACS");
            startACSConference();
        }
        else if (meeting.getDolbyEnabled())
        {
            Log.w("BTMeetMe", "JoinMeetingOptionsFragment::startSipConference Dolby");
            startDoblyConference(action);
        }
        else
        {
            Log.w("BTMeetMe", "JoinMeetingOptionsFragment::startSipConference no matching sip conference found");
        }
    }


    private void startDoblyConference(String action)
    {
        // Both conference starters open ACSActivity with the full arguments; this one also sets
        // the action, while startACSConference leaves it unset.
        Intent intent = new Intent(getActivity().getApplicationContext(), ACSActivity.class);

        intent.setAction(action);

        intent.putExtras(getArguments());

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);
    }


    private void startACSConference()
    {
        Intent intent = new Intent(getActivity().getApplicationContext(), ACSActivity.class);

        intent.putExtras(getArguments());

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);
    }


    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Cached once and used by every later view lookup; the cast needs an AppCompatActivity
        // host.
        mActivity = (AppCompatActivity)getActivity();

        // The receiver stays registered from attach to detach but only redraws while the fragment
        // is visible, when the views it looks up are on screen.
        mReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (mActivity != null && isVisible())
                {
                    updateButtonState();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        // Connectivity, service-state and mobile-data-usage changes all trigger the same full
        // redraw.
        filter.addAction(Constants.ANDROID_NET_CONN_CONNECTIVITY_CHANGE);
        filter.addAction(Constants.ANDROID_SERVICE_STATE_CHANGE);
        filter.addAction(Constants.ACTION_MOBILE_DATA_USAGE_UPDATE);
        activity.registerReceiver(mReceiver, filter);
    }


    @Override
    public void onDetach()
    {
        // Must stay paired with the registration in onAttach: unregistering a receiver that was
        // never registered throws, and skipping this would leave it registered on the activity.
        getActivity().unregisterReceiver(mReceiver);
        super.onDetach();
    }

    /**
     * Handle UI changes so the correct buttons are enabled/disabled/removed
     */
    private void updateButtonState()
    {
        final boolean useMobileData;

        // All views are fetched from the activity on every call, so this works only while the
        // fragment's layout is part of the activity.
        View voipButton = mActivity.findViewById(R.id.option_join_using_app);
        View voipTitle = mActivity.findViewById(R.id.option_join_using_app_title);
        View optionMeetingCallMeTitle = mActivity.findViewById(R.id.option_meeting_call_me_title);
        View dialOutIcon = mActivity.findViewById(R.id.dial_out_icon);
        View optionDialIntoMeetingTitle = mActivity.findViewById(R.id.option_dial_into_meeting_title);
        View dialInIcon = mActivity.findViewById(R.id.dial_in_icon);
        TextView optionDialIntoMeetingSubtitle = (TextView)mActivity.findViewById(R.id.option_dial_into_meeting_subtitle);
        TextView optionDialOutSubtitle = (TextView)mActivity.findViewById(R.id.option_dialout_subtitle);
        TextView optionVoipSubtitle = (TextView)mActivity.findViewById(R.id.option_voip_subtitle);
        View voipButtonMobileData = mActivity.findViewById(R.id.option_join_using_app_layout_3g_disabled);
        TextView recommended = (TextView)mActivity.findViewById(R.id.options_recommended_voip);
        ImageView voipImg = (ImageView)mActivity.findViewById(R.id.voip_img);
        View divider = mActivity.findViewById(R.id.bottom_green_divider);

        View dialOutButton = mActivity.findViewById(R.id.option_meeting_call_me);
        View dialOutButtonMobileData = mActivity.findViewById(R.id.option_meeting_call_me_3g_disabled);
        View dialInButton = mActivity.findViewById(R.id.option_dial_into_meeting);
        View dialInButtonMobileData = mActivity.findViewById(R.id.option_dial_into_meeting_3g_disabled);

        TextView optionDialVoipPermission = (TextView)mActivity.findViewById(R.id.option_dolby_voice_permission_link);
        // Both settings links are bound again on each call and open this app's system details
        // page, where a denied permission can be granted.
        optionDialVoipPermission.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showAppSettings();
            }
        });

        TextView optionDialInPermission = (TextView)mActivity.findViewById(R.id.option_dial_into_meeting_permission_link);
        optionDialInPermission.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showAppSettings();
            }
        });

        // A missing meeting argument falls back to a default Meeting, as in getJoinButtonState.
        Meeting parcelable = getArguments().getParcelable(Meeting.EXTRA_MEETING);

        Meeting meeting;

        if (parcelable == null)
        {
            meeting = new Meeting();
        }
        else
        {
            meeting = parcelable;
        }
        final boolean dialOutEnabled;

        // Dial-out needs both the resource switch and the meeting's own flag; when the resource is
        // false, the else branch just copies that false.
        if (getResources().getBoolean(R.bool.enable_dial_out))
        {
            dialOutEnabled = meeting.isDialoutEnabled();
        }
        else
        {
            dialOutEnabled = getResources().getBoolean(R.bool.enable_dial_out);
        }
        final boolean wifiNetworkAvailable = NetworkUtil.isWifiNetworkAvailable(mActivity);
        final boolean is3GNetworkAvailable = NetworkUtil.is3GNetworkAvailable(mActivity);

        useMobileData = Preferences.getBooleanPreference(mActivity, Preferences.PREF_USE_MOBILE_DATA, false);

        final boolean dialInEnabled = canConnectViaDialin(mActivity);

        // Each of the three options is resolved with the same inputs and drawn on its own; for
        // each option the normal row and its alternative row are toggled so that at most one of
        // them shows.
        ButtonState state = getJoinButtonState(R.id.option_join_using_app, wifiNetworkAvailable, is3GNetworkAvailable, useMobileData, dialOutEnabled, dialInEnabled);

        switch (state)
        {
            case DISABLED:
            {

                voipButton.setVisibility(View.VISIBLE);
                voipButton.setEnabled(false);
                voipTitle.setEnabled(false);
                optionVoipSubtitle.setEnabled(false);

                optionVoipSubtitle.setText(mActivity.getString(R.string.option_dial_voip_disabled));

                recommended.setEnabled(false);
                voipImg.setEnabled(false);
                divider.setVisibility(View.GONE);
                // Clearing the recommended text and hiding the divider removes the recommendation
                // while the row stays visible but inactive.
                recommended.setText("");

                voipButtonMobileData.setVisibility(View.GONE);

            }
            break;

            case ENABLED:
            {

                voipButton.setVisibility(View.VISIBLE);
                voipButton.setEnabled(true);
                voipTitle.setEnabled(true);
                optionVoipSubtitle.setEnabled(true);
                divider.setVisibility(View.VISIBLE);
                optionVoipSubtitle.setText(mActivity.getString(R.string.option_dolby_voice));

                recommended.setEnabled(true);
                voipImg.setEnabled(true);

                recommended.setText(getString(R.string.option_recommended_for_you));

                voipButtonMobileData.setVisibility(View.GONE);

            }
            break;

            case GONE:
            {
                voipButton.setVisibility(View.GONE);
                voipButtonMobileData.setVisibility(View.GONE);
            }
            break;

            case NO_PERMISSION:
            {
                // The alternative row is shown disabled with the missing-microphone text and the
                // settings link; the system prompt is raised at most once per instance, and its
                // answer returns in onRequestPermissionsResult.
                voipButton.setVisibility(View.GONE);
                voipButtonMobileData.setVisibility(View.VISIBLE);

                voipButtonMobileData.setEnabled(false);
                TextView voipDisabledText = (TextView)mActivity.findViewById(R.id.option_dolby_voice_disabled);
                voipDisabledText.setText(HtmlUtil.fromHtml(getString(R.string.option_dolby_disabled_by_permission)));

                optionDialVoipPermission.setText(HtmlUtil.fromHtml(getString(R.string.settings_link)));
                optionDialVoipPermission.setVisibility(View.VISIBLE);

                if (!hasAskedForMicrophone)
                {
                    hasAskedForMicrophone = true;
                    FragmentCompat.requestPermissions(this, new String[] {
                        Manifest.permission.RECORD_AUDIO,
                    }
                    , PERMISSIONS_REQUEST_MICROPHONE);
                }
            }
            break;

            case ASK:
            {
                voipButton.setVisibility(View.GONE);
                voipButtonMobileData.setVisibility(View.VISIBLE);
                // The alternative row is enabled so its click, wired to the mobile-data action,
                // can open the dialog; the local subtitle variable is reused to point at that
                // row's text.
                voipButtonMobileData.setEnabled(true);
                optionVoipSubtitle = (TextView)mActivity.findViewById(R.id.option_dolby_voice_disabled);
                optionVoipSubtitle.setText(HtmlUtil.fromHtml(getString(R.string.option_dolby_voice_disabled)));
                optionDialVoipPermission.setVisibility(View.GONE);
            }
            break;

        }

        // The dial-out branch of getJoinButtonState has no permission check, so NO_PERMISSION
        // never comes back for it, though it shares the DISABLED drawing.
        state = getJoinButtonState(R.id.option_meeting_call_me, wifiNetworkAvailable, is3GNetworkAvailable, useMobileData, dialOutEnabled, dialInEnabled);

        switch (state)
        {
            case ENABLED:
            {

                dialOutButton.setVisibility(View.VISIBLE);
                dialOutButton.setEnabled(true);
                optionMeetingCallMeTitle.setEnabled(true);
                dialOutIcon.setEnabled(true);

                optionDialOutSubtitle.setText(mActivity.getString(R.string.option_meeting_call_me_sub));
                dialOutButtonMobileData.setVisibility(View.GONE);

            }
            break;

            case DISABLED:
            case NO_PERMISSION:
            {

                dialOutButton.setVisibility(View.VISIBLE);
                dialOutButton.setEnabled(false);
                optionMeetingCallMeTitle.setEnabled(false);
                dialOutIcon.setEnabled(false);
                if (!dialOutEnabled)
                {
                    optionDialOutSubtitle.setText(mActivity.getString(R.string.option_dial_out_disabled));
                }
                else
                {
                    optionDialOutSubtitle.setText(mActivity.getString(R.string.option_dial_out_disabled_network));
                }

                dialOutButtonMobileData.setVisibility(View.GONE);

            }
            break;

            case GONE:
            {
                dialOutButton.setVisibility(View.GONE);
                dialOutButtonMobileData.setVisibility(View.GONE);
            }
            break;

            case ASK:
            {
                dialOutButton.setVisibility(View.GONE);
                dialOutButtonMobileData.setVisibility(View.VISIBLE);
            }
            break;
        }

        // Dial-in falls into the default branch of getJoinButtonState, whose permission check is
        // CALL_PHONE.
        state = getJoinButtonState(R.id.option_dial_into_meeting, wifiNetworkAvailable, is3GNetworkAvailable, useMobileData, dialOutEnabled, dialInEnabled);
        switch (state)
        {
            case ENABLED:
            {

                dialInButton.setVisibility(View.VISIBLE);
                dialInButton.setEnabled(true);

                optionDialIntoMeetingTitle.setEnabled(true);
                dialInIcon.setEnabled(true);

                optionDialIntoMeetingSubtitle.setText(mActivity.getString(R.string.option_dial_into_meeting_sub));

                dialInButtonMobileData.setVisibility(View.GONE);

            }
            break;

            case DISABLED:
            {
                dialInButton.setVisibility(View.VISIBLE);
                dialInButton.setEnabled(false);
                optionDialIntoMeetingTitle.setEnabled(false);
                dialInIcon.setEnabled(false);

                optionDialIntoMeetingSubtitle.setText(mActivity.getString(R.string.option_dial_in_disabled));

                dialInButtonMobileData.setVisibility(View.GONE);

            }
            break;

            case GONE:
            {
                dialInButton.setVisibility(View.GONE);
                dialInButtonMobileData.setVisibility(View.GONE);
            }
            break;

            case NO_PERMISSION:
            {

                dialInButton.setVisibility(View.GONE);
                dialInButtonMobileData.setVisibility(View.VISIBLE);
                dialInButtonMobileData.setEnabled(false);
                TextView dialInDisabledText = (TextView)mActivity.findViewById(R.id.option_dial_into_meeting_disabled);
                dialInDisabledText.setText(HtmlUtil.fromHtml(getString(R.string.option_dial_in_disabled_by_permission)));

                optionDialInPermission.setText(HtmlUtil.fromHtml(getString(R.string.settings_link)));
                optionDialInPermission.setVisibility(View.VISIBLE);

                // The same once-only prompt as in the microphone case, with its own flag and
                // request code.
                if (!hasAskedForTelephone)
                {
                    hasAskedForTelephone = true;
                    FragmentCompat.requestPermissions(this, new String[] {
                        Manifest.permission.CALL_PHONE,
                    }
                    , PERMISSIONS_REQUEST_TELEPHONE);
                }

            }
            break;

            case ASK:
            {
                dialInButton.setVisibility(View.GONE);
                dialInButtonMobileData.setVisibility(View.VISIBLE);
                dialInButtonMobileData.setEnabled(true);
                // For dial-in the ASK text uses the same string resource as the VoIP ASK case,
                // placed in the dial-in alternative row.
                optionDialIntoMeetingSubtitle = (TextView)mActivity.findViewById(R.id.option_dial_into_meeting_disabled);
                optionDialIntoMeetingSubtitle.setText(HtmlUtil.fromHtml(getString(R.string.option_dolby_voice_disabled)));
                optionDialInPermission.setVisibility(View.GONE);
            }
            break;

        }
    }

    /**
     * Decides one option's state from its view id and the given network and dial flags; any id
     * other than the two named ones is handled as dial-in, and only the VoIP and default branches
     * check runtime permissions.
     */
    private ButtonState getJoinButtonState(final int id, final boolean wifiAvailable, final boolean threeGAvailable, final boolean useMobileData, final boolean dialOutEnabled, final boolean dialinEnabled)
    {
        final Meeting parcelable = getArguments().getParcelable(Meeting.EXTRA_MEETING);

        final Meeting meeting;

        if (parcelable == null)
        {
            meeting = new Meeting();
        }
        else
        {
            meeting = parcelable;
        }
        final int available;
        // The app option exists only for SIP-enabled meetings while PREF_SUPRESS_DOLBY is off;
        // only the VoIP branch reads available.
        if (meeting.isSipEnabled() == true && Preferences.getBooleanPreference(getActivity(), Preferences.PREF_SUPRESS_DOLBY, false) == false)
        {
            available = View.VISIBLE;
        }
        else
        {
            available = View.GONE;
        }
        switch (id)
        {
            case R.id.option_join_using_app:
            {
                if (available == View.VISIBLE)
                {
                    // Permission is checked before the network, so a missing RECORD_AUDIO gives
                    // NO_PERMISSION even on Wi-Fi.
                    final int permissionState = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO);
                    if (permissionState != PackageManager.PERMISSION_GRANTED)
                    {
                        return ButtonState.NO_PERMISSION;
                    }

                    // Example: Wi-Fi off, 3G on and mobile data allowed gives ENABLED; with the
                    // preference off it gives ASK; with no network at all it gives DISABLED.
                    if (wifiAvailable || (threeGAvailable && useMobileData))
                    {
                        return ButtonState.ENABLED;
                    }
                    else if (threeGAvailable)
                    {
                        return ButtonState.ASK;
                    }

                    return ButtonState.DISABLED;
                }

                return ButtonState.GONE;
            }

            case R.id.option_meeting_call_me:
            {
                // The same network ladder as VoIP, gated only on dialOutEnabled and with no
                // permission check.
                if (dialOutEnabled)
                {
                    if (wifiAvailable || (threeGAvailable && useMobileData))
                    {
                        return ButtonState.ENABLED;
                    }
                    else if (threeGAvailable)
                    {
                        return ButtonState.ASK;
                    }

                    return ButtonState.DISABLED;
                }
                else
                {
                    return ButtonState.GONE;
                }
            }

            default:
            {
                // CALL_PHONE is checked before anything else, so even a build with dial-in turned
                // off returns NO_PERMISSION when it is denied. dialinEnabled matters only once the
                // network test passes; on 3G without mobile data the result is ASK whatever its
                // value.
                final int permissionState = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE);
                if (permissionState != PackageManager.PERMISSION_GRANTED)
                {
                    return ButtonState.NO_PERMISSION;
                }
                else if (wifiAvailable || (threeGAvailable && useMobileData))
                {
                    return dialinEnabled ? ButtonState.ENABLED : ButtonState.DISABLED;
                }
                else if (threeGAvailable)
                {
                    return ButtonState.ASK;
                }

                return ButtonState.DISABLED;
            }
        }
    }

    private final void showMobileDataDialog()
    {
        // Two-button dialog aimed at this fragment; its answer arrives in onActivityResult with
        // DIALOG_UPDATE_MOBILE_DATA as the request code.
        DialogFragment dialog = CustomDialogFragment.newInstance(CustomDialogFragment.TWO_BUTTON_DIALOG
                                ,DIALOG_UPDATE_MOBILE_DATA
                                ,mActivity.getString(R.string.join_meeting_update_mobile_title)
                                ,mActivity.getString(R.string.join_meeting_update_mobile_msg)
                                ,mActivity.getString(R.string.btn_yes)
                                ,mActivity.getString(R.string.btn_no));

        dialog.setTargetFragment(this, DIALOG_UPDATE_MOBILE_DATA);
        dialog.show(mActivity.getFragmentManager().beginTransaction(), "dialog");
    }

    private final void showAppSettings()
    {
        Intent i = new Intent();
        // Opens the system details page for this package, where runtime permissions can be
        // changed; any change is picked up when onResume redraws the buttons.
        i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
        startActivity(i);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        mActivity.getSupportActionBar().setTitle(mIsChairperson ? getString(R.string.join_meeting_options_chair_title) : getString(R.string.join_meeting_options_part_title));

        // Redraws on every resume, which also covers permissions changed in system settings while
        // the user was away.
        updateButtonState();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Mobile data is turned on only when both the request code and the result code equal
        // DIALOG_UPDATE_MOBILE_DATA, and any other answer leaves the preference unchanged; the
        // redraw then turns ASK states into ENABLED or DISABLED while 3G is up.
        if (requestCode == DIALOG_UPDATE_MOBILE_DATA && resultCode == DIALOG_UPDATE_MOBILE_DATA)
        {
            Preferences.setBooleanPreference(mActivity, Preferences.PREF_USE_MOBILE_DATA, true);
            updateButtonState();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        mLog.debug("JoinMeetingOptionsFragment::onRequestPermissionsResult requestCode=" + requestCode);
        switch (requestCode)
        {
            case PERMISSIONS_REQUEST_MICROPHONE:
            case PERMISSIONS_REQUEST_TELEPHONE:
            {
                // Only the first result is read because each request asks for a single permission;
                // a denial changes nothing, so the NO_PERMISSION row stays with its settings link.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    updateButtonState();
                }
            }
            break;
        }
    }
}
