/*
 * Runs one video conference from join to leave. On create it reads meeting details from the intent
 * and the shared video manager, then takes one of two paths. If a call is already live, it
 * re-attaches the video view. Otherwise it starts the audio bridge, fetches the video join URL,
 * and configures and starts the video call. From then on, events from the video manager callback
 * and from local broadcasts drive the roster fragment, the presentation layout, the mute buttons,
 * the lock menu and the call timer. Every leave path runs through a button-stack dialog or the
 * error alert, destroys the video manager and relaunches the main activity on a cleared task.
 */
package com.bt.voiceapps.dolby.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bt.voiceapps.dolby.DolbyApplication;
import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.analytics.AnalyticEvent;
import com.bt.voiceapps.dolby.analytics.Analytics;
import com.bt.voiceapps.dolby.btconferencing.MeetingHelper;
import com.bt.voiceapps.dolby.btconferencing.api.BTConferencingAPI;
import com.bt.voiceapps.dolby.btconferencing.api.ConferenceControlResponse;
import com.bt.voiceapps.dolby.btconferencing.api.VideoJoinResponse;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Meeting;
import com.bt.voiceapps.dolby.btconferencing.api.domain.User;
import com.bt.voiceapps.dolby.database.DataManager;
import com.bt.voiceapps.dolby.dialog.ButtonStackDialog;
import com.bt.voiceapps.dolby.dialog.SipJoinDialog;
import com.bt.voiceapps.dolby.dialog.SipJoinErrorDialog;
import com.bt.voiceapps.dolby.fragment.ActivityCallback;
import com.bt.voiceapps.dolby.fragment.DialOutMainFragment;
import com.bt.voiceapps.dolby.fragment.FragmentId;
import com.bt.voiceapps.dolby.fragment.RosterFragment;
import com.bt.voiceapps.dolby.omniture.OmnitureBaseTags;
import com.bt.voiceapps.dolby.omniture.OmnitureTag;
import com.bt.voiceapps.dolby.omniture.OmnitureTracker;
import com.bt.voiceapps.dolby.service.ConferencePollingService;
import com.bt.voiceapps.dolby.util.CallBack;
import com.bt.voiceapps.dolby.util.LogUtil;
import com.bt.voiceapps.dolby.util.NetworkUtil;
import com.bt.voiceapps.dolby.video.VideoConferenceManager;
import com.bt.voiceapps.dolby.view.ConferenceControlClickListener;
import com.bt.voiceapps.dolby.view.ConferenceToggleButton;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Also receives the button-stack dialog choices and the SIP join and retry notifications, so all
 * user decisions about leaving or dialling out end up in this class.
 */
public class InVideoMeetingActivity extends AppCompatActivity implements ActivityCallback,
        ButtonStackDialog.ButtonStackListener, SipJoinDialog.SipJoinNotification, SipJoinErrorDialog.SipJoinErrorNotification {

    /**
     * Prefix for every log line; it uses the runtime class, so a subclass would log under its own
     * name.
     */
    private final String LogClass = this.getClass().getSimpleName();

    private Logger mLog = LogUtil.getLogger();

    /**
     * Error suffixes that handleError appends to the failure dialog title: the video callback
     * error, a failed start of the conference, and a failed or unreadable join URL request.
     */
    private static final String ERROR_VIDEO = " [0713]";
    private static final String ERROR_AUDIO = " [0701]";
    private static final String ERROR_GET_URL = " [1018]";

    /**
     * Dialog ids given to ButtonStackDialog and switched on in dialogOptionSelected to know which
     * option list the chosen index refers to.
     */
    private static final int DIALOG_CHAIR_LEAVE_CONFERENCE = 100;
    private static final int DIALOG_PART_LEAVE_CONFERENCE = 101;
    private static final int DIALOG_GENERAL_ERROR = 103;
    private static final int DIALOG_NO_NETWORK_ERROR = 104;
    private static final int DIALOG_CHAIR_LEAVE_CONFERENCE_REDUCED = 110;

    /**
     * Intent extra key for the Bundle that carries the chair flag, the pins and the conference id
     * read in onCreate.
     */
    public static final String MEETING_BUNDLE = "meeting_bundle";
    /**
     * Intent extra holding the bandwidth choice, passed both to getBandwidth for logging and to
     * configureConference.
     */
    public static final String EXTRA_BANDWIDTH = "EXTRA_BANDWIDTH";

    private String mParticipantCode;
    private String mConferenceId;
    private String mBandwidth;
    /**
     * Set only when the meeting bundle marks this user as chair; it stays null for participants,
     * and the roster and the video chair pin fallback rely on that.
     */
    private String mChairCode;
    /**
     * Holds only the host part of the join URL returned by the join-URL request, not a full URL.
     */
    private String mJoinUrl;
    /**
     * Display name for the video call; the saved name preference replaces this default in
     * onCreate.
     */
    private String mJoinName = "Unknown";

    private Activity mActivity;
    private DolbyApplication mApp;
    /**
     * Chooses the options menu, the leave dialog variant, the meeting title, and whether the
     * mute-all button is shown.
     */
    private boolean mIsChair = false;

    private VideoConferenceManager mVideoManager;
    private DataManager mDataManager;
    private BTConferencingAPI mConfAPI;
    /**
     * Taken from the meeting; falls back to mChairCode when the meeting has none.
     */
    private String mVideoChairPin;

    /**
     * Epoch milliseconds the call timer counts from; onSaveInstanceState hands it back to the
     * video manager so a recreated activity keeps counting from the same moment.
     */
    private long mStartTime;
    @SuppressWarnings("all")
    private TextView mTimerTextView;
    /**
     * One Timer per activity that runs CallTimerTask; cancelled in onDestroy.
     */
    private Timer mTimer = new Timer();

    // Details of the meeting
    private boolean mBillBackEnabled;
    private boolean mRecordingEnabled;
    /**
     * Passed through to the roster fragment.
     */
    protected boolean mGuestOverride;

    private FrameLayout mVideoView;
    private ImageView mRestoreSelfView;
    private View mVideoViewContainer;
    private FrameLayout mSmallVideoViewContainer;
    private View mConferenceControlStrip;
    /**
     * Polls conference state once started; its subclass in onCreate reacts when this user's own
     * record arrives.
     */
    private ConferencePollingService mConfPolling;

    /**
     * Exit button for full screen; visible only while landscape full screen hides the normal
     * controls.
     */
    private View mHideFullScreen;

    // control buttons
    private ConferenceToggleButton toggleSelfMute;
    private ImageButton toggleSelfViewMute;
    private ImageButton leaveVideoConference;
    private ConferenceToggleButton toggleMuteAll;
    private ImageButton toggleRosterVisibility;
    private ImageButton toggleCameraDirection;

    private ViewGroup mainView;
    private ViewGroup presentationView;
    private ImageView presentationImage;
    private FrameLayout rosterFrameLayout;

    private static final int PERMISSIONS_REQUEST = 100;
    private static final int RESULT_LOAD_IMAGE = 101;

    // video callback
    CallBack<VideoConferenceManager.CONFERENCE_EVENT> mCallBacks = new CallBack<VideoConferenceManager.CONFERENCE_EVENT>() {
        @Override
        public void onResult(VideoConferenceManager.CONFERENCE_EVENT event, String... values) {
            mLog.debug(LogClass + "::ConferenceEvent " + event.name());

            boolean isPresenting = false;
            String presenter = "";
            switch (event) {
                case onSetup:
                    break;
                case onJoin:
                    setTitle(getMeetingTitle());
                    break;
                case onVideoLoaded:
                    onNextFragmentSelected(FragmentId.FRAGMENT_PARTICIPANT_LIST, getIntent().getExtras());
                    break;
                case onPresentation:
                    // For a presentation event, values[0] is the presenting flag as text and
                    // values[1] is the presenter; missing entries keep the defaults false and "",
                    // so {"true"} shows a presentation with no presenter name.
                    if (values.length > 1) {
                        presenter = values[1];
                    }
                    if (values.length > 0) {
                        isPresenting = Boolean.parseBoolean(values[0]);
                    }
                    updatePresentingState(isPresenting, presenter);
                    break;
                case onPresentationReload:
                    updatePresentationImage();
                    break;
                case onDisconnect:
                    // The manager is torn down before leaving so the next join starts fresh.
                    mVideoManager.destroy();
                    returnToMainApp();
                    break;
                case onVideoMuted:
                    // Expects the muted flag as the first value; Boolean.parseBoolean gives true
                    // only for "true" in any case.
                    final boolean muted = Boolean.parseBoolean(values[0]);
                    updateVideoMuteState(muted);
                    break;
                case onError:
                    break;
                default:
                    mLog.info(LogClass + "::ConferenceEvent not handled " + event.name());
                    break;
            }
        }

        @Override
        public void onError(Throwable e) {
            // Any video failure shows the blocking error dialog, whose OK ends the conference.
            handleError(ERROR_VIDEO);
        }
    };

    /**
     * Lock flag shown by the participant menu; for the chair, onPrepareOptionsMenu and the lock
     * menu action reload it from the data manager instead.
     */
    private boolean isLocked = false;

    /**
     * Registered in onResume and removed in onPause, so property and state changes only reach the
     * UI while the activity is in the foreground.
     */
    private BroadcastReceiver mConferenceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.bt.voiceapps.dolby.database.data.LOCAL_BROADCAST_FILTER".equals(intent.getAction())) {
                String propName = intent.getStringExtra("com.bt.voiceapps.dolby.database.data.EXTRA_PROPERTY_NAME");
                String propVal = intent.getStringExtra("com.bt.voiceapps.dolby.database.data.EXTRA_PROPERTY_VALUE");
                // Property broadcasts carry a name and a value; updateConferenceProperty ignores
                // names it does not know.
                updateConferenceProperty(propName, propVal);
            } else if ("com.bt.voiceapps.dolby.service.CONFERENCE_STATE_FILTER".equals(intent.getAction())) {
                // Handle state change
                String state = intent.getStringExtra("EXTRA_NEW_STATE");
                mLog.info(String.format("%s::conferenceStateChanged %s", LogClass, state));
                if ("CONNECTED".equals(state) || "ACTIVE".equals(state)) {
                    // A connected or active state starts the timer from the start time the polling
                    // service reports; startTimer replaces an unusable value with now.
                    startTimer(mConfPolling.getConferenceStartTimeMs());
                } else if ("FAILED".equals(state) || "DISCONNECTED".equals(state) || "INACTIVE".equals(state)) {
                    // For FRAGMENT_MAIN, onNextFragmentSelected only shows the action bar.
                    onNextFragmentSelected(FragmentId.FRAGMENT_MAIN, null);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_meeting);
        setTitle(R.string.meeting_inprogress_chair_title);
        // keep screen awake
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        mLog.debug(String.format("%s::onCreate", LogClass));

        mActivity = this;
        mApp = (DolbyApplication) getApplication();
        mConfAPI = mApp.getBTConferencingAPI();
        mDataManager = mApp.getDataManager();

        // Call state that must outlive this activity (meeting, timer, roster and self-view flags,
        // the video view) is read from and written back to this manager.
        mVideoManager = VideoConferenceManager.getInstance(getBaseContext());
        mVideoManager.setEventListener(mCallBacks);
        // Starting value only; startTimer or the polling state broadcast sets the value that is
        // actually used.
        mStartTime = mVideoManager.getTimer();

        // When polling delivers this user's record, its id is stored in the manager for the mute,
        // eject and roster calls, and the controls disabled before join are switched on.
        mConfPolling = new ConferencePollingService(this) {
            @Override
            protected void meUserUpdated(User me) {
                mVideoManager.setMeUserId(me.getUserId());
                enableControls();
            }
        };
        Bundle meetingBndl = getIntent().getBundleExtra(MEETING_BUNDLE);

        mVideoView = findViewById(R.id.video_view);
        mVideoViewContainer = findViewById(R.id.video_view_container);
        mSmallVideoViewContainer = findViewById(R.id.video_view_mini_video);
        mConferenceControlStrip = findViewById(R.id.conference_controls);
        // Captured by the drag listener below; this whole container moves, while only the top bar
        // takes the touches.
        View miniViewContainer = findViewById(R.id.video_view_mini_container);

        // make the floating view draggable
        View topBar = findViewById(R.id.video_view_mini_control);
        // Lets the mini video window be dragged by its top bar.
        topBar.setOnTouchListener(new View.OnTouchListener() {
            float dX;
            float dY;

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // On touch-down it stores the offset between the view and the finger; e.g.
                        // view x 100, raw x 150 gives dX -50, so a move to raw x 300 places the
                        // view at 250 and keeps the grab point under the finger.
                        dX = miniViewContainer.getX() - event.getRawX();
                        dY = miniViewContainer.getY() - event.getRawY();

                        break;

                    case MotionEvent.ACTION_MOVE:
                        miniViewContainer.setX(event.getRawX() + dX);
                        miniViewContainer.setY(event.getRawY() + dY);
                        break;

                    default:
                        // Other actions are not consumed and fall through to normal handling.
                        return false;
                }
                return true;
            }
        });

        // force the menu button option to be shown on older versions of android
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Clearing the platform's permanent-menu-key flag by reflection makes the action bar
            // show an overflow menu on devices with a hardware menu key.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            // if failure then the menu button wont show. nothing else to do about it :)
        }

        mBandwidth = getIntent().getStringExtra(EXTRA_BANDWIDTH);

        // Meeting lookup order: an intent extra, which is also stored in the manager; else the
        // manager's current meeting; else an empty Meeting, so the getters below always have an
        // object.
        Meeting meeting = getIntent().getParcelableExtra(Meeting.EXTRA_MEETING);
        if (meeting == null) {
            meeting = mVideoManager.getMeeting();
            if (meeting == null) {
                meeting = new Meeting();
            }
        } else {
            mVideoManager.setMeeting(meeting);
        }

        // Without the bundle, the conference id and the pins stay null.
        if (meetingBndl != null) {
            mIsChair = meetingBndl.getBoolean(MeetingHelper.EXTRA_CHAIRPERSON, false);
            if (mIsChair) {
                mChairCode = meetingBndl.getString(MeetingHelper.EXTRA_CONFERENCE_PIN, "");
            }
            mParticipantCode = meetingBndl.getString(MeetingHelper.EXTRA_PARTICIPANT_PIN, "");
            mConferenceId = meetingBndl.getString(MeetingHelper.EXTRA_CONFERENCE_ID, "");
        }

        mBillBackEnabled = meeting.getCustomerReferenceEnabled();
        mRecordingEnabled = meeting.getRecordingEnabled();
        mGuestOverride = meeting.isGuestMuteOverrideEnabled();
        mVideoChairPin = meeting.getVideoChairPin();
        // A null or empty video chair pin falls back to the chair code, which is null for a
        // participant.
        if (mVideoChairPin == null || mVideoChairPin.length() < 1) {
            mVideoChairPin = mChairCode;
        }

        mJoinName = Preferences.getStringPreference(mActivity, Preferences.PREF_NAME, mJoinName);

        // FRAGMENT_DIAL_IN_WAITING takes the default branch of onNextFragmentSelected, which only
        // shows the action bar.
        onNextFragmentSelected(FragmentId.FRAGMENT_DIAL_IN_WAITING, getIntent().getExtras());

        // A live call means the activity was recreated, for example after rotation, so it
        // re-attaches the manager's view, resumes the timer and polls. A fresh join runs
        // startConference, then getVideoJoinUrls, then startVideoMeeting.
        if (mVideoManager.videoConferenceActive()) {
            attachVideoView();
            startTimer(mVideoManager.getTimer());

            mConfPolling.startPolling(mConferenceId);
        } else {
            startAudioBridge();
        }

        presentationView = findViewById(R.id.presentaion_view);
        mainView = findViewById(R.id.activity_video_meeting_fragment);
        presentationImage = findViewById(R.id.presentation);

        rosterFrameLayout = findViewById(R.id.roster_view_container);

        // Restores the roster visibility the manager kept from before.
        if (mVideoManager.getRosterVisibility()) {
            rosterFrameLayout.setVisibility(View.VISIBLE);
        } else {
            rosterFrameLayout.setVisibility(View.GONE);
        }

        toggleRosterVisibility = findViewById(R.id.show_roster_button);
        toggleRosterVisibility.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In landscape the button toggles the roster freely. In portrait it works only
                // during a presentation and hides the video when the roster shows; outside a
                // presentation a portrait tap does nothing.
                boolean isLandscape = getResources().getBoolean(R.bool.is_landscape);
                if (isLandscape) {
                    mVideoManager.toggleRosterVisibility(rosterFrameLayout);
                } else {
                    if (mVideoManager.isPresentationRunning()) {
                        // roster and video view fight for the same space
                        mVideoManager.toggleRosterVisibility(rosterFrameLayout);
                        mVideoViewContainer.setVisibility(mVideoManager.getRosterVisibility() ? View.GONE : View.VISIBLE);
                    }
                }
            }
        });

        toggleSelfMute = findViewById(R.id.mute_me_button);
        // The listener is given the conference id and the button and calls executeAPICall with a
        // callback for the server reply.
        toggleSelfMute.setOnClickListener(new ConferenceControlClickListener(mConferenceId, toggleSelfMute, true) {

            @Override
            public void executeAPICall(String meetingId, Callback<ConferenceControlResponse> callback) {
                mLog.debug("InVideoMeetingActivity::muteMicrophone " + !toggleSelfMute.isChecked());
                // Sends the opposite of the button's checked state as the new mute value, so a
                // checked button requests unmuting.
                mConfAPI.muteMicrophone(meetingId, mVideoManager.getMeUserId(), !toggleSelfMute.isChecked(), callback);
            }
        });

        toggleMuteAll = findViewById(R.id.mute_all_button);
        toggleMuteAll.setOnClickListener(new ConferenceControlClickListener(mConferenceId, toggleMuteAll, true) {
            @Override
            public void executeAPICall(String meetingId, Callback<ConferenceControlResponse> callback) {
                //We inverse the state of the toggle setting the state before the button click to
                // true turns on the mute all
                boolean newState = toggleMuteAll.isChecked();
                // The toggled state is sent. A checked button logs the unmute-all event and an
                // unchecked one logs the mute-all event.
                if (newState) {
                    Analytics.from(InVideoMeetingActivity.this).sendEvent(AnalyticEvent.InCallUnMuteAll);
                } else {
                    Analytics.from(InVideoMeetingActivity.this).sendEvent(AnalyticEvent.InCallMuteAll);
                }
                // Sends the inverse of the checked state; e.g. checked true logs the unmute-all
                // event and asks setMuteAll for false.
                mConfAPI.setMuteAll(meetingId, !newState, callback);
            }
        });

        toggleSelfViewMute = findViewById(R.id.mute_selfview_button);
        // Sets the icon to the manager's current video-mute state before any onVideoMuted event
        // arrives.
        updateVideoMuteState(mVideoManager.isVideoMuted());
        toggleSelfViewMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the manager's state is toggled here; the icon changes when the onVideoMuted
                // event comes back.
                mVideoManager.toggleSelfViewMuteState();
            }
        });

        leaveVideoConference = findViewById(R.id.end_video_call_button);
        leaveVideoConference.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLeaveConferenceDialog();
            }
        });

        // Mute all is offered only to the chair.
        if (!mIsChair) {
            toggleMuteAll.setVisibility(View.GONE);
        }
        // Audio controls stay disabled until join completes; enableControls turns them on when
        // polling reports this user.
        if (!mVideoManager.hasJoinCompleted()) {
            toggleSelfMute.setEnabled(false);
            toggleMuteAll.setEnabled(false);
        }

        mRestoreSelfView = findViewById(R.id.restoreSelfView);
        mRestoreSelfView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // swap the state
                setSelfViewVisibility(!mVideoManager.isSelfViewHidden());
            }
        });

        mHideFullScreen = findViewById(R.id.backToStandardView);
        mHideFullScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                makeFullScreen(false);
            }
        });

        if (mVideoManager.isPresentationRunning()) {
            // After recreation, an ongoing presentation is redrawn with the last presenter and
            // image held by the manager.
            updatePresentingState(true, mVideoManager.getLastPresenter());
            updatePresentationImage();
        }

        // Reapplies the hidden flag the manager already holds, which also sets the matching
        // restore icon.
        setSelfViewVisibility(mVideoManager.isSelfViewHidden());

        // Has to run after the buttons are set up and enabled or disabled, because
        // updateConferenceProperty ignores disabled buttons; before join the stored mute states
        // are therefore not applied.
        initialiseConferenceState();
        // Runs last so the orientation layout can override the roster visibility set above, for
        // example hiding it in landscape.
        resetViewsBasedOnOrientation();
    }

    /**
     * Tells the manager to hide or show the self view; the restore button shows a maximise icon
     * while hidden and a minimise icon while shown.
     */
    private void setSelfViewVisibility(boolean makeHidden) {
        mVideoManager.hideSelfView(makeHidden);
        mRestoreSelfView.setImageResource(makeHidden ? R.drawable.btn_video_self_view_maximise : R.drawable.btn_video_self_view_minimise);
    }

    /**
     * The null check covers onVideoMuted events that arrive before onCreate has looked up the
     * button, since the listener is registered earlier.
     */
    private void updateVideoMuteState(boolean muted) {
        if (toggleSelfViewMute != null) {
            toggleSelfViewMute.setImageResource(muted ? R.drawable.ic_video_self_mute_selected : R.drawable.ic_video_self_mute_default);
        }
    }

    /**
     * The chair always gets the default title. A participant gets the chair's name in the title,
     * or the name-unavailable text when the name is "restricted" in any case. A null or empty
     * name, or any exception while reading the chair, keeps the default.
     */
    private String getMeetingTitle() {
        String title = getString(R.string.meeting_inprogress_chair_title);
        if (!mIsChair) {
            try {
                User chair = mDataManager.getChairUser();
                String userName = chair.getName();
                if (userName != null && userName.length() > 0) {
                    if (userName.toLowerCase().equals("restricted")) {
                        title = getString(R.string.meeting_inprogress_name_unavailable);
                    } else {
                        title = String.format(getString(R.string.meeting_inprogress_participant_title), userName);
                    }
                }
            } catch (Exception e) {
                // do nothing
            }
        }
        return title;
    }

    /**
     * Applies the stored self-mute and mute-all values through the same path the property
     * broadcasts use.
     */
    private void initialiseConferenceState() {
        updateConferenceProperty("PROPERTY_ME_MUTED", mDataManager.getProperty("PROPERTY_ME_MUTED"));

        updateConferenceProperty("PROPERTY_MUTE_ALL_STATE", mDataManager.getProperty("PROPERTY_MUTE_ALL_STATE"));
    }

    /**
     * Full screen takes priority: the static flag survives recreation, so a new landscape instance
     * finishes hiding the controls. Landscape otherwise hides the roster. Portrait shows it unless
     * a presentation is running.
     */
    private void resetViewsBasedOnOrientation() {
        boolean isLandscape = getResources().getBoolean(R.bool.is_landscape);

        if (isInFullScreenMode) {
            mLog.debug(String.format("%s::resetViewsBasedOnOrientation FULL_SCREEN", LogClass));
            // if we are in full screen mode, we re-make full screen
            makeFullScreen(true);
        } else if (isLandscape) {
            mLog.debug(String.format("%s::resetViewsBasedOnOrientation LANDSCAPE", LogClass));
            // only make the tweaks if landscape
            // assume roster is visible, disable it.
            mVideoManager.setRosterVisibility(rosterFrameLayout, false);

        } else {
            mLog.debug(String.format("%s::resetViewsBasedOnOrientation PORTRAIT", LogClass));
            // enable the roster (possibly disable it if there is a presentation shown)
            mVideoManager.setRosterVisibility(rosterFrameLayout, !mVideoManager.isPresentationRunning());

        }
    }

    /**
     * Mute values are applied only to enabled buttons and only when not null; any text other than
     * "true" means not muted. A lock change stores the flag and invalidates the menu so
     * onPrepareOptionsMenu redraws it.
     */
    private void updateConferenceProperty(String propName, String propVal) {
        if ("PROPERTY_ME_MUTED".equals(propName)) {
            if (toggleSelfMute.isEnabled() && propVal != null) {
                boolean isMuted = Boolean.parseBoolean(propVal);
                toggleSelfMute.setChecked((isMuted));
            }
        } else if ("PROPERTY_MUTE_ALL_STATE".equals(propName)) {
            // Chair only
            if (toggleMuteAll.isEnabled() && propVal != null) {
                boolean isMuted = Boolean.parseBoolean(propVal);
                toggleMuteAll.setChecked(isMuted);
            }
        } else if ("PROPERTY_LOCK_STATE".equals(propName) && propVal != null) {
            // A participant's locked sign follows the meeting; the chair's menu reads the stored
            // state itself.
            isLocked = Boolean.parseBoolean(propVal);
            invalidateOptionsMenu();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mLog.info(String.format("%s::onResume", LogClass));

        // One receiver covers both the data-manager property action and the conference state
        // action.
        IntentFilter filter = new IntentFilter("com.bt.voiceapps.dolby.database.data.LOCAL_BROADCAST_FILTER");
        filter.addAction("com.bt.voiceapps.dolby.service.CONFERENCE_STATE_FILTER");
        LocalBroadcastManager.getInstance(this).registerReceiver(mConferenceReceiver, filter);
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mConferenceReceiver);
        mLog.info(String.format("%s::onPause", LogClass));
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The start time is kept in the manager rather than the Bundle, and onCreate reads it back
        // through getTimer.
        mVideoManager.setTimerValue(mStartTime);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mLog.info(String.format("%s::onDestroy", LogClass));

        // Removing the views detaches the manager's video view from this layout so a new instance
        // can add it to its own container; then events, polling and the timer are stopped.
        mVideoView.removeAllViews();
        mSmallVideoViewContainer.removeAllViews();
        mVideoManager.setEventListener(null);
        mConfPolling.stopPolling();
        stopTimer();
    }

    /**
     * First step of a fresh join: start the conference, and fetch the video URLs only if that
     * succeeds; on failure the audio error dialog is shown.
     */
    private void startAudioBridge() {

        mConfAPI.startConference(mConferenceId, new Callback<ConferenceControlResponse>() {
            @Override
            public void success(ConferenceControlResponse conferenceControlResponse, Response response) {
                mLog.debug(LogClass + "::startAudioBridge succeeded");
                getVideoUrls();
            }

            @Override
            public void failure(RetrofitError error) {
                mLog.debug(LogClass + "::startAudioBridge failed");
                handleError(ERROR_AUDIO);
            }
        });
    }

    /**
     * Second step: a null at any level of the response, or any other exception while reading it,
     * is treated like a failed request and shows the URL error dialog.
     */
    private void getVideoUrls() {
        mConfAPI.getVideoJoinUrls(mConferenceId, new Callback<VideoJoinResponse>() {
            @Override
            public void success(VideoJoinResponse videoJoinResponse, Response response) {
                mLog.debug(LogClass + "::getVideoJoinUrls success " + videoJoinResponse);
                try {
                    //chair or participant url
                    mJoinUrl = stripProtocol(videoJoinResponse.getVideoJoinResult().getVideo().getBaseUrl());
                    mLog.debug(LogClass + "::VideoUrl is: " + mJoinUrl);
                    startVideoMeeting();
                } catch (Exception e) {
                    mLog.warn(LogClass + "::getVideoJoinUrls error extracting mJoinUrl " + e.getMessage());
                    handleError(ERROR_GET_URL);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                mLog.debug(LogClass + "::getVideoJoinUrls failed");
                handleError(ERROR_GET_URL);
            }

            private String stripProtocol(String joinUrl) {
                return (joinUrl != null ? Uri.parse(joinUrl).getHost() : "");
            }
        });
    }

    /**
     * Clears the container first so the manager's video view is never added to it twice.
     */
    private void attachVideoView() {
        mVideoView.removeAllViews();
        mVideoView.addView(mVideoManager.getVideoView());
    }

    /**
     * Final step of a fresh join: attach the view, configure the manager with the ids, pins, name,
     * host and bandwidth, start the call, then begin polling. The resolution is used here only for
     * logging.
     */
    private void startVideoMeeting() {
        attachVideoView();
        // Start the conference manager
        VideoConferenceManager.VideoResolutions resolution = mVideoManager.getBandwidth(mBandwidth);
        // Log analytics (Splunk) data
        String logMsg = String.format("JoinPexip:: %s,%s", resolution.name(), mJoinUrl);
        mApp.logSplunk(logMsg);
        mLog.info(String.format("InVideoMeetingActivity::startVideoMeeting %s %d", resolution.name(), resolution.getBandwidth()));
        mVideoManager.configureConference(mConfAPI, mConferenceId, mVideoChairPin, mParticipantCode, mJoinName, mJoinUrl, mBandwidth, false);
        mVideoManager.startVideoConference();
        mConfPolling.startPolling(mConferenceId);
    }

    /**
     * Invalidating the menu reruns onPrepareOptionsMenu, where items disabled before join are no
     * longer disabled.
     */
    private void enableControls() {
        invalidateOptionsMenu();
        toggleSelfMute.setEnabled(true);
        toggleMuteAll.setEnabled(true);
    }

    @Override
    public void onNextFragmentSelected(FragmentId fragmentId, Bundle params) {
        switch (fragmentId) {
            case FRAGMENT_PARTICIPANT_LIST:
                getSupportActionBar().show();

                FragmentManager fragmentManager = getFragmentManager();
                Fragment fragment = fragmentManager.findFragmentByTag(FragmentId.FRAGMENT_PARTICIPANT_LIST.name());
                mLog.debug(String.format("%s::onNextFragmentSelected %b", LogClass, fragment != null));

                if (fragment == null) {
                    Fragment rosterFragment =
                            RosterFragment.newInstance(mConferenceId,
                                    mChairCode != null ? mChairCode : mParticipantCode,
                                    mVideoManager.getMeUserId(),
                                    mParticipantCode,
                                    mIsChair,
                                    mBillBackEnabled,
                                    mRecordingEnabled,
                                    mJoinUrl,
                                    mGuestOverride,
                                    true,
                                    RosterFragment.ROSTER_TYPE.SPLIT);
                    // place the roster into its container
                    fragmentManager
                            .beginTransaction()
                            .replace(R.id.roster_view_container, rosterFragment, FragmentId.FRAGMENT_PARTICIPANT_LIST.name())
                            .commitAllowingStateLoss();
                }
                break;
            default:
                getSupportActionBar().show();
                break;
        }
    }

    /**
     * Shows a dialog that cannot be cancelled, with the failure title followed by the code. Its
     * only button ends the conference for everyone and returns to the main app, so every reported
     * error ends the call.
     */
    private void handleError(String errorCode) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(mActivity.getString(R.string.error_video_failed_title) + errorCode)
                .setMessage(mActivity.getString(R.string.error_video_failed_message))
                .setCancelable(false)
                .setPositiveButton(mActivity.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        terminateConferenceBridge(mConferenceId);
                    }
                });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    /**
     * A chair gets the three-option end, leave or cancel list, or the two-option end or cancel
     * list when the suppress preference is on or invite is disabled in resources. A participant
     * gets the participant list.
     */
    public void showLeaveConferenceDialog() {
        DialogFragment dialogFragment;
        // Each boolean array has one entry per option in its string array. The index passed to
        // dialogOptionSelected is the position in that array.
        if (mIsChair) {
            // full leave options unless they are suppressed by preference or invite is disabled
            if (!Preferences.getBooleanPreference(this, Preferences.PREF_SUPRESS_LEAVE_OPTIONS, false) && this.getResources().getBoolean(R.bool.enable_invite)) {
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
     * Tries to attach the provided dialog to the Activity
     *
     * @param dialog
     * @param tag
     */
    private void showFragmentDialog(DialogFragment dialog, String tag) {
        try {
            // add the fragment onto the activity
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(dialog, tag);
            ft.commitAllowingStateLoss();
        } catch (Throwable t) {
            mLog.warn(String.format(LogClass + "::showFragmentDialog failed for %s with error %s", tag, t.getMessage()));
        }
    }

    @Override
    public void dialogOptionSelected(Dialog dialog, int dialogId, int index) {
        switch (dialogId) {
            case DIALOG_PART_LEAVE_CONFERENCE:
                if (index == 0) {
                    // end the conference
                    participantLeave();
                } else if (index == 1) {
                    dialog.dismiss();
                }
                break;
            case DIALOG_CHAIR_LEAVE_CONFERENCE:
                if (index == 0) {
                    // end the conference
                    terminateConferenceBridge(mConferenceId);
                } else if (index == 1) {
                    // leave the meeting
                    participantLeave();
                } else if (index == 2) {
                    // cancel dialog and do nothing
                    dialog.dismiss();
                }
                break;
            case DIALOG_CHAIR_LEAVE_CONFERENCE_REDUCED:
                if (index == 0) {
                    // end the conference
                    terminateConferenceBridge(mConferenceId);
                } else if (index == 1) {
                    // cancel dialog and do nothing
                    dialog.dismiss();
                }
                break;
            case DIALOG_GENERAL_ERROR:
                if (index == 0) {
                    // On errors we need to still try and terminate the backend servers
                    terminateConferenceBridge(mConferenceId);
                }
                break;
            case DIALOG_NO_NETWORK_ERROR:
                if (index == 0) {
                    // Selected OK on the user offline dialog
                    mActivity.finish();
                }
                break;
            default:
                mLog.error("dialogId " + dialogId + " not found");
        }
    }

    /**
     * Clearing the task removes this activity and anything below it. The incoming extras are
     * reused, with the start fragment set to join meeting, reset-on-back set, and the dial-out
     * prefix and number keys removed.
     */
    private void returnToMainApp() {
        // Return to MainActivity
        Intent i = new Intent(mActivity, MainActivity.class);
        // Ensure we return to the Join fragment
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Bundle params = getIntent().getExtras();
        if (params == null) {
            params = new Bundle();
        }
        params.putString("com.bt.voiceapps.dolby.activity.EXTRA_START_FRAGMENT", FragmentId.FRAGMENT_JOIN_MEETING.name());
        params.putBoolean("com.bt.voiceapps.dolby.activity.EXTRA_RESET_FRAGMENTS_ON_BACK", true);
        // Clear any existing extras
        params.remove(DialOutMainFragment.PREFIX);
        params.remove(DialOutMainFragment.NUMBER_TO_CALL);
        i.putExtras(params);
        startActivity(i);
        mActivity.finish();
    }

    /**
     * Ends the video call and fires the terminate request, then tears down and navigates without
     * waiting; the request result is only logged.
     */
    private void terminateConferenceBridge(final String conferenceId) {
        mVideoManager.endVideoConference();
        mConfAPI.terminateConference(conferenceId, new Callback<ConferenceControlResponse>() {
            @Override
            public void success(ConferenceControlResponse conferenceControlResponse, Response response) {
                mLog.debug(String.format("%s::terminateConference(%s)", LogClass, conferenceId));
            }

            @Override
            public void failure(RetrofitError error) {
                if (error.isNetworkError()) {
                    mLog.error(String.format("%s::terminateConference(%s)  NETWORK ERROR", LogClass, conferenceId));

                } else {
                    mLog.error(String.format("%s::terminateConference(%s)  ERROR=[%s]", LogClass, conferenceId, error.getMessage()));
                }
            }
        });

        // Disconnect Pexip
        mVideoManager.destroy();
        returnToMainApp();
    }

    /**
     * Leaves alone by ejecting this user from the conference; the reply is ignored and navigation
     * happens at once.
     */
    private void participantLeave() {
        mVideoManager.endVideoConference();
        mVideoManager.destroy();
        mConfAPI.ejectParticipant(mConferenceId, mVideoManager.getMeUserId(), true, new Callback<ConferenceControlResponse>() {
            @Override
            public void success(ConferenceControlResponse conferenceControlResponse, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });

        returnToMainApp();
    }

    /**
     * In landscape a presentation moves the video into the mini window and moves it back when the
     * presentation ends; checking whether the presentation view is already shown keeps the move
     * from being repeated. In portrait the roster is hidden during a presentation and re-enabled
     * afterwards, and the self-view restore button is hidden while presenting.
     */
    private void updatePresentingState(boolean isPresenting, String whoIsPresenting) {
        // we update the views based on the orientation
        boolean isLandscape = getResources().getBoolean(R.bool.is_landscape);

        mLog.debug(String.format("InVideoMeetingActivity::updatePresentingState %s is presenting %s %s %s",
                whoIsPresenting, isPresenting, presentationView.isShown(), isLandscape));

        if (isPresenting) {
            if (!presentationView.isShown() && isLandscape) {
                // if portrait it should already be managed by on portrait mode
                mVideoView.removeAllViews();
                mSmallVideoViewContainer.addView(mVideoManager.getVideoView());
            }

            presentationView.setVisibility(View.VISIBLE);
            // force hide the roster
            mVideoManager.setRosterVisibility(rosterFrameLayout, false);
            mRestoreSelfView.setVisibility(View.GONE);
        } else {
            if (presentationView.isShown()) {
                if (isLandscape) {
                    // if portrait it should already be managed by on portrait mode
                    mSmallVideoViewContainer.removeAllViews();
                    mVideoView.addView(mVideoManager.getVideoView());
                } else {
                    // reenable as roster might need to be restored visible
                    mVideoManager.setRosterVisibility(rosterFrameLayout, true);
                }
            }

            presentationView.setVisibility(View.GONE);
            mRestoreSelfView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * A null image leaves the previous picture and visibility unchanged.
     */
    private void updatePresentationImage() {
        Drawable image = mVideoManager.getLastPresentationImage();
        mLog.debug("InVideoMeetingActivity::updatePresentationImage " + image);

        if (image != null) {
            presentationImage.setImageDrawable(image);
            presentationImage.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onBackPressed() {
        showLeaveConferenceDialog();
    }

    /**
     * Runs on the Timer thread and posts the text update to the UI thread. E.g. 3,725,000 ms
     * elapsed gives 3725 s, hours 1, minutes 62 % 60 = 2, seconds 5, shown as "1:02:05"; hours do
     * not wrap.
     */
    private class CallTimerTask extends TimerTask {
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    long duration = (System.currentTimeMillis() - mStartTime) / 1000;  // duration is in seconds
                    int seconds = (int) (duration);
                    int minutes = seconds / 60;
                    int hours = minutes / 60;
                    seconds = seconds % 60;
                    minutes = minutes % 60;

                    String durationTimeStr = String.format("%d:%02d:%02d", hours, minutes, seconds);
                    if (mTimerTextView != null) {
                        mTimerTextView.setText(durationTimeStr);
                    }
                }
            });
        }
    }


    /**
     * A start time of zero or less, or one in the future, is replaced by now; e.g. 0 shows
     * 0:00:00. The task runs at once and then every 500 ms, so the seconds field changes on time.
     */
    private void startTimer(long timerValue) {
        long currentTime = System.currentTimeMillis();
        if (timerValue <= 0 || timerValue > currentTime) {
            mStartTime = currentTime;
        } else {
            mStartTime = timerValue;
        }
        mTimer.schedule(new CallTimerTask(), 0, 500);
    }

    /**
     * java.util.Timer drops its pending tasks on cancel and rejects any later schedule call with
     * IllegalStateException.
     */
    private void stopTimer() {
        mTimer.cancel();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final int menuId = mIsChair ? R.menu.in_video_conference_menu_chairperson : R.menu.in_video_conference_menu_participant;
        getMenuInflater().inflate(menuId, menu);

        mTimerTextView = (TextView) menu.findItem(R.id.confTimer).getActionView();
        mTimerTextView.setTextAppearance(this, R.style.InConferenceActionBarTitleText);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // add any menu changes here
        if (mIsChair) {
            isLocked = mDataManager.getBooleanProperty("PROPERTY_LOCK_STATE");
            MenuItem lockMtgMenuItem = menu.findItem(R.id.confLockMtg);
            lockMtgMenuItem.setIcon(isLocked ? R.drawable.ic_lock_on_blue : R.drawable.ic_lock_default);
            lockMtgMenuItem.setTitle(isLocked ? R.string.menu_lock_active : R.string.menu_lock);

            MenuItem propertiesItem = menu.findItem(R.id.videoLayout);

            MenuItem sipInviteMenuItem = menu.findItem(R.id.videoSipInvite);

            if (!mVideoManager.hasJoinCompleted()) {
                propertiesItem.setEnabled(false);
                lockMtgMenuItem.setEnabled(false);
            }
        } else {
            MenuItem lockMtgMenuItem = menu.findItem(R.id.confMtgIsLocked);
            lockMtgMenuItem.setVisible(isLocked);
        }

        // Update camera option
        MenuItem flipCam = menu.findItem(R.id.toggleCamera);
        flipCam.setTitle(mVideoManager.isOnRearCamera() ? R.string.menu_camera_rear : R.string.menu_camera_front);

        // Update toggle speaker option to display the current audio source
        MenuItem toggleSpeakerItem = menu.findItem(R.id.toggleSpeaker);
        toggleSpeakerItem.setTitle(String.format(getString(R.string.menu_toggle_speaker), mVideoManager.getCurrentAudioDevice()));

        int iconResId = R.drawable.ic_app_menu_phone;

        // Icon priority: Bluetooth headset, then speakerphone, else the phone icon.
        if (mVideoManager.isOnBluetoothHeadset()) {
            iconResId = R.drawable.ic_app_menu_bluetooth_device;
        } else if (mVideoManager.isOnSpeakerPhone()) {
            iconResId = R.drawable.ic_app_menu_speaker;
        }


        toggleSpeakerItem.setIcon(iconResId);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {

        //noinspection ConstantConditions
        if (featureId == Window.FEATURE_ACTION_BAR && menu != null) {
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                try {
                    Method m = menu.getClass().getDeclaredMethod(
                            "setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                } catch (NoSuchMethodException e) {
                    // Everything should be fine.
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }

        return super.onMenuOpened(featureId, menu);
    }

    @Override
    protected boolean onPrepareOptionsPanel(View view, Menu menu) {
        if (menu != null) {
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                try {
                    Method m = menu.getClass().getDeclaredMethod(
                            "setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                } catch (Exception e) {
                }
            }
        }

        return super.onPrepareOptionsPanel(view, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Bundle menuParams = new Bundle();
        switch (item.getItemId()) {
            case R.id.confLockMtg:
                String connectionType = NetworkUtil.isWifiNetworkAvailable(this) ? "Wifi" : "Data";
                OmnitureTracker.track(new OmnitureTag.TagBuilder(OmnitureBaseTags.Tags.OMInCallControlLockMeetingClicked)
                        .withCallType("Voip")
                        .withConnectionType(connectionType).build(), this);

                // Requests the inverse of the stored lock state and ignores the reply; the chair
                // menu changes only when a lock property broadcast invalidates it and
                // onPrepareOptionsMenu reloads the stored state.
                isLocked = mDataManager.getBooleanProperty("PROPERTY_LOCK_STATE");
                mConfAPI.setConferenceLocked(mConferenceId, !isLocked, new Callback<ConferenceControlResponse>() {
                    @Override
                    public void success(ConferenceControlResponse conferenceControlResponse, Response response) {
                    }

                    @Override
                    public void failure(RetrofitError error) {
                    }
                });
                return true;
            case R.id.videoLayout:
                // Settings, help and video layout all open SettingsActivity with the fragment id
                // extra; layout also passes the conference id.
                Intent vidLayoutIntent = new Intent(mActivity, SettingsActivity.class);
                menuParams.putSerializable("com.bt.voiceapps.dolby.activity.EXTRA_FRAGMENT_ID", FragmentId.FRAGMENT_VIDEO_LAYOUT);
                menuParams.putString(MeetingHelper.EXTRA_CONFERENCE_ID, mConferenceId);
                vidLayoutIntent.putExtras(menuParams);
                startActivity(vidLayoutIntent);
                return true;
            case R.id.videoSipInvite:
                // Opens the SIP dialog empty but with saved name and URI hints and recent history;
                // its result arrives in sipCall.
                final DialogFragment sipDialogFragment = SipJoinDialog.newJoinInstance(null, null, mDataManager.getAllSipNameHints(),
                        mDataManager.getAllSipUriHints(), mDataManager.getSipHistory(SipJoinDialog.MAX_HISTORY));
                showFragmentDialog(sipDialogFragment, "sipJoinDialog");
                return true;
            case R.id.videoCallSettings:
                Intent settingsIntent = new Intent(mActivity, SettingsActivity.class);
                menuParams.putSerializable("com.bt.voiceapps.dolby.activity.EXTRA_FRAGMENT_ID", FragmentId.FRAGMENT_VIDEO_SETTINGS);
                settingsIntent.putExtras(menuParams);
                startActivity(settingsIntent);
                return true;
            case R.id.toggleCamera:
                mVideoManager.toggleCameraView();
                return true;
            case R.id.toggleSpeaker:
                // The chosen row position is passed straight to changeAudioDevice, so it relies on
                // the list order from getAudioDevices.
                final String[] audioDevices = mVideoManager.getAudioDevices();
                Context themedContext = new ContextThemeWrapper(mActivity, R.style.AlertDialogTheme);
                AlertDialog.Builder builder = new AlertDialog.Builder(themedContext);
                builder.setItems(audioDevices, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int idx) {
                        mVideoManager.changeAudioDevice(idx);
                    }
                });
                builder.show();
                return true;
            case R.id.fullScreen:
                makeFullScreen(true);
                return true;
            case R.id.helpMenuOption:
                Intent helpIntent = new Intent(mActivity, SettingsActivity.class);
                menuParams.putSerializable("com.bt.voiceapps.dolby.activity.EXTRA_FRAGMENT_ID", FragmentId.FRAGMENT_VIDEO_HELP);
                helpIntent.putExtras(menuParams);
                startActivity(helpIntent);
                return true;
            case R.id.screenShare:
                // Without storage permission, picking resumes in onRequestPermissionsResult;
                // screen share is started in either case.
                int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
                mLog.debug("InVideoMeetingActivity::screenShare Checking storage permission =" + permissionCheck);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST);
                } else {
                    pickImageForScreenshare();
                }
                mVideoManager.startScreenShare();

                return true;
            default:
                return true;
        }
    }

    /**
     * Last SIP name and URI tried, kept so sipRetry can prefill the dialog.
     */
    private String sipName;
    private String sipUri;

    @Override
    public void sipCall(String name, String uri) {
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(uri)) {
            sipName = name;
            sipUri = uri.replaceAll("sip:", "");
            mLog.info("InVideoMeetingActivity::sipCall " + sipName + " " + sipUri);
            mConfAPI.sipDialout(mConferenceId, "false", sipUri, "ATTENDEE", sipName, new Callback<ConferenceControlResponse>() {
                @Override
                public void success(ConferenceControlResponse conferenceControlResponse, Response response) {
                    mLog.debug("InVideoMeetingActivity::sipCall success!");
                    mDataManager.saveSipDetails(sipName, sipUri);

                    new AlertDialog.Builder(InVideoMeetingActivity.this)
                            .setTitle(String.format(getString(R.string.sip_join_conf_title), sipName))
                            .setMessage(String.format(getString(R.string.sip_join_conf_msg), sipName, sipUri))
                            .setPositiveButton(R.string.btn_return_to_conf, null)
                            .show();
                }

                @Override
                public void failure(RetrofitError error) {
                    mLog.debug("InVideoMeetingActivity::sipCall error " + error);
                    final DialogFragment sipErrorDialogFragment = new SipJoinErrorDialog();
                    showFragmentDialog(sipErrorDialogFragment, "sipJoinErrorDialog");
                }
            });
        }
    }

    @Override
    public void sipRetry() {
        final DialogFragment sipDialogFragment = SipJoinDialog.newJoinInstance(sipName, sipUri, mDataManager.getAllSipNameHints(), mDataManager.getAllSipUriHints(), mDataManager.getSipHistory(SipJoinDialog.MAX_HISTORY));
        showFragmentDialog(sipDialogFragment, "sipJoinDialog");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        mLog.debug("InVideoMeetingActivity::onRequestPermissionsResult requestCode=" + requestCode);
        switch (requestCode) {
            case PERMISSIONS_REQUEST: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickImageForScreenshare();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && data != null && resultCode == RESULT_OK) {
            Uri selectedImage = data.getData();
            mLog.debug("InVideoMeetingActivity::onActivityResult url=" + selectedImage);
            mVideoManager.sendScreenShareImage(selectedImage);
        }
    }

    /**
     * Result comes back in onActivityResult under RESULT_LOAD_IMAGE.
     */
    private void pickImageForScreenshare() {
        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, RESULT_LOAD_IMAGE);
    }

    /**
     * Static so the full-screen state outlives a recreated instance, which
     * resetViewsBasedOnOrientation reads.
     */
    private static boolean isInFullScreenMode = false;

    /**
     * From portrait it only requests landscape; when the rotated instance runs
     * resetViewsBasedOnOrientation, the set flag calls this again to hide the action bar, controls
     * and roster. Leaving full screen restores sensor rotation and the controls. A
     * NullPointerException, for example from a missing action bar, is logged and ignored.
     */
    private void makeFullScreen(boolean makeMeFullScreen) {
        mLog.info(String.format("%s::makeFullScreen (%b)", LogClass, makeMeFullScreen));
        try {
            if (makeMeFullScreen) {
                isInFullScreenMode = true;
                boolean isLandscape = getResources().getBoolean(R.bool.is_landscape);
                if (!isLandscape) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    getSupportActionBar().hide();
                    mConferenceControlStrip.setVisibility(View.GONE);
                    mHideFullScreen.setVisibility(View.VISIBLE);
                    mVideoManager.setRosterVisibility(rosterFrameLayout, false);
                }
            } else {
                isInFullScreenMode = false;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                getSupportActionBar().show();
                mConferenceControlStrip.setVisibility(View.VISIBLE);
                mHideFullScreen.setVisibility(View.GONE);
            }

        } catch (NullPointerException e) {
            mLog.warn(String.format("%s::makeFullScreen npe", LogClass));
        }
    }
}
