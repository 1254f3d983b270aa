/*
 * Shows the helpdesk numbers in two steps, a country list and then the numbers for the chosen
 * country, inside one content frame. Fragments call back through onNextFragmentSelected, which
 * replaces the frame and pushes each screen onto the fragment back stack under the id's name. Back
 * and Up then walk that stack and finish the activity once the first screen would be left.
 */
package com.bt.voiceapps.dolby.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.fragment.ActivityCallback;
import com.bt.voiceapps.dolby.fragment.FragmentId;
import com.bt.voiceapps.dolby.fragment.SelectCountrySimpleFragment;
import com.bt.voiceapps.dolby.fragment.SelectNumberSimpleFragment;

/**
 * Displays all Helpdesk numbers by country.
 */
public class HelpdeskNumberActivity extends AppCompatActivity implements ActivityCallback {

    /**
     * Platform fragment manager captured once in the constructor and used for every transaction
     * and back-stack check.
     */
    private FragmentManager mFragmentManager;


    public HelpdeskNumberActivity() {
        mFragmentManager = getFragmentManager();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_container);

        if (!getResources().getBoolean(R.bool.is_tablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Bundle options = new Bundle();

        // A recreated activity starts again from the country list, so the screens the fragment
        // manager restored are dropped instead of being stacked under a second one.
        if (savedInstanceState != null)
            mFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        // FRAGMENT_HELPDESK_NUMBERS shows the country list without setting a title, so the
        // activity keeps its current title.
        onNextFragmentSelected(FragmentId.FRAGMENT_HELPDESK_NUMBERS, options);

    }

    @Override
    public void onNextFragmentSelected(FragmentId fragment, Bundle options) {
        Fragment toReplace;
        switch (fragment) {
            case FRAGMENT_HELPDESK_NUMBERS:
                toReplace = new SelectCountrySimpleFragment();
                toReplace.setArguments(options);
                break;
            case FRAGMENT_SELECT_NUMBER_SIMPLE:
                toReplace = new SelectNumberSimpleFragment();
                toReplace.setArguments(options);
                // The selected country's name, passed in options, becomes the title of the numbers
                // screen.
                setTitle(options.getString("com.bt.voiceapps.dolby.activity.EXTRA_SELECTED_COUNTRY"));
                break;
            // Ids this activity does not handle fall back to the country list under the default
            // title.
            default:
                // Set default title
                setTitle(getString(R.string.helpHelpdeskNumbers));

                toReplace = new SelectCountrySimpleFragment();
                toReplace.setArguments(options);
                break;
        }

        // Enables the Up arrow on every screen, which onOptionsItemSelected handles.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        // Every screen is pushed; Up and Back leave from the first one instead of popping it.
        mFragmentManager.beginTransaction().replace(R.id.content_frame, toReplace).addToBackStack(fragment.name()).commit();
    }

    @Override
    public void onBackPressed() {
        // With a single entry left, popping would leave an empty frame, so the activity finishes
        // instead.
        if (mFragmentManager.getBackStackEntryCount() > 1)
            mFragmentManager.popBackStack();
        else
            finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up pops one screen at once; leaving the first screen empties the stack and finishes
            // the activity, and returning false after a pop skips the superclass handling.
            if (mFragmentManager.getBackStackEntryCount() > 0) {
                mFragmentManager.popBackStackImmediate();

                // Finish() it all off
                if (mFragmentManager.getBackStackEntryCount() == 0) {
                    this.finish();
                }
                return false;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
