package com.bt.voiceapps.dolby.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bt.voiceapps.dolby.DolbyApplication;
import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.btconferencing.MeetingHelper;
import com.bt.voiceapps.dolby.btconferencing.api.BTConferencingAPI;
import com.bt.voiceapps.dolby.btconferencing.api.ConferenceControlResponse;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Conference;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Meeting;
import com.bt.voiceapps.dolby.database.DataManager;
import com.bt.voiceapps.dolby.database.data.ConferencePropertyDao;
import com.bt.voiceapps.dolby.dialog.ButtonStackDialog;
import com.bt.voiceapps.dolby.dialog.LongDurationDialog;
import com.bt.voiceapps.dolby.dialog.SipJoinDialog;
import com.bt.voiceapps.dolby.dialog.SipJoinErrorDialog;
import com.bt.voiceapps.dolby.fragment.ConferenceServiceCallBack;
import com.bt.voiceapps.dolby.fragment.DialOutMainFragment;
import com.bt.voiceapps.dolby.fragment.FragmentId;
import com.bt.voiceapps.dolby.fragment.RosterFragment;
import com.bt.voiceapps.dolby.service.ConferenceHelper;
import com.bt.voiceapps.dolby.util.Constants;
import com.bt.voiceapps.dolby.util.LogUtil;

import org.slf4j.Logger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Base of the voice screens (ACS, dial-in and dial-out). It reads the meeting from the intent,
 * owns the in-conference menu, the leave dialog, the call timer and the join error dialog, and
 * hands SIP invites on to its RosterFragment.
 */
public class RosterActivity extends AppCompatActivity implements ConferenceServiceCallBack,
        ButtonStackDialog.ButtonStackListener, SipJoinDialog.SipJoinNotification, SipJoinErrorDialog.SipJoinErrorNotification {

    /**
     * These ids come back as dialogId in dialogOptionSelected. Subclasses retry on item 1 of 103.
     */
    private static final int DIALOG_CHAIR_LEAVE_CONFERENCE = 100;
    private static final int DIALOG_PART_LEAVE_CONFERENCE = 101;
    protected static final int DIALOG_GENERAL_ERROR = 103;
    private static final int DIALOG_CHAIR_LEAVE_CONFERENCE_REDUCED = 110;

    protected String mConfId;
    protected String mConfPin;
    protected String mParticipantCode;
    protected boolean mIsChairperson;
    protected boolean mBillBackEnabled;
    protected boolean mRecordingEnabled;
    protected boolean mGuestOverride;
    protected boolean mWaitingRoomEnabled;
    protected boolean mDtmfEnabled;
    protected DataManager mDataManager;
    protected BTConferencingAPI mBTConfAPI;
    protected FragmentManager mFragmentManager;
    protected Logger mLog = LogUtil.getLogger();

    private boolean mWebexEnabled;
    private boolean mLongDurationWarned;
    private boolean mMinPartWarned;
    private long mStartTime;
    private final Handler mTimerHandler = new Handler(Looper.getMainLooper());

    /**
     * Shows the elapsed time as H:MM:SS in the action bar, once a second. Hours are not wrapped.
     */
    private final Runnable mTimerTick = new Runnable() {
        @Override
        public void run() {
            long seconds = (System.currentTimeMillis() - mStartTime) / 1000;
            getSupportActionBar().setSubtitle(String.format("%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60));
            mTimerHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Dial-in and dial-out hear of the auto-breakdown warnings only here. ACS reacts to the same
     * broadcast itself, so each show method drops the second call for one warning.
     */
    private final BroadcastReceiver mWarningReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String name = intent.getStringExtra(ConferencePropertyDao.EXTRA_PROPERTY_NAME);
            boolean warning = Conference.AutoBreakdownState.WARNING.name().equals(intent.getStringExtra(ConferencePropertyDao.EXTRA_PROPERTY_VALUE));
            if (ConferenceHelper.PROPERTY_LONG_DURATION_WARNING.equals(name)) {
                if (warning)
                    showLongDurationWarning();
                else
                    mLongDurationWarned = false;
            } else if (ConferenceHelper.PROPERTY_MIN_PART_WARNING.equals(name)) {
                if (warning)
                    showMinParticipantWarning();
                else
                    mMinPartWarned = false;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Subclasses read these fields right after super.onCreate, so they are set before their
        // bodies run. A reopen without extras leaves the codes null and the role participant.
        Intent intent = getIntent();
        mConfId = intent.getStringExtra(MeetingHelper.EXTRA_CONFERENCE_ID);
        mConfPin = intent.getStringExtra(MeetingHelper.EXTRA_CONFERENCE_PIN);
        mParticipantCode = intent.getStringExtra(MeetingHelper.EXTRA_PARTICIPANT_PIN);
        mIsChairperson = intent.getBooleanExtra(MeetingHelper.EXTRA_CHAIRPERSON, false);

        // A join from a link carries no Meeting, so the defaults of an empty one apply.
        Meeting meeting = intent.getParcelableExtra(Meeting.EXTRA_MEETING);
        if (meeting == null)
            meeting = new Meeting();
        mBillBackEnabled = meeting.getCustomerReferenceEnabled();
        mRecordingEnabled = meeting.getRecordingEnabled();
        mGuestOverride = meeting.isGuestMuteOverrideEnabled();
        mWaitingRoomEnabled = meeting.isWaitingRoomEnabled();
        mWebexEnabled = meeting.getWebexEnabled();

        DolbyApplication app = (DolbyApplication) getApplication();
        mDataManager = app.getDataManager();
        mBTConfAPI = app.getBTConferencingAPI();
        mFragmentManager = getFragmentManager();
    }

    /**
     * The notification's actions reach the running call here (ACSActivity is single task). A
     * plain reopen only brings the call forward, and the join extras are kept.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (Constants.INTENT_ACTION_END_CONFERENCE.equals(intent.getAction())) {
            participantLeave();
        } else if (Constants.INTENT_ACTION_MUTEME.equals(intent.getAction())) {
            View mute = findViewById(R.id.confMuteMe);
            if (mute != null)
                mute.performClick();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(mWarningReceiver,
                new IntentFilter(ConferencePropertyDao.LOCAL_BROADCAST_FILTER));
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mWarningReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mTimerHandler.removeCallbacks(mTimerTick);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.in_conference_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Picks the items each role sees. RosterFragment prepares the menu after this, setting the
     * titles and the participant's locked indicator.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.dtmfKeypad).setVisible(mDtmfEnabled);
        menu.findItem(R.id.confLockMtg).setVisible(mIsChairperson);
        menu.findItem(R.id.confMtgIsLocked).setVisible(false);
        menu.findItem(R.id.confBillingCode).setVisible(mIsChairperson && mBillBackEnabled);
        menu.findItem(R.id.confRecord).setVisible(mIsChairperson && mRecordingEnabled);
        menu.findItem(R.id.confRollCall).setVisible(mIsChairperson);
        menu.findItem(R.id.confStartWebexSS).setVisible(mWebexEnabled);
        menu.findItem(R.id.confAddFavorite).setVisible(!mIsChairperson);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Starts the call timer from now.
     */
    protected void startTimer() {
        startTimer(0);
    }

    /**
     * Starts, or restarts, the call timer from the given time in ms. A time of 0 or in the future
     * means now. A connected call also closes an error dialog left open by a retry.
     */
    protected void startTimer(long startTimeMs) {
        long now = System.currentTimeMillis();
        mStartTime = (startTimeMs <= 0 || startTimeMs > now) ? now : startTimeMs;
        mTimerHandler.removeCallbacks(mTimerTick);
        mTimerTick.run();
        dismissErrorDialog();
    }

    /**
     * Shows the join error dialog. Item 1 is "try again", which the subclasses handle; any other
     * item returns to the main screen.
     */
    protected void handleError() {
        // The retry does not dismiss the dialog (the subclasses handle it without calling super),
        // so an old one is closed before a new one is shown.
        dismissErrorDialog();
        DialogFragment dialog = ButtonStackDialog.newInstance(DIALOG_GENERAL_ERROR, R.string.error_cannot_connect_title,
                R.string.error_server_problem_message, R.array.error_retry_options, null, null);
        dialog.setCancelable(false);
        showFragmentDialog(dialog, "joinErrorDialog");
    }

    private void dismissErrorDialog() {
        Fragment dialog = mFragmentManager.findFragmentByTag("joinErrorDialog");
        if (dialog != null)
            ((DialogFragment) dialog).dismissAllowingStateLoss();
    }

    /**
     * Tries to attach the provided dialog to the activity. Loss of state is allowed, because this
     * runs from network callbacks.
     */
    protected void showFragmentDialog(DialogFragment dialog, String tag) {
        try {
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            ft.add(dialog, tag);
            ft.commitAllowingStateLoss();
        } catch (Throwable t) {
            mLog.warn(String.format("RosterActivity::showFragmentDialog failed for %s with error %s", tag, t.getMessage()));
        }
    }

    /**
     * Shows the leave options: a chair may end the meeting for everyone (full list unless
     * suppressed), a participant may only leave.
     */
    @Override
    public void showLeaveConferenceDialog() {
        DialogFragment dialogFragment;
        if (mIsChairperson) {
            if (!Preferences.getBooleanPreference(this, Preferences.PREF_SUPRESS_LEAVE_OPTIONS, false) && getResources().getBoolean(R.bool.enable_invite)) {
                dialogFragment = ButtonStackDialog.newInstance(DIALOG_CHAIR_LEAVE_CONFERENCE, R.string.meeting_leave_title,
                        R.array.meeting_chair_leave_options, new boolean[]{true, false, false});
            } else {
                dialogFragment = ButtonStackDialog.newInstance(DIALOG_CHAIR_LEAVE_CONFERENCE_REDUCED, R.string.meeting_leave_title,
                        R.array.meeting_chair_leave_options_reduced, new boolean[]{true, false});
            }
        } else {
            dialogFragment = ButtonStackDialog.newInstance(DIALOG_PART_LEAVE_CONFERENCE, R.string.meeting_leave_title,
                    R.array.meeting_particpant_leave_options, new boolean[]{true, false, false});
        }

        showFragmentDialog(dialogFragment, "leaveConferenceDialog");
    }

    /**
     * Handles the leave dialog and the error dialog. Indexes follow the option arrays.
     */
    @Override
    public void dialogOptionSelected(Dialog dialog, int dialogId, int index) {
        dialog.dismiss();
        if ((dialogId == DIALOG_CHAIR_LEAVE_CONFERENCE || dialogId == DIALOG_CHAIR_LEAVE_CONFERENCE_REDUCED) && index == 0) {
            sendEndCallAnalytics();
            endConference();
        } else if ((dialogId == DIALOG_CHAIR_LEAVE_CONFERENCE && index == 1) || (dialogId == DIALOG_PART_LEAVE_CONFERENCE && index == 0)) {
            sendEndCallAnalytics();
            participantLeave();
        } else if (dialogId == DIALOG_GENERAL_ERROR) {
            returnToMainApp();
        }
    }

    /**
     * Ends the meeting for everyone. The result is only logged and the screen leaves at once.
     */
    @Override
    public void endConference() {
        mBTConfAPI.terminateConference(mConfId, new Callback<ConferenceControlResponse>() {
            @Override
            public void success(ConferenceControlResponse response, Response httpResponse) {
                mLog.debug("RosterActivity::terminateConference " + mConfId);
            }

            @Override
            public void failure(RetrofitError error) {
                mLog.error("RosterActivity::terminateConference failed " + mConfId + " " + error);
            }
        });
        returnToMainApp();
    }

    /**
     * Leaves the meeting, which keeps running.
     */
    @Override
    public void leaveConference() {
        participantLeave();
    }

    /**
     * Dial-in and dial-out leave here: the user's own line, once the roster knows it, is ejected
     * (the result is ignored) and the main screen is shown. ACS overrides this.
     */
    public void participantLeave() {
        String meUserId = mDataManager.getProperty(ConferenceHelper.PROPERTY_ME_USERID);
        if (meUserId != null) {
            mBTConfAPI.ejectParticipant(mConfId, meUserId, true, new Callback<ConferenceControlResponse>() {
                @Override
                public void success(ConferenceControlResponse response, Response httpResponse) {
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });
        }
        returnToMainApp();
    }

    /**
     * Shows the long-duration warning, once per warning.
     */
    @Override
    public void showLongDurationWarning() {
        if (mLongDurationWarned)
            return;
        mLongDurationWarned = true;
        showFragmentDialog(new LongDurationDialog(mBTConfAPI, this, mConfId, mIsChairperson), "longDurationWarning");
    }

    /**
     * Tells the user the meeting has too few participants, once per warning.
     */
    @Override
    public void showMinParticipantWarning() {
        if (mMinPartWarned)
            return;
        mMinPartWarned = true;
        new AlertDialog.Builder(this)
                .setTitle(R.string.minParticipantTitle)
                .setMessage(R.string.minParticipantMsg)
                .setPositiveButton(R.string.btn_ok, null)
                .show();
    }

    /**
     * Nothing calls this; the helper holds only constants.
     */
    @Override
    public ConferenceHelper getConferenceService() {
        return new ConferenceHelper();
    }

    /**
     * Starts the post-meeting screen with this screen's extras and the reason, then finishes.
     */
    protected void showPostMeetingScreen(PostMeetingActivity.DisconnectReason reason) {
        Intent intent = new Intent(this, PostMeetingActivity.class);
        Bundle extras = getIntent().getExtras();
        if (extras != null)
            intent.putExtras(extras);
        intent.putExtra(PostMeetingActivity.EXTRA_DISCONNECTED, reason.name());
        startActivity(intent);
        finish();
    }

    /**
     * Returns to the join screen in a fresh task, without the dial-out values. Once finishing
     * (for example after the post-meeting screen was started) it does nothing, so a late
     * disconnect cannot replace that screen.
     */
    protected void returnToMainApp() {
        if (isFinishing())
            return;
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Bundle params = getIntent().getExtras();
        if (params == null)
            params = new Bundle();
        params.putString(MainActivity.EXTRA_START_FRAGMENT, FragmentId.FRAGMENT_JOIN_MEETING.name());
        params.putBoolean(MainActivity.EXTRA_RESET_FRAGMENTS_ON_BACK, true);
        params.remove(DialOutMainFragment.PREFIX);
        params.remove(DialOutMainFragment.NUMBER_TO_CALL);
        intent.putExtras(params);
        startActivity(intent);
        finish();
    }

    /**
     * Each subclass tracks the end of its own kind of call.
     */
    protected void sendEndCallAnalytics() {
    }

    @Override
    public void sipCall(String name, String uri) {
        RosterFragment roster = getRosterFragment();
        if (roster != null)
            roster.sipCall(name, uri);
    }

    @Override
    public void sipRetry() {
        RosterFragment roster = getRosterFragment();
        if (roster != null)
            roster.sipRetry();
    }

    /**
     * ACS holds the roster in roster_view_container, dial-in and dial-out in content_frame.
     */
    private RosterFragment getRosterFragment() {
        Fragment fragment = mFragmentManager.findFragmentById(R.id.roster_view_container);
        if (fragment == null)
            fragment = mFragmentManager.findFragmentById(R.id.content_frame);
        return (fragment instanceof RosterFragment) ? (RosterFragment) fragment : null;
    }
}
