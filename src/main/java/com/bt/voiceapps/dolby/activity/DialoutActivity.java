/*
 * Starts a conference, asks the conference API to dial the user's phone into it, and follows the
 * attempt until the phone connects or fails. onCreate calls executeStartConference, and its
 * success calls handleDialout, which arms a two-minute error timer and requests the dial-out. The
 * dial-out's success starts a thread that polls the conference state. CONNECTED cancels the timer,
 * ends that loop and shows the roster, where mConfPolling takes over. Failures end in displayError
 * (dialog plus analytics tag), and the volatile flags are shared between network callbacks and the
 * polling thread.
 */
package com.bt.voiceapps.dolby.activity;

import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.ViewConfiguration;

import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.btconferencing.MeetingHelper;
import com.bt.voiceapps.dolby.btconferencing.api.ConferenceControlResponse;
import com.bt.voiceapps.dolby.btconferencing.api.ConferenceStateResponse;
import com.bt.voiceapps.dolby.btconferencing.api.domain.User;
import com.bt.voiceapps.dolby.fragment.ActivityCallback;
import com.bt.voiceapps.dolby.fragment.CustomDialogFragment;
import com.bt.voiceapps.dolby.fragment.DialOutMainFragment;
import com.bt.voiceapps.dolby.fragment.DialoutAttemptFragment;
import com.bt.voiceapps.dolby.fragment.FragmentId;
import com.bt.voiceapps.dolby.fragment.MeetingFragment;
import com.bt.voiceapps.dolby.fragment.RosterFragment;
import com.bt.voiceapps.dolby.omniture.OmnitureBaseTags;
import com.bt.voiceapps.dolby.omniture.OmnitureTag;
import com.bt.voiceapps.dolby.omniture.OmnitureTracker;
import com.bt.voiceapps.dolby.service.ConferencePollingService;
import com.bt.voiceapps.dolby.util.LogUtil;
import com.bt.voiceapps.dolby.util.NetworkUtil;

import java.lang.reflect.Field;

import org.slf4j.Logger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DialoutActivity extends RosterActivity implements ActivityCallback, CustomDialogFragment.CustomDialogListener {
    private static final String KEY_USERID = "KEY_USERID";
    private static final String ACTION_CONFERENCE_STATE_FILTER = "com.bt.voiceapps.dolby.service.CONFERENCE_STATE_FILTER";
    private String mPhone;
    private String mPrefix;
    private String mUserId;
    private String mName;
    private String mRole;
    /**
     * Written by returnToMainApp, onDestroy and the state callback, and read by the polling
     * thread's loop, hence volatile; clearing it ends that loop after its current pass.
     */
    private volatile boolean mPolling;
    private CountDownTimer mErrorTimer;
    /**
     * True from the moment a state request is sent until its callback runs; the polling thread
     * waits on it so that requests do not pile up.
     */
    private volatile boolean mRequestInProgress;
    /**
     * Two minutes: handleDialout's timer shows the general error if the phone has not reached
     * CONNECTED within this time.
     */
    private int ATTEMPT_TIMEOUT_MILLIS = 120000;
    /**
     * Minimum pause between state requests in startPollingForResult; the loop keeps sleeping in
     * steps of this length while a request is still unanswered.
     */
    private int POLLING_INTERVAL_MS = 1000;
    private Logger mLog = LogUtil.getLogger();

    /**
     * Roster-screen polling, started when the participant list is shown and stopped in onDestroy;
     * its user updates are ignored here.
     */
    private ConferencePollingService mConfPolling;
    private boolean mGuestOverride;

    // returns to the main app when the conference ends or fails
    private BroadcastReceiver mConferenceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // States other than FAILED, DISCONNECTED and INACTIVE, including CONNECTED, leave the
            // current screen as it is.
            if (ACTION_CONFERENCE_STATE_FILTER.equals(intent.getAction())) {
                String newState = intent.getStringExtra("EXTRA_NEW_STATE");
                if (!"CONNECTED".equals(newState) && ("FAILED".equals(newState)
                        || "DISCONNECTED".equals(newState) || "INACTIVE".equals(newState))) {
                    DialoutActivity.this.onNextFragmentSelected(FragmentId.FRAGMENT_MAIN, null);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_container);

        // Phones are locked to portrait; tablets keep whatever orientation the system chooses.
        if (!getResources().getBoolean(R.bool.is_tablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();
        setTitle(R.string.meeting_inprogress_chair_title);

        Intent i = getIntent();
        mPrefix = i.getStringExtra(DialOutMainFragment.PREFIX);

        mPhone = i.getStringExtra(DialOutMainFragment.NUMBER_TO_CALL);

        // Display name sent with the dial-out request; an empty string if none is stored.
        mName = Preferences.getStringPreference(
                this,
                Preferences.PREF_NAME,
                ""
        );

        // Role sent to the dial-out API, derived from the chairperson flag.
        mRole = mIsChairperson ? "CHAIR" : "ATTENDEE";

        mConfPolling = new ConferencePollingService(this) {
            @Override
            protected void meUserUpdated(User me) {
            }
        };

        // hide the hardware menu key
        try {
            ViewConfiguration config = ViewConfiguration.get(this);

            // Clearing this private flag makes ViewConfiguration report no permanent menu key; a
            // missing or inaccessible field lands in the catch and leaves the configuration
            // unchanged.
            Field overflowMenuField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");

            if(overflowMenuField != null) {
                overflowMenuField.setAccessible(true);
                overflowMenuField.setBoolean(config, false);
            }
        } catch (Exception e) {
            //default operation, unmodified
        }

        //kick off the conference
        startDialout();
        // The start request runs asynchronously, so the attempt screen appears straight away and
        // receives the launch extras as its arguments.
        onNextFragmentSelected(FragmentId.FRAGMENT_DIALOUT_ATTEMPT, getIntent().getExtras());

    }

    /**
     * Also the retry action of the general error dialog, so each retry starts the conference again
     * before dialling.
     */
    private void startDialout() {
        Intent i = getIntent();
        String confId = i.getStringExtra(MeetingHelper.EXTRA_CONFERENCE_ID);
        executeStartConference(confId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered only between onResume and onPause, so state broadcasts sent
        // while the activity is in the background are not seen.
        IntentFilter f = new IntentFilter(ACTION_CONFERENCE_STATE_FILTER);
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mConferenceReceiver, f);
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                mConferenceReceiver);
        super.onPause();
    }

    @Override
    public void onNextFragmentSelected(FragmentId fragment, Bundle options) {

        // Any id other than FRAGMENT_MAIN and FRAGMENT_PARTICIPANT_LIST shows the dial-out attempt
        // screen through the default branch.
        switch (fragment) {
            case FRAGMENT_MAIN:
                returnToMainApp();
                break;
            default:
                ActionBar actionBar = getSupportActionBar();
                actionBar.hide();

                Fragment attemptFragment = new DialoutAttemptFragment();
                attemptFragment.setArguments(options);

                // commitAllowingStateLoss keeps the transaction from throwing when this runs from
                // a network callback or broadcast after the activity's state has been saved.
                mFragmentManager.beginTransaction().replace(R.id.content_frame, attemptFragment).commitAllowingStateLoss();
                break;
            case FRAGMENT_PARTICIPANT_LIST:
                ActionBar actionBar2 = getSupportActionBar();
                actionBar2.show();

                // Roster polling begins here, after the CONNECTED branch of startPollingForResult
                // has already stopped its own loop.
                mConfPolling.startPolling(mConfId);

                // options must carry KEY_USERID, which the CONNECTED branch of the polling
                // callback adds before calling this.
                RosterFragment rosterFragment = RosterFragment.newInstance(mConfId, mConfPin, options.getString(KEY_USERID), mParticipantCode, mIsChairperson, mBillBackEnabled, mRecordingEnabled, null, mGuestOverride);
                mFragmentManager.beginTransaction().replace(R.id.content_frame, rosterFragment).commitAllowingStateLoss();
                break;
        }

    }


    @Override
    public void dialogOptionSelected(Dialog dialog, int dialogId, int buttonId) {

        // Button 1 of the general error dialog retries the whole sequence from starting the
        // conference; any other dialog or button goes to RosterActivity's handling.
        if (dialogId == DIALOG_GENERAL_ERROR && buttonId == 1) {

            startDialout();

        } else {
            super.dialogOptionSelected(dialog, dialogId, buttonId);
        }
    }


    private void executeStartConference(String conferenceId) {
        mBTConfAPI.startConference(conferenceId, new Callback<ConferenceControlResponse>() {
            @Override
            public void success(ConferenceControlResponse startResponse, Response response) {
                handleDialout();
            }

            @Override
            public void failure(RetrofitError error) {

                // A network failure shows the no-network dialog; any other failure, such as an
                // HTTP error status, takes the general error path.
                DialoutActivity.this.displayError(DialoutActivity.this, error.isNetworkError() ? MeetingFragment.JoinConferenceError.NO_NETWORK : MeetingFragment.JoinConferenceError.ERROR);
            }
        });
    }


    private void handleDialout() {
        // The 6000 ms tick has no effect because onTick is empty; only onFinish matters. Dial-out
        // failure, CONNECTED, FAILED and returnToMainApp each cancel the timer so the error does
        // not appear late.
        mErrorTimer = new CountDownTimer(ATTEMPT_TIMEOUT_MILLIS, 6000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                // Exceptions from showing the dialog or tracking the tag are printed rather than
                // propagated out of the timer callback.
                try {
                    displayError(DialoutActivity.this, MeetingFragment.JoinConferenceError.ERROR);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();


        String nationalPart = mPhone;
        // Non-digits are stripped from the prefix and joined with a hyphen: prefix "+1" and number
        // "5550100" give "1-5550100"; with no prefix the number is sent unchanged.
        String number = mPrefix != null ? mPrefix.replaceAll("[^\\d]", "") + "-" + nationalPart : nationalPart;

        mBTConfAPI.dialout(mConfId, "true", number, mRole, mName, new Callback<ConferenceControlResponse>() {
            @Override
            public void success(ConferenceControlResponse dialOutResponse, Response response) {
                // Kept so that cancelDialout can eject this call leg later.
                mUserId = dialOutResponse.getControlResult().getUserId();
                mLog.debug("DialoutActivity::handleDialout succeeded " + mUserId);
                startPollingForResult(mConfId);
            }

            @Override
            public void failure(RetrofitError error) {
                mErrorTimer.cancel();
                Response r = error.getResponse();
                if (error.isNetworkError()) {
                    displayError(DialoutActivity.this, MeetingFragment.JoinConferenceError.NO_NETWORK);
                } else if (r != null && r.getStatus() == 405) {
                    displayError(DialoutActivity.this, MeetingFragment.JoinConferenceError.DIALOUT_COUNTRY_BLOCKED);
                } else {
                    displayError(DialoutActivity.this, MeetingFragment.JoinConferenceError.ERROR);
                }
            }
        });
    }

    /**
     * called when call is cancelled or disconnected
     */
    public void cancelDialout() {
        mLog.debug("DialoutActivity::cancelDialout " + mUserId);
        // Without a user id the dial-out never succeeded, so there is no call leg to eject; the
        // eject result is ignored and the screen closes without waiting for it.
        if (mUserId != null && mUserId.length() > 0) {
            mBTConfAPI.ejectParticipant(mConfId, mUserId, true, new Callback<ConferenceControlResponse>() {
                @Override
                public void success(ConferenceControlResponse ejectResponse, Response response) {
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });
        }
        returnToMainApp();
    }


    public void startPollingForResult(final String conferenceID) {
        mPolling = true;

        Thread t = new Thread() {
            // Last state seen for this user, null until a state other than CONNECTED, FAILED or
            // DISCONNECTED arrives; it decides whether a later DISCONNECTED counts as a hang-up or
            // as a failed attempt.
            private String meConferenceState = null;

            @Override
            public void run() {
                while (mPolling) {
                    // Set before sending so the wait loop below sees it even if the callback is
                    // slow.
                    mRequestInProgress = true;

                    mBTConfAPI.getConferenceState(conferenceID, true, new Callback<ConferenceStateResponse>() {
                        @Override
                        public void success(ConferenceStateResponse conferenceStateResponse, Response response) {
                            // A response without a me user leaves polling running and the
                            // remembered state unchanged.
                            final User me = conferenceStateResponse.getConferenceResult().getMe();

                            if (me != null) {
                                final String state = me.getState();

                                if ("CONNECTED".equals(state)) {
                                    mErrorTimer.cancel();

                                    meConferenceState = state;

                                    // Stopping the loop before switching screens keeps this thread
                                    // from sending more requests once mConfPolling takes over.
                                    mPolling = false;

                                    startTimer();
                                    // The launch extras are reused, so the roster gets the same
                                    // arguments as the attempt screen plus the connected user's
                                    // id.
                                    Bundle options = getIntent().getExtras();
                                    options.putString(KEY_USERID, me.getUserId());
                                    DialoutActivity.this.onNextFragmentSelected(FragmentId.FRAGMENT_PARTICIPANT_LIST, options);


                                } else if ("DISCONNECTED".equals(state) && meConferenceState != null) {

                                    // A disconnect after progress means the call ended;
                                    // returnToMainApp also clears mPolling, which ends the loop.
                                    returnToMainApp();
                                } else if ("FAILED".equals(state) || ("DISCONNECTED".equals(state) && meConferenceState == null)) {

                                    mErrorTimer.cancel();

                                    mPolling = false;
                                    // A failure, or a disconnect before any progress, shows the
                                    // error dialog.
                                    handleError();

                                } else {
                                    // Any other state is remembered and polling continues.
                                    meConferenceState = state;
                                }

                            }
                            mRequestInProgress = false;
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // A failed request only clears the flag; the loop retries after the
                            // next interval, leaving the error timer to end the attempt.
                            mRequestInProgress = false;
                        }
                    });
                    try {
                        // Sleeps at least one interval: a request answered in 300 ms waits 1000 ms
                        // before the next, while one answered in 2500 ms is followed by the next
                        // at the first whole-second check after it, about 3000 ms.
                        do {
                            Thread.sleep(POLLING_INTERVAL_MS);
                        } while (mRequestInProgress);
                    } catch (InterruptedException e) {
                    }
                }
            }
        };
        t.start();
    }

    @Override
    protected void returnToMainApp() {
        // The timer is null if returnToMainApp runs before a start-conference success ever reached
        // handleDialout.
        if (mErrorTimer != null) {
            mErrorTimer.cancel();
        }
        mPolling = false;
        super.returnToMainApp();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // stop conf polling
        mPolling = false;
        // Both polling mechanisms stop; the dial-out thread ends after its current sleep.
        mConfPolling.stopPolling();
    }


    /**
     * Shows the dialog matching the error and records an analytics tag with the user type and the
     * current connection type; error values without a case here do nothing.
     */
    private void displayError(Context context, MeetingFragment.JoinConferenceError error) {
        String connectionType = null;

        switch (error) {
            case ERROR:
                handleError();
                connectionType = "Data";
                OmnitureTag.TagBuilder errorBuilder = new OmnitureTag.TagBuilder(OmnitureBaseTags.Tags.OMErrorUnableToConnectToServer)
                        .withUserType(!mIsChairperson ? "Participant" : "Chairperson")
                        .withCallType("DialOut");

                // Connection type resolves as Wifi if Wi-Fi is available, otherwise Data if a
                // mobile network is, otherwise None.
                if (NetworkUtil.isWifiNetworkAvailable(DialoutActivity.this)) {
                    connectionType = "Wifi";
                } else if (!NetworkUtil.is3GNetworkAvailable(DialoutActivity.this)) {
                    connectionType = "None";
                }

                OmnitureTag unableToConnectToServerError = errorBuilder.withConnectionType(connectionType).build();
                OmnitureTracker.track(unableToConnectToServerError, this);
                break;

            // Always tagged with connection type None, without checking the network.
            case NO_NETWORK:
                handleNoNetworkError();
                OmnitureTag noNetworkError = new OmnitureTag.TagBuilder(OmnitureBaseTags.Tags.OMErrorUnableToConnectToServer)
                        .withUserType(!mIsChairperson ? "Participant" : "Chairperson")
                        .withCallType("DialOut")
                        .withConnectionType("None")
                        .build();

                OmnitureTracker.track(noNetworkError, this);
                break;

            case DIALOUT_COUNTRY_BLOCKED:
                handleDialoutBlockedError();
                connectionType = "Data";

                OmnitureTag.TagBuilder dialoutCountryBlockedBuilder = new OmnitureTag.TagBuilder(OmnitureBaseTags.Tags.OMErrorDialoutBlocked)
                        .withUserType(!mIsChairperson ? "Participant" : "Chairperson")
                        .withCallType("DialOut");

                if (NetworkUtil.isWifiNetworkAvailable(DialoutActivity.this)) {
                    connectionType = "Wifi";
                } else if (!NetworkUtil.is3GNetworkAvailable(DialoutActivity.this)) {
                    connectionType = "None";
                }

                dialoutCountryBlockedBuilder.withConnectionType(connectionType);

                OmnitureTracker.track(dialoutCountryBlockedBuilder.build(), this);
                break;
        }
    }

    private void handleNoNetworkError() {
        // Request code 104 routes the OK press to buttonPressed, which returns to the main app.
        android.app.DialogFragment dialogFragment = CustomDialogFragment.newInstance(CustomDialogFragment.ONE_BUTTON_DIALOG, 104, getString(R.string.error_no_network_title), getString(R.string.error_no_network_message), getString(R.string.btn_ok));
        showFragmentDialog(dialogFragment, "NetworkError");
    }

    private void handleDialoutBlockedError() {
        // Request code 103 matches the first branch in buttonPressed.
        android.app.DialogFragment dialogFragment = CustomDialogFragment.newInstance(CustomDialogFragment.ONE_BUTTON_DIALOG, 103, getString(R.string.error_dialout_blocked_title), getString(R.string.error_dialout_blocked_message), getString(R.string.btn_ok));
        showFragmentDialog(dialogFragment, "GeneralError");
    }

    @Override
    protected void sendEndCallAnalytics() {
        String userType = mIsChairperson ? "Chairperson" : "Participant";
        // Unlike displayError, this only distinguishes Wifi from Data.
        String connectionType = NetworkUtil.isWifiNetworkAvailable(this) ? "Wifi" : "Data";
        OmnitureTracker.track(new OmnitureTag.TagBuilder(mIsChairperson ? OmnitureBaseTags.Tags.OMEndChairpersonDialOutClicked : OmnitureBaseTags.Tags.OMEndParticipantDialOutClicked).withUserType(userType).withCallType("DialOut").withConnectionType(connectionType).build(), this);
    }

    @Override
    public void buttonPressed(int buttonId, int requestCode) {
        // Both dialogs handled here close the dial-out screen whatever button is pressed; other
        // request codes are ignored.
        if (requestCode == 103) {
            if (buttonId == CustomDialogFragment.DIALOG_BUTTON_TWO_PRESSED) {
                returnToMainApp();
            } else {
                returnToMainApp();
            }
        } else if (requestCode == 104) {
            returnToMainApp();
        }
    }
}
