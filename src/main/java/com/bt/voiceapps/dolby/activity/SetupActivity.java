/*
 * Runs the first-run setup flow. onNextFragmentSelected maps a FragmentId to a screen, swaps that
 * screen into setup_content_frame and sets the title, while the join-meeting ids hand over to
 * MainActivity instead. onCreate shows the account step only on a fresh start. After recreation it
 * only reads back the step id and title that onSaveInstanceState wrote. The account step is
 * committed without a back-stack entry, while the sign-in, SSO and chairperson steps each push an
 * entry named after their id, so Back walks back through them.
 */
package com.bt.voiceapps.dolby.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.btconferencing.MeetingHelper;
import com.bt.voiceapps.dolby.fragment.ActivityCallback;
import com.bt.voiceapps.dolby.fragment.FragmentId;
import com.bt.voiceapps.dolby.fragment.SetChairpersonPinFragment;
import com.bt.voiceapps.dolby.fragment.SetupAccountFragment;
import com.bt.voiceapps.dolby.fragment.SignInFragment;
import com.bt.voiceapps.dolby.fragment.SignInSSOFragment;
import com.bt.voiceapps.dolby.omniture.OmnitureBaseTags;
import com.bt.voiceapps.dolby.omniture.OmnitureTag;
import com.bt.voiceapps.dolby.omniture.OmnitureTracker;

/**
 * Hosts the first-run setup screens in setup_content_frame and keeps the current step and title
 * so a recreated activity shows the same screen.
 */
public class SetupActivity extends AppCompatActivity implements ActivityCallback {

    private static final String KEY_FRAGMENT_ID = "KEY_FRAGMENT_ID";
    private static final String KEY_TITLE = "KEY_TITLE";

    /**
     * Starts at the account step, which onCreate shows on a fresh launch and onSaveInstanceState
     * writes until another step is chosen.
     */
    private FragmentId mCurrentFragment = FragmentId.SETUP_ACCOUNT_FRAGMENT;
    private FragmentManager mFragmentManager = getFragmentManager();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.setup);

        if (savedInstanceState != null) {
            // The fragment manager restores the step shown and its back stack; only the step id
            // and the title are kept here.
            mCurrentFragment = (FragmentId) savedInstanceState
                    .getSerializable(KEY_FRAGMENT_ID);
            setTitle(savedInstanceState.getCharSequence(KEY_TITLE));
        }

        // Phones are locked to portrait
        if (!getResources().getBoolean(R.bool.is_tablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Only on a fresh start, because the fragment manager has already restored the shown
        // screen; re-running the replace would also push a duplicate back-stack entry for the
        // steps that use one.
        if (savedInstanceState == null)
            onNextFragmentSelected(mCurrentFragment, null);
    }


    @Override
    public void onNextFragmentSelected(FragmentId nextFragment, Bundle args) {
        Fragment dolbyFragment;

        // A null id takes the account step, the same screen the default branch shows.
        if (nextFragment == null) {
            nextFragment = FragmentId.SETUP_ACCOUNT_FRAGMENT;
        }

        // Set before the switch so onSaveInstanceState holds the new id even for the join ids,
        // whose branch finishes the activity.
        mCurrentFragment = nextFragment;

        switch (mCurrentFragment) {

            case FRAGMENT_SIGNIN_MEETME:
                dolbyFragment = new SignInFragment();
                setTitle(R.string.btnSignin);
                mFragmentManager.beginTransaction().replace(R.id.setup_content_frame,
                        dolbyFragment).addToBackStack(FragmentId.FRAGMENT_SIGNIN_MEETME.name()).commit();
                break;
            case FRAGMENT_SIGIN_SSO:
                // The SSO screen takes its URL, chairperson name, chairperson email and conference
                // pin from args, so this id needs a Bundle carrying those keys; unlike the other
                // steps, the title is left as it was.
                dolbyFragment = SignInSSOFragment.newInstance(
                        args.getString("com.bt.voiceapps.dolby.fragment.EXTRA_SSO_URL"),
                        args.getString("com.bt.voiceapps.dolby.fragment.EXTRA_CHAIRPERSON_NAME"),
                        args.getString("com.bt.voiceapps.dolby.fragment.EXTRA_CHAIRPERSON_EMAIL"),
                        args.getString(MeetingHelper.EXTRA_CONFERENCE_PIN));
                mFragmentManager.beginTransaction().replace(R.id.setup_content_frame,
                        dolbyFragment).addToBackStack(FragmentId.FRAGMENT_SIGIN_SSO.name()).commit();
                break;
            case FRAGMENT_CHAIRPERSON_DETAILS:
                dolbyFragment = new SetChairpersonPinFragment();
                setTitle(R.string.btnSignin);
                mFragmentManager.beginTransaction().replace(R.id.setup_content_frame,
                        dolbyFragment).addToBackStack(FragmentId.FRAGMENT_CHAIRPERSON_DETAILS.name()).commit();
                break;
            case FRAGMENT_JOIN_MEETING:
            case FRAGMENT_JOIN_MEETING_VIDEO:
            case FRAGMENT_MULTIPLE_MEETMES:
            case FRAGMENT_JOIN_MEETING_OPTIONS:
                // In all those cases, we go onto the main activity
                Intent intent = new Intent(this, MainActivity.class);
                // NEW_TASK with CLEAR_TASK starts MainActivity as the root of a fresh task, so
                // Back from it does not return to setup; finish() then ends this activity too.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();

                break;
            default:
                // Any id not matched above, including SETUP_ACCOUNT_FRAGMENT, shows the account
                // screen and records a tracking tag each time it does.
                OmnitureTracker.track(new OmnitureTag.TagBuilder(OmnitureBaseTags.Tags.OMMeetMeSetupPersonalDetails).build(), this);

                dolbyFragment = new SetupAccountFragment();
                setTitle(R.string.first_time_setup);
                // No addToBackStack here, so the account screen is the base of the flow and Back
                // from it leaves the activity.
                mFragmentManager.beginTransaction().replace(R.id.setup_content_frame,
                        dolbyFragment).commit();
                break;
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as a Serializable enum, which onCreate casts back after getSerializable.
        outState.putSerializable(KEY_FRAGMENT_ID, mCurrentFragment);
        outState.putCharSequence(KEY_TITLE, getTitle());
    }
}
