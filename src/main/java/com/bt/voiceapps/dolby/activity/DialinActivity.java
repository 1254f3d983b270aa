/*
 * Drives the dial-in flow for a conference: it starts on a waiting screen, polls the conference
 * state once per interval on a background thread, and switches to the roster once the conference
 * is active and a chairperson is connected. Entering the roster starts ConferencePollingService,
 * whose user update sets the device, name and chair properties, and requests the PSTN join data to
 * show a roster token. A local broadcast of a failed, disconnected or inactive state, received
 * only while the activity is resumed, sends the user back to the main app, stopping the poll loop
 * and logging end-of-call analytics.
 */
package com.bt.voiceapps.dolby.activity;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.btconferencing.api.ConferenceStateResponse;
import com.bt.voiceapps.dolby.btconferencing.api.RetrofitConferenceControlResponse;
import com.bt.voiceapps.dolby.btconferencing.api.domain.PSTNNumberResponse;
import com.bt.voiceapps.dolby.btconferencing.api.domain.User;
import com.bt.voiceapps.dolby.dialog.RosterTokenDialog;
import com.bt.voiceapps.dolby.fragment.ActivityCallback;
import com.bt.voiceapps.dolby.fragment.DialInWaitingFragment;
import com.bt.voiceapps.dolby.fragment.FragmentId;
import com.bt.voiceapps.dolby.fragment.RosterFragment;
import com.bt.voiceapps.dolby.omniture.OmnitureBaseTags;
import com.bt.voiceapps.dolby.omniture.OmnitureTag;
import com.bt.voiceapps.dolby.omniture.OmnitureTracker;
import com.bt.voiceapps.dolby.service.ConferencePollingService;
import com.bt.voiceapps.dolby.service.NumberUpdateService;
import com.bt.voiceapps.dolby.util.NetworkUtil;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * U-Mode main Activity - this container Activity is used to control which fragments
 * to show to the user as they progress through Roster and dial in.
 */
public class DialinActivity extends RosterActivity implements ActivityCallback {

    /**
     * Bundle key for the user id handed to the roster fragment; the poll loop puts null under it.
     */
    private final static String KEY_USERID = "KEY_USERID";
    /**
     * Minimum wait in milliseconds between state requests in startPollingForResult.
     */
    private int POLLING_INTERVAL_MS = 1000;
    private ConferencePollingService mConfPolling;
    /**
     * Loop condition for the poll thread; clearing it ends the loop after its current sleep.
     * Volatile because it is written from the callback and lifecycle methods and read by the
     * thread.
     */
    private volatile boolean mPolling;
    /**
     * Set before each request and cleared by either callback, so the thread keeps sleeping until
     * the response arrives and never starts a second request on top of one in flight.
     */
    private volatile boolean mRequestInProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_container);
        if(!getResources().getBoolean(R.bool.is_tablet)) {
            // prevent rotation to Landscape on mobile devices
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Once the polling service reports this user's record, its id is used to set the
        // conference properties.
        mConfPolling = new ConferencePollingService(this) {
            @Override
            protected void meUserUpdated(User user) {
                setConferenceProperties(user.getUserId());
            }
        };

        setTitle(R.string.meeting_inprogress_chair_title);

        // Every launch starts on the waiting screen, which also starts the poll thread, using the
        // launch intent's extras as fragment arguments.
        onNextFragmentSelected(FragmentId.FRAGMENT_DIAL_IN_WAITING, getIntent().getExtras());
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter("com.bt.voiceapps.dolby.service.CONFERENCE_STATE_FILTER");
        // Registered in onResume and removed in onPause, so state changes are only acted on while
        // the activity is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(mConferenceReceiver, intentFilter);
    }

    @Override public void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mConferenceReceiver);
        super.onPause();
    }

    private BroadcastReceiver mConferenceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.bt.voiceapps.dolby.service.CONFERENCE_STATE_FILTER".equals(intent.getAction())) {
                String state = intent.getStringExtra("EXTRA_NEW_STATE");
                mLog.info("DailinActivity::conferenceStateChanged " + state);
                if ("CONNECTED".equals(state)) {
                    // TODO: Can this be removed now ?
                } else if ("FAILED".equals(state) || "DISCONNECTED".equals(state) ||
                        "INACTIVE".equals(state)) {
                    // Any of these end states leaves the dial-in flow through returnToMainApp.
                    onNextFragmentSelected(FragmentId.FRAGMENT_MAIN, null);
                }
            }
        }
    };

    @Override
    public void onNextFragmentSelected(FragmentId fragmentId, Bundle arguments) {

        switch (fragmentId) {
            case FRAGMENT_MAIN:
                returnToMainApp();
                break;
            case FRAGMENT_PARTICIPANT_LIST:

                // Arguments must be non-null here because the user id is read from them; the poll
                // loop passes the intent extras with KEY_USERID set to null.
                getSupportActionBar().show();
                mConfPolling.startPolling(mConfId);

                RosterFragment fragment = RosterFragment.newInstance(mConfId, mConfPin, arguments.getString(KEY_USERID),
                        mParticipantCode, mIsChairperson, mBillBackEnabled, mRecordingEnabled, 
                        getIntent().getStringExtra("com.bt.voiceapps.dolby.fragment.EXTRA_VIDEO_URI"), mGuestOverride);

                mFragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();
                showRosterToken();
                break;

            case FRAGMENT_DIAL_IN_WAITING:
            // Any id other than the two above, including the waiting id, shows the waiting screen
            // and starts a new poll thread.
            default:
                getSupportActionBar().hide();
                startPollingForResult(mConfId);
                Fragment waitingFragment = new DialInWaitingFragment();
                waitingFragment.setArguments(arguments);
                mFragmentManager.beginTransaction().replace(R.id.content_frame, waitingFragment).commitAllowingStateLoss();
                String video_uri = getIntent().getStringExtra("com.bt.voiceapps.dolby.fragment.EXTRA_VIDEO_URI");
                // A non-empty video URI from the intent is opened in whatever app handles
                // ACTION_VIEW, alongside the waiting screen.
                if ((video_uri != null) && (video_uri.length() > 0)) {
                    // Open the video link.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(video_uri)));
                }
                break;
        }
    }

    // Poll the server every second to see if the conference has started
    public void startPollingForResult(final String conferenceID){

        // Set before the thread starts so the loop's first check passes.
        mPolling = true;

        new Thread(){
            public void run()
            {

                while(mPolling) {
                    mRequestInProgress = true;
                    mBTConfAPI.getConferenceState(conferenceID, true, new Callback<ConferenceStateResponse>() {

                        @Override
                        public void success(ConferenceStateResponse conferenceStateResponse, Response response) {
                            boolean conferenceStarted = conferenceStateResponse.getConferenceResult().getConference().isActive();
                            mLog.info("DailinActivity::startPollingForResult conferenceStarted=" + conferenceStarted);
                            boolean chairConnected = false;

                            // A participant waits until any user in the list is both chairperson
                            // and in state CONNECTED; a null list counts as not connected.
                            if (!mIsChairperson) {
                                List<User> users = conferenceStateResponse.getConferenceResult().getConference().getUser();
                                if (users != null) {
                                    for (User u : users) {
                                        if (u.isChairperson() && "CONNECTED".equals(u.getState())) {
                                            chairConnected = true;
                                            break;
                                        }
                                    }
                                }
                            } else {
                                // I am the Chairperson - I can join without waiting.
                                chairConnected = true;
                            }
                            if (conferenceStarted && chairConnected) {
                                // Cleared first so the loop exits after its current sleep instead
                                // of issuing another request once the roster is on its way.
                                mPolling = false;
                                startTimer();
                                Bundle roster_args = getIntent().getExtras();
                                roster_args.putString(KEY_USERID, null);
                                onNextFragmentSelected(FragmentId.FRAGMENT_PARTICIPANT_LIST, roster_args);
                            }
                            mRequestInProgress = false;
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // A failed request only clears the flag, so polling carries on at the
                            // next interval.
                            mRequestInProgress = false;
                        }
                    });

                    try {
                        // Sleeps at least one interval, then again in whole intervals until the
                        // response is in; a request taking 2.5 s delays the next one to about 3 s.
                        do {
                            Thread.sleep(POLLING_INTERVAL_MS);
                        }while(mRequestInProgress);
                    } catch (InterruptedException e) {
                    }
                }
            }

        }.start();
    }

    private void showRosterToken(){
        // The response is parsed by NumberUpdateService; a null or empty token shows no dialog,
        // and a failure is only logged.
        mBTConfAPI.getPSTNNumbers(mConfId, new Callback<PSTNNumberResponse>() {
            @Override
            public void success(PSTNNumberResponse pstnNumberResponse, Response response) {
                mLog.info("DialinActivity::getPSTNNumbers success");
                String rosterToken = NumberUpdateService.processJoinViaPstnResponse(getApplicationContext(), pstnNumberResponse.getPSTNJoinResultJSON(), false);
                mLog.info("DialinActivity::getPSTNNumbers rosterToken=" + rosterToken);
                if (rosterToken != null && rosterToken.length() > 0) {
                    RosterTokenDialog fragment = new RosterTokenDialog(rosterToken);
                    DialinActivity.this.showFragmentDialog(fragment, "rosterToken");
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                mLog.info("DialinActivity::getPSTNNumbers failed.");
            }
        });
    }

    private void setConferenceProperties(String userid) {
        String user_name = Preferences.getStringPreference(this, Preferences.PREF_NAME, "");
        // Marks this user's client device as PSTN; the name is set only if one is stored in
        // preferences, and the ASN flag only for a chairperson.
        mBTConfAPI.setClientDeviceProperty(mConfId, userid, User.ClientDevice.PSTN, new RetrofitConferenceControlResponse());
        if (user_name.length() > 0) {
            mBTConfAPI.setUserNameProperty(mConfId, userid, user_name, new RetrofitConferenceControlResponse());
        }

        if (mIsChairperson) {
            mBTConfAPI.setASN(mConfId, true, new RetrofitConferenceControlResponse());
        }
    }

    @Override
    protected void returnToMainApp()
    {
        // Stops the poll loop before analytics and leaving, so it makes no further state requests.
        mPolling = false;
        sendEndCallAnalytics();
        super.returnToMainApp();
    }

    @Override
    protected void sendEndCallAnalytics() {
        // For a chairperson on Wi-Fi this tracks OMEndChairpersonDialInClicked with user type
        // "Chairperson", call type "DialIn" and connection "Wifi"; otherwise the participant and
        // "Data" values apply.
        String userType = mIsChairperson ? "Chairperson" : "Participant";
        String conType = NetworkUtil.isWifiNetworkAvailable(this) ? "Wifi" : "Data";
        OmnitureBaseTags.Tags endCallType = mIsChairperson
                ? OmnitureBaseTags.Tags.OMEndChairpersonDialInClicked
                : OmnitureBaseTags.Tags.OMEndParticipantDialInClicked;

        OmnitureTracker.track(new OmnitureTag.TagBuilder(endCallType)
                .withUserType(userType)
                .withCallType("DialIn")
                .withConnectionType(conType)
                .build(), this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both the dial-in poll loop and the roster polling service are stopped when the activity
        // goes away.
        mPolling = false;
        mConfPolling.stopPolling();
    }
}
