/*
 * Runs the in-meeting screen for a video conference: it attaches the shared VideoConferenceManager
 * view, starts or rejoins the call, and shows mute controls, the roster, presentation (screen
 * share) images, a call timer and the leave flows. onCreate reads the Meeting and bundle extras.
 * If the manager already has a live conference it re-attaches and resumes polling; otherwise it
 * shows a waiting fragment, fetches the join URL, and startVideoMeeting starts the video and
 * ConferencePollingService. Conference updates arrive three ways: local broadcasts (registered
 * only between onResume and onPause), manager events through mCallBacks, and the polling service's
 * meUserUpdated hook. Screen-share state, the notification flag and the conference state are saved
 * across recreation, and the full-screen flag is static. Every exit path ends in returnToMainApp.
 */
package com.bt.voiceapps.dolby.activity;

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
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bt.voiceapps.dolby.DolbyApplication;
import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.analytics.AnalyticEvent;
import com.bt.voiceapps.dolby.analytics.Analytics;
import com.bt.voiceapps.dolby.btconferencing.MeetingHelper;
import com.bt.voiceapps.dolby.btconferencing.api.BTConferencingAPI;
import com.bt.voiceapps.dolby.btconferencing.api.ConferenceControlResponse;
import com.bt.voiceapps.dolby.btconferencing.api.VideoJoinResponse;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Favorite;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Meeting;
import com.bt.voiceapps.dolby.btconferencing.api.domain.User;
import com.bt.voiceapps.dolby.database.DataManager;
import com.bt.voiceapps.dolby.dialog.BillingCodeDialog;
import com.bt.voiceapps.dolby.dialog.ButtonStackDialog;
import com.bt.voiceapps.dolby.dialog.SipJoinDialog;
import com.bt.voiceapps.dolby.dialog.SipJoinErrorDialog;
import com.bt.voiceapps.dolby.dialog.WaitingRoomDisabledDialog;
import com.bt.voiceapps.dolby.fragment.ActivityCallback;
import com.bt.voiceapps.dolby.fragment.ConferenceConnectingFragment;
import com.bt.voiceapps.dolby.fragment.DialOutMainFragment;
import com.bt.voiceapps.dolby.fragment.FragmentId;
import com.bt.voiceapps.dolby.fragment.RosterFragment;
import com.bt.voiceapps.dolby.omniture.OmnitureBaseTags;
import com.bt.voiceapps.dolby.omniture.OmnitureTag;
import com.bt.voiceapps.dolby.omniture.OmnitureTracker;
import com.bt.voiceapps.dolby.service.ConferencePollingService;
import com.bt.voiceapps.dolby.util.CallBack;
import com.bt.voiceapps.dolby.util.HtmlUtil;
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
 * Also receives callbacks from hosted fragments (ActivityCallback) and from the button-stack, SIP
 * join, SIP error and waiting-room dialogs it opens.
 */
public class InVideoControlActivity extends AppCompatActivity implements ActivityCallback, ButtonStackDialog.ButtonStackListener,
        SipJoinDialog.SipJoinNotification, SipJoinErrorDialog.SipJoinErrorNotification, WaitingRoomDisabledDialog.LeaveConferenceCallback
{

    /**
     * Uses the runtime class's simple name, so every log line is prefixed with the concrete
     * activity's name.
     */
    private final String LogClass = this.getClass().getSimpleName();

    private Logger mLog = LogUtil.getLogger();
    private DolbyApplication mApp;
    private Activity mActivity;
    private BTConferencingAPI mConfAPI;
    /**
     * A process-wide singleton obtained in onCreate that outlives this activity; it keeps the
     * meeting, timer start, roster visibility, own user id and presentation images between
     * instances.
     */
    private VideoConferenceManager mVideoManager;
    /**
     * An anonymous subclass built in onCreate; it polls only after startPolling is given the
     * conference id and stops in onDestroy.
     */
    private ConferencePollingService mConfPolling;
    private ImageButton toggleRosterVisibility;
    private ConferenceToggleButton toggleSelfMute;
    private ConferenceToggleButton toggleMuteAll;

    private View mScreenShareBar;
    private ImageButton leaveVideoConference;

    private FrameLayout mVideoView;

    private ViewGroup presentationView;
    private ImageView presentationImage;

    private FrameLayout rosterFrameLayout;

    private DataManager mDataManager ;

    /**
     * Default display name, used only as the fallback when the name preference is missing.
     */
    private String mJoinName = "Unknown";
    /**
     * All three codes come from the MEETING_BUNDLE extra and stay null when that bundle is absent;
     * mChairCode is read only for a chairperson.
     */
    private String mConferenceId;
    private String mChairCode;
    private String mParticipantCode;
    /**
     * These four flags are copied from the Meeting in onCreate and feed the roster fragment, the
     * billing menu item and the locked-meeting handling.
     */
    private boolean mBillBackEnabled;
    private boolean mRecordingEnabled;
    protected boolean mGuestOverride;
    private boolean mWaitingRoomEnabled;

    /**
     * Holds only the host part of the returned base URL; it is passed both to configureConference
     * and to the roster fragment.
     */
    private String mJoinUrl; // the VideoController Url

    /**
     * Decides the menu resource, the leave dialog variant, whether mute controls are visible, and
     * whether leaving ends the whole conference.
     */
    private boolean mIsChair = false;

    private TextView mTimerTextView;
    /**
     * One Timer serves the whole activity. startTimer schedules the tick task on it and stopTimer
     * cancels it when the activity is destroyed.
     */
    private Timer mTimer = new Timer();
    /**
     * Epoch milliseconds treated as the call start; CallTimerTask subtracts it from the current
     * time, and onSaveInstanceState hands it back to the manager so a recreated activity keeps the
     * same elapsed time.
     */
    private long mStartTime;
    private View mConferenceControlStrip;
    /**
     * Chair PIN used to join the video call; it falls back to mChairCode when the meeting has
     * none.
     */
    private String mVideoChairPin;

    /**
     * Presentation lifecycle: INIT before any presentation, STARTED when one begins, SHOWING while
     * on screen, HIDDEN or LEFT after the user closes it, STOPPED once it ends. It is saved in the
     * instance bundle.
     */
    private ScreenshareState mScreenshareState = ScreenshareState.INIT;
    /**
     * Set when the user closes the status bar or toggles the presentation; updatePresentingState
     * clears it only when a new presentation starts from INIT or STOPPED.
     */
    private boolean mNotificationDismissed = false;

    private View mHideFullScreen;

    /**
     * Instance-state bundle keys for the three values restored at the top of onCreate.
     */
    private static final String SCREENSHARE_STATE = "SCREENSHARE_STATE";
    private static final String NOTIFICATION_STATE = "NOTIFICATION_STATE";
    private static final String CONFERENCE_STATE = "CONFERENCE_STATE";

    /**
     * Static so it survives the activity being rebuilt after makeFullScreen requests landscape;
     * resetViewsBasedOnOrientation reads it to re-apply full screen in the new instance.
     */
    private static boolean isInFullScreenMode = false;


    /**
     * Registered on the manager in onCreate and unregistered in onDestroy, so events reach only
     * the live activity.
     */
    CallBack<VideoConferenceManager.CONFERENCE_EVENT> mCallBacks = new CallBack<VideoConferenceManager.CONFERENCE_EVENT>()
    {
        @Override
        public void onResult(VideoConferenceManager.CONFERENCE_EVENT event, String... params)
        {
            mLog.debug(LogClass + "::ConferenceEvent " + event.name());

            switch (event)
            {
                case onSetup:
                    break;
                case onVideoLoaded:
                    break;
                case onJoin:
                    setTitle(getMeetingTitle());
                    break;
                case onPresentation:
                    // params[0] is the presenting flag as a string and params[1] the presenter;
                    // for ("true", "name") it passes true and "name", and for an empty params
                    // array false and "".
                    String nextPresenter = params.length > 1 ? params[1]: "";
                    boolean isPresenting = params.length > 0 ? Boolean.parseBoolean(params[0]) : false;
                    updatePresentingState( isPresenting, nextPresenter );
                    break;
                case onPresentationReload:
                    updatePresentationImage();
                    break;
                // The manager is destroyed before leaving so a later screen does not find a stale
                // conference in the singleton.
                case onDisconnect:
                    mVideoManager.destroy();
                    returnToMainApp();
                    break;
                // The onError event is ignored here; only the onError(Throwable) path below shows
                // a dialog.
                case onError:
                    break;
                default:
                    mLog.info(LogClass + "::ConferenceEvent not handled " + event.name());
                    break;
            }
        }

        @Override
        public void onError(Throwable error)
        {
            // Shows the blocking error dialog whose only button ends the conference bridge.
            handleError(ERROR_VIDEO);
        }
    };

    /**
     * Each suffix is appended by handleError to the failed-video dialog title, so the title tells
     * which step failed.
     */
    private static final String ERROR_VIDEO = " [0713]";
    private static final String ERROR_AUDIO = " [0701]";
    private static final String ERROR_GET_URL = " [1018]";

    /**
     * Dialog ids passed to ButtonStackDialog and matched back in dialogOptionSelected; the button
     * positions there must follow the order of the option arrays used in
     * showLeaveConferenceDialog.
     */
    private static final int DIALOG_CHAIR_LEAVE_CONFERENCE = 100;
    private static final int DIALOG_PART_LEAVE_CONFERENCE = 101;
    private static final int DIALOG_GENERAL_ERROR = 103;
    private static final int DIALOG_NO_NETWORK_ERROR = 104;
    private static final int DIALOG_CHAIR_LEAVE_CONFERENCE_REDUCED = 110;
    /**
     * Intent extra key of the bundle that carries the chair flag, PINs and conference id.
     */
    public static final String MEETING_BUNDLE = "meeting_bundle";

    /**
     * Last state string from a CONFERENCE_STATE_FILTER broadcast; updateStatusBar shows the
     * presentation bar only while it equals "CONNECTED".
     */
    private String mConferenceState;
    /**
     * Cached lock and recording flags; onPrepareOptionsMenu and the menu handlers re-read them
     * from mDataManager before use.
     */
    private boolean isLocked =false;
    private boolean isRecording =false;
    private View mAddFavouriteLayout;
    /**
     * PERMISSIONS_REQUEST is matched in onRequestPermissionsResult and RESULT_LOAD_IMAGE in
     * onActivityResult.
     */
    private static final int PERMISSIONS_REQUEST = 100;
    private static final int RESULT_LOAD_IMAGE = 101;
    /**
     * Kept from the last onPrepareOptionsMenu so a lock-state broadcast can redraw the menu
     * without waiting for the system.
     */
    private Menu mOptionsMenu;
    /**
     * Last SIP target sent by sipCall, kept so sipRetry can pre-fill the join dialog after a
     * failure.
     */
    private String sipName;
    private String sipUri;
    /**
     * Shared animations for showing (slideDown) and hiding (slideUp) the add-favourite banner.
     */
    private Animation slideDown;
    private Animation slideUp;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.control_meeting);
        setTitle(R.string.meeting_inprogress_chair_title);
        // Keeps the screen on, ignores cheek presses, and lets the call show over and dismiss the
        // lock screen.
        this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        mLog.debug(String.format("%s::onCreate", LogClass));

        // State is restored first because initialiseConferenceState and
        // resetViewsBasedOnOrientation, called at the end of onCreate, read mScreenshareState.
        if (savedInstanceState != null)
        {
            mScreenshareState = (ScreenshareState) savedInstanceState.getSerializable(SCREENSHARE_STATE);
            mNotificationDismissed = savedInstanceState.getBoolean(NOTIFICATION_STATE);
            mConferenceState = savedInstanceState.getString(CONFERENCE_STATE);
        }

        mActivity = this;
        mApp = (DolbyApplication) getApplication();
        mConfAPI = mApp.getBTConferencingAPI();
        mDataManager = mApp.getDataManager();

        mVideoManager = VideoConferenceManager.getInstance(getBaseContext());
        // The listener is set before any call that can start the conference, so no event is
        // missed.
        mVideoManager.setEventListener(mCallBacks);

        // Taken from the manager so a rebuilt activity shows the same elapsed time; startTimer
        // overwrites it.
        mStartTime = mVideoManager.getTimer();

        // meUserUpdated fires when polling identifies this device's own user; the id is stored on
        // the manager, and mute calls and the eject in participantLeave read it from there.
        mConfPolling = new ConferencePollingService(this, User.LineType.VIDEO_CONTROL)
        {
            @Override
            protected void meUserUpdated(User user)
            {
                mVideoManager.setMeUserId(user.getUserId());
                enableControls();   // Now we can control our muting
            }
        };

        // May be null; then the chair flag stays false and the conference id and PINs stay null.
        Bundle extras = getIntent().getBundleExtra(MEETING_BUNDLE);

        mConferenceControlStrip = findViewById(R.id.conference_controls);
        mHideFullScreen = findViewById(R.id.backToStandardView);

        mVideoView = (FrameLayout) findViewById(R.id.video_view);

        // Hack to force showing the overflow menu on devices with a hardware menu key.
        try
        {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Any reflection failure is swallowed, which leaves the device's default menu
            // behaviour.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null)
            {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }
        catch (Exception ex)
        {
        }

        // Precedence: a Meeting in the intent wins and is stored on the manager; otherwise the
        // manager's meeting (as on recreation) is used; otherwise an empty Meeting.
        Meeting meeting = getIntent().getParcelableExtra(Meeting.EXTRA_MEETING);
        if (meeting == null)
        {
            meeting = mVideoManager.getMeeting();
            if (meeting == null)
                meeting = new Meeting();
        }
        else
            mVideoManager.setMeeting(meeting);

        if ( extras != null )
        {
            // For a participant mChairCode stays null, which later makes the roster fragment
            // receive the participant code in its place.
            mIsChair = extras.getBoolean(MeetingHelper.EXTRA_CHAIRPERSON, false);
            if ( mIsChair )
                mChairCode = extras.getString(MeetingHelper.EXTRA_CONFERENCE_PIN, "");
            mParticipantCode = extras.getString(MeetingHelper.EXTRA_PARTICIPANT_PIN, "");
            mConferenceId = extras.getString(MeetingHelper.EXTRA_CONFERENCE_ID, "");
        }

        mBillBackEnabled = meeting.getCustomerReferenceEnabled();
        mRecordingEnabled = meeting.getRecordingEnabled();
        mGuestOverride = meeting.isGuestMuteOverrideEnabled();
        mWaitingRoomEnabled = meeting.isWaitingRoomEnabled();

        mVideoChairPin = meeting.getVideoChairPin();
        if ( mVideoChairPin == null || mVideoChairPin.length() < 1 )
            mVideoChairPin = mChairCode;

        // The display name comes from preferences, falling back to "Unknown".
        mJoinName = Preferences.getStringPreference(mActivity, Preferences.PREF_NAME, mJoinName);

        // do we need to connect to the video conference
        if ( mVideoManager.videoConferenceActive() )
        {
            // The manager already holds a running conference, so only the view, the timer and
            // polling are reconnected; the else branch starts from scratch, and getVideoUrls leads
            // on to startVideoMeeting.
            attachVideoView();
            startTimer(mVideoManager.getTimer());
            mConfPolling.startPolling(mConferenceId);
        }
        else
        {
            // Shows the connecting fragment, which also hides the action bar and the control strip
            // until CONNECTED arrives.
            onNextFragmentSelected(FragmentId.FRAGMENT_WAITING_FOR_CONF, getIntent().getExtras());
            getVideoUrls();
        }

        presentationView = (ViewGroup)findViewById(R.id.presentaion_view);
        presentationImage = (ImageView)findViewById(R.id.presentation);
        rosterFrameLayout = (FrameLayout) findViewById(R.id.roster_view_container);

        // Roster visibility is kept on the manager so it survives recreation.
        if (mVideoManager.getRosterVisibility())
            rosterFrameLayout.setVisibility(View.VISIBLE);
        else
            rosterFrameLayout.setVisibility(View.GONE);


        mScreenShareBar = findViewById(R.id.screenshareStatusBar);
        // Tapping the status bar opens the presentation.
        findViewById(R.id.screenShareActive).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showScreenShare(true);
            }
        });

        findViewById(R.id.closeScreenShareBar).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Marking the bar dismissed keeps updateStatusBar from showing it again for the
                // current presentation.
                mNotificationDismissed = true;
                updateStatusBar(false);
            }
        });
        ((TextView) findViewById(R.id.screenShareActive)).setText(HtmlUtil.fromHtml(getString(R.string.pexip_screenshare_started)));
        toggleRosterVisibility = (ImageButton) findViewById(R.id.show_roster_button);
        toggleRosterVisibility.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In landscape the button toggles the roster; in portrait it toggles the
                // presentation, and only when one exists (SHOWING or HIDDEN). In any other
                // portrait state the click does nothing.
                if (getResources().getBoolean(R.bool.is_landscape)) {
                    mVideoManager.toggleRosterVisibility(rosterFrameLayout);

                } else if (ScreenshareState.SHOWING.equals(mScreenshareState) || ScreenshareState.HIDDEN.equals(mScreenshareState))
                {
                    mNotificationDismissed = true;
                    showScreenShare(!isScreenShareShowing());
                }
            }
        });

            toggleSelfMute = (ConferenceToggleButton) findViewById(R.id.mute_me_button);
            // The listener captures mConferenceId as read from the extras above.
            toggleSelfMute.setOnClickListener(new ConferenceControlClickListener(mConferenceId, toggleSelfMute, true)
            {
                @Override
                public void executeAPICall(String conferenceId, Callback<ConferenceControlResponse> callback)
                {
                    mLog.debug("InVideoMeetingActivity::muteMicrophone " + !toggleSelfMute.isChecked());
                    // Sends the inverse of the current checked state: a checked button means
                    // muted, so clicking it asks to unmute. The user id comes from meUserUpdated,
                    // which is why the button stays disabled until then.
                    mConfAPI.muteMicrophone(conferenceId, mVideoManager.getMeUserId(), !toggleSelfMute.isChecked(), callback);
                }
            });

            toggleMuteAll= (ConferenceToggleButton) findViewById(R.id.mute_all_button);
            toggleMuteAll.setOnClickListener(new ConferenceControlClickListener(mConferenceId, toggleMuteAll, true)
            {
                @Override
                public void executeAPICall(String conferenceId, Callback<ConferenceControlResponse> callback)
                {
                    // Checked means everyone is currently muted, so the request is the opposite,
                    // and the analytics event names the action being taken (unmute when checked).
                    boolean mute = toggleMuteAll.isChecked();
                    if(mute) {
                        Analytics.from(InVideoControlActivity.this).sendEvent(AnalyticEvent.InCallUnMuteAll);
                    } else {
                        Analytics.from(InVideoControlActivity.this).sendEvent(AnalyticEvent.InCallMuteAll);

                    }
                    mConfAPI.setMuteAll(conferenceId, !mute, callback);
                  }
            });

            // Same leave dialog as the back key.
            leaveVideoConference = (ImageButton) findViewById(R.id.end_video_call_button);
            leaveVideoConference.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLeaveConferenceDialog();
                    }

            });
        ImageButton hideSelfview = (ImageButton) findViewById(R.id.mute_selfview_button);
        // The self-view button is always hidden on this screen.
        hideSelfview.setVisibility(View.GONE);

        // INVISIBLE rather than GONE keeps the strip's layout the same for participants.
        if (!mIsChair)
        {
            toggleMuteAll.setVisibility(View.INVISIBLE);
            toggleSelfMute.setVisibility(View.INVISIBLE);
        }

        // Mute controls start disabled until the join completes; enableControls turns them on once
        // polling reports the user.
        if(!mVideoManager.hasJoinCompleted())
        {
            toggleSelfMute.setEnabled(false);
            toggleMuteAll.setEnabled(false);
        }

        mAddFavouriteLayout = (RelativeLayout) findViewById(R.id.addFavoriteLayout);
        final View btnDontAskAgainFavorite = findViewById(R.id.btnDontAskAgainFavorite);
        final View btnSaveFavorite = findViewById(R.id.btnSaveFavorite);
        final EditText favoriteNameEditText = (EditText) findViewById(R.id.addFavoriteEditText);
        // Pre-fills the favourite name with the chair's name when one is stored.
        User chairUser = mDataManager.getChairUser();
        if(chairUser!=null){
            String name = chairUser.getName();
            if(name != null && name.length()>0){
                favoriteNameEditText.setText(name);
            }
        }
        slideUp = AnimationUtils.loadAnimation(mActivity, R.anim.slide_up_to_top);
        slideDown = AnimationUtils.loadAnimation(mActivity, R.anim.slide_down_from_top);

        btnDontAskAgainFavorite.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Hides the banner with the slide-up animation and closes the keyboard.
                mAddFavouriteLayout.startAnimation(slideUp);
                mAddFavouriteLayout.setVisibility(View.GONE);
                hideKeypad();
            }
        });
        btnSaveFavorite.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The favourite is keyed by the participant code with whatever name is typed; the
                // save button is disabled for empty text.
                mDataManager.saveFavorite(new Favorite(favoriteNameEditText.getText().toString(), mParticipantCode));
                mAddFavouriteLayout.startAnimation(slideUp);
                mAddFavouriteLayout.setVisibility(View.GONE);
                hideKeypad();
            }
        });
        favoriteNameEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Any non-empty text, whitespace included, enables saving.
                if (!s.toString().equals(""))
                {
                    btnSaveFavorite.setEnabled(true);
                }
                else
                    btnSaveFavorite.setEnabled(false);
            }
        });

        // Runs last because both calls use views and toggles looked up above;
        // updateConferenceProperty reads the toggles' enabled state, and the roster logic needs
        // rosterFrameLayout.
        initialiseConferenceState();
        resetViewsBasedOnOrientation();
    }

    /**
     * Asks the input method to hide the keyboard twice with different flags, using the banner's
     * window token.
     */
    private void hideKeypad()
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mAddFavouriteLayout.getApplicationWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        imm.hideSoftInputFromWindow(mAddFavouriteLayout.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * A chair gets the generic in-progress title. A participant gets the chair's name in the
     * title, or the name-unavailable title when the name equals "restricted" in any case. A
     * missing chair user throws inside the try, and the generic title is kept.
     */
    private String getMeetingTitle()
    {
        String title = getString(R.string.meeting_inprogress_chair_title);
        if(!mIsChair)
        {
            try
            {
                User chairUser = mDataManager.getChairUser();
                String name = chairUser.getName();

                if ( name != null && name.length() > 0 )
                    if (name.toLowerCase().equals("restricted"))
                        title = getString(R.string.meeting_inprogress_name_unavailable);
                    else
                        title = String.format(getString(R.string.meeting_inprogress_participant_title), name);
            }
            catch ( Exception e )
            {}
        }

        return title;
    }

    /**
     * Applies the stored mute properties and restores the presentation view to match the restored
     * screen-share state.
     */
    private void initialiseConferenceState()
    {
        updateConferenceProperty("PROPERTY_ME_MUTED", mDataManager.getProperty("PROPERTY_ME_MUTED"));
        updateConferenceProperty("PROPERTY_MUTE_ALL_STATE", mDataManager.getProperty("PROPERTY_MUTE_ALL_STATE"));
        showScreenShare(ScreenshareState.SHOWING.equals(mScreenshareState));
    }

    /**
     * Full screen takes priority. In landscape the roster is hidden only while the presentation is
     * SHOWING; in portrait the roster is always shown.
     */
    private void resetViewsBasedOnOrientation()
    {
        boolean isLandscape = getResources().getBoolean(R.bool.is_landscape);
        if (isInFullScreenMode) {
            mLog.debug(String.format("%s::resetViewsBasedOnOrientation FULL_SCREEN", LogClass));
            makeFullScreen(isInFullScreenMode);
        } else if (isLandscape)
        {
            mLog.debug(String.format("%s::resetViewsBasedOnOrientation LANDSCAPE", LogClass));
            mVideoManager.setRosterVisibility(rosterFrameLayout, !ScreenshareState.SHOWING.equals(mScreenshareState));
        }
        else
        {
            mLog.debug(String.format("%s::resetViewsBasedOnOrientation PORTRAIT", LogClass));
            mVideoManager.setRosterVisibility(rosterFrameLayout, true);
        }
    }

    /**
     * Mute values are ignored while their toggle is disabled, so nothing is applied before the
     * join completes. Recording counts as on only for "ACTIVE". A lock change redraws the menu
     * when one exists. Unknown names and null values are ignored.
     */
    private void updateConferenceProperty(String name, String value)
    {
        if ("PROPERTY_ME_MUTED".equals(name) && toggleSelfMute.isEnabled() && value != null)
                toggleSelfMute.setChecked(Boolean.parseBoolean(value));

        else if ("PROPERTY_MUTE_ALL_STATE".equals(name) && toggleMuteAll.isEnabled() && value != null)
                toggleMuteAll.setChecked(Boolean.parseBoolean(value));
        else if ("PROPERTY_RECORDING_STATE".equals(name) && value!=null)
        {
            isRecording = value != null && "ACTIVE".equals(value);

        }
        else if ("PROPERTY_LOCK_STATE".equals(name) && value!=null)
        {
            isLocked = Boolean.parseBoolean(value);
            if(mOptionsMenu != null)
                onPrepareOptionsMenu(mOptionsMenu);
        }

    }

    /**
     * Handles two local broadcasts: property changes go to updateConferenceProperty, and state
     * changes update mConferenceState.
     */
    private BroadcastReceiver mConferenceReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if ("com.bt.voiceapps.dolby.database.data.LOCAL_BROADCAST_FILTER".equals(intent.getAction()))
                updateConferenceProperty(intent.getStringExtra("com.bt.voiceapps.dolby.database.data.EXTRA_PROPERTY_NAME"), intent.getStringExtra("com.bt.voiceapps.dolby.database.data.EXTRA_PROPERTY_VALUE"));
            else if ("com.bt.voiceapps.dolby.service.CONFERENCE_STATE_FILTER".equals(intent.getAction()))
            {
                mConferenceState = intent.getStringExtra("EXTRA_NEW_STATE");
                mLog.info(String.format("%s::conferenceStateChanged %s", LogClass, mConferenceState));
                // CONNECTED starts the timer from the polling service's start time and swaps the
                // waiting fragment for the roster; LOCKED goes to meetingLockedOnJoin.
                if ("CONNECTED".equals(mConferenceState)) {
                    startTimer(mConfPolling.getConferenceStartTimeMs());
                    onNextFragmentSelected(FragmentId.FRAGMENT_PARTICIPANT_LIST, null);
                } else if ("LOCKED".equals(mConferenceState)) {
                    meetingLockedOnJoin();

                }
            }
        }
    };

    @Override
    public void onResume()
    {
        super.onResume();
        mLog.info(String.format("%s::onResume", LogClass));

        // Registered only while resumed, so property and state broadcasts sent while paused are
        // not delivered to this activity.
        IntentFilter filter = new IntentFilter("com.bt.voiceapps.dolby.database.data.LOCAL_BROADCAST_FILTER");
        filter.addAction("com.bt.voiceapps.dolby.service.CONFERENCE_STATE_FILTER");
        LocalBroadcastManager.getInstance(this).registerReceiver(mConferenceReceiver, filter);
    }

    @Override
    public void onPause()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mConferenceReceiver);
        mLog.info(String.format("%s::onPause", LogClass));
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Besides the bundle values, the start time is pushed to the manager, which is where
        // onCreate reads it back.
        outState.putSerializable(SCREENSHARE_STATE, mScreenshareState);
        outState.putBoolean(NOTIFICATION_STATE, mNotificationDismissed);
        outState.putString(CONFERENCE_STATE, mConferenceState);
        mVideoManager.setTimerValue(mStartTime);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        mLog.info(String.format("%s::onDestroy", LogClass));
        // Removing the video view detaches the manager's long-lived view, so the next instance can
        // add it to its own container. Clearing the listener and stopping polling and the timer
        // keep callbacks away from this destroyed instance.
        mVideoView.removeAllViews();
        mVideoManager.setEventListener(null);
        mConfPolling.stopPolling();
        stopTimer();
    }

    private void getVideoUrls()
    {
        // Failure, or a success without a usable base URL, shows the error dialog with
        // ERROR_GET_URL.
        mConfAPI.getVideoJoinUrls(mConferenceId, new Callback<VideoJoinResponse>() {

            @Override
            public void failure(RetrofitError retrofitError) {
                mLog.debug(LogClass + "::getVideoJoinUrls failed");
                handleError(ERROR_GET_URL);
            }

            @Override
            public void success(VideoJoinResponse videoJoinUrl, retrofit.client.Response response) {
                mLog.debug(LogClass + "::getVideoJoinUrls success " + videoJoinUrl);
                try {
                    // Any null link in the response chain throws and ends in the same
                    // ERROR_GET_URL dialog.
                    mJoinUrl = stripProtocol(videoJoinUrl.getVideoJoinResult().getVideo().getBaseUrl());

                    mLog.debug(LogClass + "::VideoUrl is: " + mJoinUrl);

                    startVideoMeeting();
                } catch (Exception e) {
                    mLog.warn(LogClass + "::getVideoJoinUrls error extracting mJoinUrl " + e.getMessage());
                    handleError(ERROR_GET_URL);
                }
            }

            private String stripProtocol(String url) {
                String strippedUrl = "";

                if ( url != null ) {
                    Uri parsedUri = Uri.parse(url);
                    strippedUrl = parsedUri.getHost();
                }

                return strippedUrl;
            }
        });
    }

    /**
     * Clears the container first because the same manager view may already be attached from a
     * previous attach.
     */
    private void attachVideoView()
    {
        // Get the view that can be attached to the Activity
        mVideoView.removeAllViews();
        mVideoView.addView(mVideoManager.getVideoView());
    }

    /**
     * Order matters: the view is attached before the conference is configured and started, and
     * polling begins last with the conference id.
     */
    private void startVideoMeeting()
    {
        attachVideoView();

        mVideoManager.configureConference(mConfAPI, mConferenceId, mVideoChairPin, mParticipantCode, mJoinName, mJoinUrl, null, true);
        mVideoManager.startVideoConference();
        mConfPolling.startPolling(mConferenceId);
    }

    /**
     * Invalidating the menu makes onPrepareOptionsMenu run again, so chair items gated on
     * hasJoinCompleted are re-evaluated.
     */
    private void enableControls()
    {
        invalidateOptionsMenu();
        toggleSelfMute.setEnabled(true);
        toggleMuteAll.setEnabled(true);
    }

    /**
     * Swaps the content of roster_view_container. The waiting fragment hides the bars. The
     * participant list shows the roster, the favourite prompt and any running presentation.
     * FRAGMENT_MAIN leaves the call.
     */
    @Override
    public void onNextFragmentSelected(FragmentId fragmentId, Bundle fragmentParams)
    {
        mLog.debug(String.format("%s::onNextFragmentSelected %s", LogClass, fragmentId.name()));
        switch (fragmentId)
        {
            case FRAGMENT_WAITING_FOR_CONF:
                getSupportActionBar().hide();
                mConferenceControlStrip.setVisibility(View.GONE);
                Fragment fragment = ConferenceConnectingFragment.newInstance(mIsChair, false, false);
                // State loss is allowed because this can run from asynchronous callbacks after the
                // activity has saved its state.
                getFragmentManager().beginTransaction().replace(R.id.roster_view_container, fragment, FragmentId.FRAGMENT_WAITING_FOR_CONF.name()).commitAllowingStateLoss();
                break;
            case FRAGMENT_PARTICIPANT_LIST:
                getSupportActionBar().show();
                mConferenceControlStrip.setVisibility(View.VISIBLE);
                FragmentManager fragmentManager = getFragmentManager();
                // An existing roster found by tag is reused, so repeated CONNECTED broadcasts do
                // not stack new fragments.
                fragment = fragmentManager.findFragmentByTag(FragmentId.FRAGMENT_PARTICIPANT_LIST.name());
                mLog.debug(String.format("%s::onNextFragmentSelected %b", LogClass, fragment != null));

                if (fragment == null)
                {
                    // The second argument is the chair code for a chair and the participant code
                    // otherwise.
                    RosterFragment rosterFragment = RosterFragment.newInstance(
                            mConferenceId,
                            mChairCode == null ? mParticipantCode : mChairCode,
                            mVideoManager.getMeUserId(),
                            mParticipantCode,
                            mIsChair,
                            mBillBackEnabled,
                            mRecordingEnabled,
                            mJoinUrl,
                            mGuestOverride,
                            true,
                            RosterFragment.ROSTER_TYPE.SPLIT);

                    fragmentManager.beginTransaction().replace(R.id.roster_view_container, rosterFragment, FragmentId.FRAGMENT_PARTICIPANT_LIST.name()).commitAllowingStateLoss();
                }
                boolean isFavorite = false;
                if (mParticipantCode != null)
                    isFavorite = mDataManager.hasFavoriteForPasscode(mParticipantCode);

                // A participant whose passcode is not yet a favourite sees the save banner slide
                // down 3000 ms after the roster appears.
                if (!mIsChair && !isFavorite)
                {
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mAddFavouriteLayout.setVisibility(View.VISIBLE);
                            mAddFavouriteLayout.startAnimation(slideDown);
                        }
                    }, 3000);
                }
                // A presentation already running in the manager, as after recreation, is
                // re-applied to the new views.
                if (mVideoManager.isPresentationRunning())
                {
                    updatePresentingState(true, mVideoManager.getLastPresenter() );
                    updatePresentationImage();
                }
                break;
            case FRAGMENT_MAIN:
                // A chair ends the whole bridge; a participant only removes themselves.
                if (mIsChair)
                    terminateConferenceBridge(mConferenceId);
                else
                    participantLeave();
                break;
            default:
                // use default setup for fragment
                getSupportActionBar().show();
                break;
        }
    }

    /**
     * The dialog cannot be cancelled, and its single OK button terminates the conference bridge
     * and returns to the main screen.
     */
    private void handleError(String errorCode)
    {
        // Create our builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // set the basics of our dialog
        builder.setTitle(mActivity.getString(R.string.error_video_failed_title) + errorCode)
                .setMessage(mActivity.getString(R.string.error_video_failed_message))
                .setCancelable(false)
                .setPositiveButton(mActivity.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        terminateConferenceBridge(mConferenceId);
                    }
                });

        // Create the main alert dialog from the builder
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * A chair gets the reduced dialog when leave options are suppressed by preference or invites
     * are disabled by resource. Otherwise a chair gets the full chair list, and a participant gets
     * the participant list.
     */
    public void showLeaveConferenceDialog()
    {
        final DialogFragment fragment;
        if(mIsChair)
        {
            if (Preferences.getBooleanPreference(this, Preferences.PREF_SUPRESS_LEAVE_OPTIONS, false)
                    || !getResources().getBoolean(R.bool.enable_invite))
            {
                fragment = ButtonStackDialog.newInstance(DIALOG_CHAIR_LEAVE_CONFERENCE_REDUCED, R.string.meeting_leave_title, R.array.meeting_chair_leave_options_reduced, new boolean[]{true, false});
            }
            else
            {
                fragment = ButtonStackDialog.newInstance(DIALOG_CHAIR_LEAVE_CONFERENCE, R.string.meeting_leave_title, R.array.meeting_chair_leave_options, new boolean[]{true, false, false});
            }
        }
        else
        {
            fragment = ButtonStackDialog.newInstance(DIALOG_PART_LEAVE_CONFERENCE, R.string.meeting_leave_title, R.array.meeting_particpant_leave_options, new boolean[]{true, false, false});
        }
        showFragmentDialog(fragment, "leaveConferenceDialog");
    }

    /**
     * Commits with state loss allowed and only logs failures, so showing a dialog never crashes
     * the call screen.
     */
    private void showFragmentDialog(DialogFragment dialog, String fragmentTag)
    {
        try
        {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.add(dialog, fragmentTag);
            fragmentTransaction.commitAllowingStateLoss();
        }
        catch(Throwable error)
        {
            mLog.warn(String.format(LogClass + "::showFragmentDialog failed for %s with error %s", fragmentTag, error.getMessage() ));
        }
    }

    /**
     * Button positions follow the option arrays. For the full chair list 0 ends the bridge, 1
     * leaves alone and 2 dismisses. For a participant 0 leaves and 1 dismisses. For the reduced
     * chair list 0 ends and 1 dismisses.
     */
    @Override
    public void dialogOptionSelected(Dialog dialog, int dialogId, int buttonPosition)
    {
        switch (dialogId)
        {
            case DIALOG_CHAIR_LEAVE_CONFERENCE:
                switch (buttonPosition)
                {
                    case 0:
                        terminateConferenceBridge(mConferenceId);
                        break;
                    case 1:
                        participantLeave();
                        break;
                    case 2:
                        dialog.dismiss();
                        break;
                }
                break;
            case DIALOG_PART_LEAVE_CONFERENCE:
                switch (buttonPosition)
                {
                    case 0:
                        participantLeave();
                        break;
                    case 1:
                        dialog.dismiss();
                        break;
                }
                break;
            case DIALOG_CHAIR_LEAVE_CONFERENCE_REDUCED: {
                switch (buttonPosition)
                {
                    case 0:
                        terminateConferenceBridge(mConferenceId);
                        break;
                    case 1:
                        dialog.dismiss();
                        break;
                }
                break;
            }
            case DIALOG_GENERAL_ERROR:
                switch (buttonPosition)
                {
                    case 0:
                        terminateConferenceBridge(mConferenceId);
                        break;
                }
                break;
            case DIALOG_NO_NETWORK_ERROR:
                switch (buttonPosition)
                {
                    case 0:
                        mActivity.finish();
                        break;
                }
                break;
            default:
                mLog.error("dialogId " + dialogId + " not found");
                break;

        }
    }

    /**
     * Restarts MainActivity on the join-meeting fragment with a cleared task, carrying this
     * activity's extras minus the dial-out keys, then finishes this activity.
     */
    private void returnToMainApp()
    {
        Intent dashboardIntent = new Intent(mActivity, MainActivity.class);
        dashboardIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        Bundle extras = getIntent().getExtras();
        if ( extras == null )
            extras = new Bundle();

        extras.putString("com.bt.voiceapps.dolby.activity.EXTRA_START_FRAGMENT", FragmentId.FRAGMENT_JOIN_MEETING.name());
        extras.putBoolean("com.bt.voiceapps.dolby.activity.EXTRA_RESET_FRAGMENTS_ON_BACK", true);

        extras.remove(DialOutMainFragment.PREFIX);
        extras.remove(DialOutMainFragment.NUMBER_TO_CALL);

        dashboardIntent.putExtras(extras);
        startActivity(dashboardIntent);
        mActivity.finish();
    }

    /**
     * Ends the local video, then sends the terminate request, but destroys the manager and leaves
     * without waiting for the reply; the result is only logged.
     */
    private void terminateConferenceBridge(final String conferenceId)
    {
        mVideoManager.endVideoConference();

        mConfAPI.terminateConference(conferenceId, new Callback<ConferenceControlResponse>()
        {
            @Override
            public void success(ConferenceControlResponse conferenceControlResponse, Response response)
            {
                mLog.debug(String.format("%s::terminateConference(%s)", LogClass, conferenceId));
            }

            @Override
            public void failure(RetrofitError retrofitError)
            {
                if (retrofitError.isNetworkError())
                {
                    mLog.error(String.format("%s::terminateConference(%s)  NETWORK ERROR", LogClass, conferenceId));
                }
                else
                {
                    mLog.error(String.format("%s::terminateConference(%s)  ERROR=[%s]", LogClass, conferenceId, retrofitError.getMessage()));
                }
            }
        });

        mVideoManager.destroy();
        returnToMainApp();
    }

    /**
     * Ends and destroys the local video, asks the API to eject this device's user, ignores the
     * outcome, and returns to the main screen.
     */
    @Override
    public void participantLeave()
    {
        mVideoManager.endVideoConference();
        mVideoManager.destroy();

        mConfAPI.ejectParticipant(mConferenceId, mVideoManager.getMeUserId(), true, new Callback<ConferenceControlResponse>() {

            @Override
            public void failure(RetrofitError error) {}

            @Override
            public void success(ConferenceControlResponse controlResponse, Response response) {}
        });

        returnToMainApp();
    }

    /**
     * A start moves the state to STARTED and resets the dismissed flag only from INIT or STOPPED,
     * so a repeated start while SHOWING or HIDDEN keeps the user's choice. An end sets STOPPED and
     * hides the view. The status bar is then re-evaluated.
     */
    private void updatePresentingState(boolean isPresenting, String presenter)
    {
        boolean isLandscape = getResources().getBoolean(R.bool.is_landscape);

        mLog.debug(String.format("InVideoMeetingActivity::updatePresentingState %s is presenting %s %s %s", presenter, isPresenting, presentationView.isShown(), isLandscape));

        if (isPresenting)
        {
            if (ScreenshareState.INIT.equals(mScreenshareState) || ScreenshareState.STOPPED.equals(mScreenshareState))
            {
                mScreenshareState = ScreenshareState.STARTED;
                mNotificationDismissed = false;
            }
        }
        else
        {
            mScreenshareState = ScreenshareState.STOPPED;
            showScreenShare(false);
        }

        updateStatusBar(isPresenting);
    }

    /**
     * The bar shows only when all four hold: presenting, not dismissed, presentation not already
     * on screen, and conference CONNECTED.
     */
    private void updateStatusBar(boolean isPresenting)
    {
        if (isPresenting &&
                !mNotificationDismissed &&
                !isScreenShareShowing() &&
                "CONNECTED".equals(mConferenceState))
            mScreenShareBar.setVisibility(View.VISIBLE);
        else
            mScreenShareBar.setVisibility(View.GONE);
    }

    private void showScreenShare(boolean showScreenShare)
    {
        showScreenShare(showScreenShare, false);
    }

    /**
     * Hiding leaves INIT and STOPPED untouched, so closing with no presentation does not invent
     * one. Otherwise leaveCall picks LEFT (from the menu) or HIDDEN.
     */
    private void showScreenShare(boolean showScreenShare, boolean leaveCall)
    {
        if (showScreenShare)
        {
            mScreenshareState = ScreenshareState.SHOWING;
            updateStatusBar(false);
            presentationView.setVisibility(View.VISIBLE);
        }
        else
        {
            if (!ScreenshareState.INIT.equals(mScreenshareState) && !ScreenshareState.STOPPED.equals(mScreenshareState))
                mScreenshareState = leaveCall ? ScreenshareState.LEFT : ScreenshareState.HIDDEN;

            presentationView.setVisibility(View.GONE);
        }
    }

    private boolean isScreenShareShowing()
    {
        // isShown also requires every ancestor to be visible, so a hidden parent makes this false.
        return presentationView.isShown();
    }

    private void updatePresentationImage()
    {
        // A null drawable leaves any previous image in place.
        Drawable drawable = mVideoManager.getLastPresentationImage();
        mLog.debug("InVideoMeetingActivity::updatePresentationImage " + drawable);
        if ( drawable != null )
        {
            presentationImage.setImageDrawable(drawable );
            presentationImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed()
    {
        // The back key never leaves directly; it opens the same confirmation dialog.
        showLeaveConferenceDialog();
    }

    private void startTimer(long startTimeMillis)
    {
        // A start time of 0 means none is known, so the current time is used. Ticks run at once
        // and then every 500 ms, so the seconds display changes at least once a second.
        mStartTime = startTimeMillis == 0 ? System.currentTimeMillis() : startTimeMillis;
        mTimer.schedule(new CallTimerTask(), 0, 500);
    }

    private void stopTimer()
    {
        // Cancels the single shared Timer and any scheduled tick.
        mTimer.cancel();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Until this inflation sets mTimerTextView, the timer ticks skip updating the text.
        getMenuInflater().inflate(mIsChair ? R.menu.control_conference_menu_chairperson : R.menu.control_conference_menu_participant, menu);
        mTimerTextView = (TextView) menu.findItem(R.id.confTimer).getActionView();
        mTimerTextView.setTextAppearance(this, R.style.InConferenceActionBarTitleText);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * For a chair it refreshes the lock and record items from mDataManager, disables chair actions
     * before the join completes, and shows billing only when bill-back is on. For a participant it
     * shows the locked notice and the add/remove favourite title. For both, the screen-share item
     * is hidden in INIT or STOPPED.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        mOptionsMenu = menu;
        if (mIsChair)
        {
            isLocked = mDataManager.getBooleanProperty("PROPERTY_LOCK_STATE");
            MenuItem lockItem = menu.findItem(R.id.confLockMtg);

            lockItem.setIcon(isLocked ? R.drawable.ic_lock_on_blue : R.drawable.ic_lock_default);
            lockItem.setTitle(isLocked ? R.string.menu_lock_active : R.string.menu_lock);


            String recordingState = mDataManager.getProperty("PROPERTY_RECORDING_STATE");
            isRecording = recordingState != null && "ACTIVE".equals(recordingState);

            MenuItem recordItem = menu.findItem(R.id.confRecord);
            recordItem.setIcon(isRecording ? R.drawable.ic_record_selected : R.drawable.ic_record_default);
            recordItem.setTitle(isRecording ? R.string.menu_record_active : R.string.menu_record);


            MenuItem rollCallItem = menu.findItem(R.id.confRollCall);
            menu.findItem(R.id.videoSipInvite);
            if (!mVideoManager.hasJoinCompleted())
            {
                rollCallItem.setEnabled(false);
                lockItem.setEnabled(false);
                recordItem.setEnabled(false);

            }
            MenuItem billingCodeItem = menu.findItem(R.id.confBillingCode);
            if (billingCodeItem!=null) {
                billingCodeItem.setVisible(mBillBackEnabled);
            }
        }
        else
        {
            MenuItem lockedNotificationItem = menu.findItem(R.id.confMtgIsLocked);
            lockedNotificationItem.setVisible(isLocked);
            boolean isFavorite;
            if (mParticipantCode == null)
                isFavorite = false;
            else
                isFavorite = mDataManager.hasFavoriteForPasscode(mParticipantCode);

            MenuItem addFavorite = menu.findItem(R.id.confAddFavorite);
            if (isFavorite)
            {

                // The title set here is what onOptionsItemSelected compares to choose between add
                // and remove.
                addFavorite.setTitle(R.string.favorite_remove_in_conference).setIcon(getResources().getDrawable(R.drawable.ic_favorite_remove_default));
            } else
            {
                addFavorite.setTitle(R.string.favorite_add_in_conference).setIcon(getResources().getDrawable(R.drawable.ic_favorite_add_default));
            }
        }
        MenuItem screenShareItem = menu.findItem(R.id.confJoinScreenShare);
        if (ScreenshareState.INIT.equals(mScreenshareState) || ScreenshareState.STOPPED.equals(mScreenshareState))
        {
            screenShareItem.setVisible(false);

        }
        else
        {
            screenShareItem.setVisible(true);
            screenShareItem.setTitle(isScreenShareShowing() ? R.string.menu_leave_screen_share : R.string.menu_join_screen_share);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu)
    {
        // Uses reflection to make the action bar overflow show item icons; a missing method is
        // ignored and any other reflection failure is rethrown.
        if (featureId == Window.FEATURE_ACTION_BAR && menu != null)
        {
            if (menu.getClass().getSimpleName().equals("MenuBuilder"))
            {
                try
                {
                    Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                }
                catch (NoSuchMethodException e)
                {
                }
                catch (Exception e)
                {
                    throw new RuntimeException(e);
                }
            }
        }

        return super.onMenuOpened(featureId, menu);
    }

    @Override
    protected boolean onPrepareOptionsPanel(View view, Menu menu)
    {
        // Same icon reflection for the options panel, but here every failure is ignored.
        if (menu != null)
        {
            if (menu.getClass().getSimpleName().equals("MenuBuilder"))
            {
                try
                {
                    Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                }
                catch (Exception e)
                {
                }
            }
        }
        return super.onPrepareOptionsPanel(view, menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Bundle bundle = new Bundle();

        // Every path, handled item or not, reports the selection as consumed.
        switch (item.getItemId())
        {
            case R.id.helpMenuOption:
                Intent helpIntent = new Intent(mActivity, SettingsActivity.class);
                bundle.putSerializable("com.bt.voiceapps.dolby.activity.EXTRA_FRAGMENT_ID", FragmentId.FRAGMENT_VIDEO_HELP);
                helpIntent.putExtras(bundle);
                startActivity(helpIntent);
                return true;
            case R.id.confAddFavorite:
                // An add title opens the save banner. Otherwise the favourite is removed at once
                // and the item flips back to the add title and icon.
                if (item.getTitle().equals(getString(R.string.favorite_add_in_conference)))
                {
                    mAddFavouriteLayout.setVisibility(View.VISIBLE);
                    mAddFavouriteLayout.startAnimation(slideDown);
                }
                else
                {
                    if (mParticipantCode != null)
                    {
                        mDataManager.removeFavoriteByPasscode(mParticipantCode);
                        item.setTitle(R.string.favorite_add_in_conference).setIcon(getResources().getDrawable(R.drawable.ic_favorite_add_default));
                    }
                }
                break;
            case R.id.confJoinScreenShare:
                // Toggles the presentation; leaveCall set to true marks a menu close as LEFT
                // rather than HIDDEN.
                showScreenShare(!isScreenShareShowing(), true);
                break;
            case R.id.confLockMtg: {
                String connectionType = NetworkUtil.isWifiNetworkAvailable(this) ? "Wifi" : "Data";
                OmnitureTracker.track(new OmnitureTag.TagBuilder(OmnitureBaseTags.Tags.OMInCallControlLockMeetingClicked)
                        .withCallType("Voip")
                        .withConnectionType(connectionType)
                        .build(), this);

                // Requests the opposite of the stored lock state; the menu is not changed here but
                // redraws when a PROPERTY_LOCK_STATE update reaches updateConferenceProperty.
                isLocked = mDataManager.getBooleanProperty("PROPERTY_LOCK_STATE");
                mConfAPI.setConferenceLocked(mConferenceId, !isLocked, new Callback<ConferenceControlResponse>() {

                    @Override
                    public void success(ConferenceControlResponse controlResponse, Response response) {
                        mLog.debug(String.format("%s::menu::LockConf succeeded", LogClass));
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        mLog.warn(String.format("%s::menu::LockConf failed", LogClass));
                    }
                });
                return true;
            }
            case R.id.confRecord:
                // Requests the opposite of the stored recording state, and sends the analytics
                // event only when starting.
                String recordingState = mDataManager.getProperty("PROPERTY_RECORDING_STATE");
                isRecording = recordingState != null && "ACTIVE".equals(recordingState);
                if (!isRecording) {
                    Analytics.from(this).sendEvent(AnalyticEvent.InCallRecording);

                }
                mConfAPI.setConferenceRecorded(mConferenceId, !isRecording, new Callback<ConferenceControlResponse>() {

                    @Override
                    public void success(ConferenceControlResponse controlResponse, Response response) {
                        mLog.debug(String.format("%s::menu::Record succeeded", LogClass));
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        mLog.warn(String.format("%s::menu::Record failed", LogClass));
                    }
                });
                return true;
            case R.id.confRollCall:
                mConfAPI.rollcall(mConferenceId, new Callback<ConferenceControlResponse>() {
                    @Override
                    public void failure(RetrofitError error) {
                        mLog.warn(String.format("%s::menu::RollCall failed", LogClass));
                    }

                    @Override
                    public void success(ConferenceControlResponse controlResponse, Response response) {
                        mLog.debug(String.format("%s::menu::RollCall succeeded", LogClass));
                    }
                });

                break;
            case R.id.confBillingCode:
                showBillingCode();
                break;
            case R.id.videoSipInvite:
                // Opens an empty SIP join dialog with stored name and URI hints and recent
                // history.
                showFragmentDialog(SipJoinDialog.newJoinInstance(null, null, mDataManager.getAllSipNameHints(), mDataManager.getAllSipUriHints(), mDataManager.getSipHistory(SipJoinDialog.MAX_HISTORY)), "sipJoinDialog");
                return true;
            case R.id.fullScreen:
            {
                // Enters full screen; in portrait this first requests landscape.
                makeFullScreen(true);
                return true;
            }
        }
        return true;
    }

    @Override
    public void sipCall(String name, String uri)
    {
        // Both fields must be non-empty. Every "sip:" is removed, so "sip:user@host" becomes
        // "user@host". Both values are kept for sipRetry, saved on success, and on failure the
        // error dialog is shown.
        if(!TextUtils.isEmpty(name) && !TextUtils.isEmpty(uri))
        {
            sipName = name;
            sipUri = uri.replaceAll("sip:","");
            mLog.info("InVideoMeetingActivity::sipCall " + sipName + " " + sipUri);
            mConfAPI.sipDialout(mConferenceId, "false", sipUri, "ATTENDEE", sipName, new Callback<ConferenceControlResponse>() {
                @Override
                public void success(ConferenceControlResponse response, Response httpResponse) {
                    mLog.debug("InVideoMeetingActivity::sipCall success!");
                    mDataManager.saveSipDetails(sipName, sipUri);
                    new AlertDialog.Builder(InVideoControlActivity.this)
                            .setTitle(String.format(getString(R.string.sip_join_conf_title), sipName))
                            .setMessage(String.format(getString(R.string.sip_join_conf_msg), sipName, sipUri))
                            .setPositiveButton(R.string.btn_return_to_conf, null)
                            .show();
                }
                @Override
                public void failure(RetrofitError error) {
                    mLog.debug("InVideoMeetingActivity::sipCall error " + error);
                    SipJoinErrorDialog dialog = new SipJoinErrorDialog();
                    showFragmentDialog(dialog, "sipJoinErrorDialog");
                }
            });
        }
    }

    @Override
    public void sipRetry()
    {
        // Reopens the join dialog pre-filled with the last attempted name and URI.
        showFragmentDialog(SipJoinDialog.newJoinInstance(sipName, sipUri, mDataManager.getAllSipNameHints(),mDataManager.getAllSipUriHints(), mDataManager.getSipHistory(SipJoinDialog.MAX_HISTORY)), "sipJoinDialog");
    }

    private void meetingLockedOnJoin()
    {
        // With the waiting room enabled, the connecting fragment's texts are rewritten in place,
        // which needs that fragment's views in the layout. Otherwise a dialog offers to leave.
        if(mWaitingRoomEnabled){
            TextView participantMessage = (TextView) findViewById(R.id.connecting_participant_msg);
            TextView optionConnecting = (TextView) findViewById(R.id.option_connecting);
            TextView optionUsing = (TextView) findViewById(R.id.option_using);
            optionConnecting.setText(R.string.option_connecting_participant_locked);
            optionUsing.setVisibility(View.GONE);
            participantMessage.setText(R.string.option_participant_locked);
        }
        else{
            showLockedMeetingDialog();
        }
    }

    private void showBillingCode(){
        // Opens the billing-code dialog for this conference.
        showFragmentDialog(new BillingCodeDialog(mConferenceId), "billingCodeDialog");
    }

    private void showLockedMeetingDialog(){
        // Passes this activity as the dialog's leave callback.
        showFragmentDialog(new WaitingRoomDisabledDialog(this), "waitingRoomDisabled");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        mLog.debug("InVideoMeetingActivity::onRequestPermissionsResult requestCode=" + requestCode);

        switch (requestCode)
        {
            case PERMISSIONS_REQUEST:
                // Needs at least two results with the first two both granted before opening the
                // image picker.
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
                    pickImageForScreenshare();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful pick with data hands the chosen image URI to the manager to share.
        if(requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK)
        {
            if (data != null && resultCode == Activity.RESULT_OK)
            {
                Uri selectedImage = data.getData();
                mLog.debug("InVideoMeetingActivity::onActivityResult url=" + selectedImage);
                mVideoManager.sendScreenShareImage(selectedImage);
            }
        }
    }

    private void pickImageForScreenshare()
    {
        // Picks from the shared image store, and the result is returned to onActivityResult
        // under RESULT_LOAD_IMAGE.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(photoPickerIntent, RESULT_LOAD_IMAGE);
    }

    private void makeFullScreen(boolean enableFullScreen)
    {
        mLog.info(String.format("%s::makeFullScreen (%b)", LogClass, enableFullScreen));

        if (enableFullScreen)
        {
            isInFullScreenMode = true;
            // In portrait it only sets the static flag and requests landscape. When the activity
            // comes back in landscape, resetViewsBasedOnOrientation sees the flag and calls this
            // again to hide the bars, the control strip and the roster.
            if (!getResources().getBoolean(R.bool.is_landscape)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                getSupportActionBar().hide();
                mConferenceControlStrip.setVisibility(View.GONE);
                mHideFullScreen.setVisibility(View.VISIBLE);
                mVideoManager.setRosterVisibility(rosterFrameLayout, false);
            }
        }
        else
        {
            // Leaving full screen returns orientation to the sensor and shows the bars and the
            // control strip again.
            isInFullScreenMode = false;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            getSupportActionBar().show();
            mConferenceControlStrip.setVisibility(View.VISIBLE);
            mHideFullScreen.setVisibility(View.GONE);
        }
    }

    /**
     * Presentation states; the transitions are set in updatePresentingState and showScreenShare.
     */
    private enum ScreenshareState
    {
        INIT,
        STARTED,
        SHOWING,
        HIDDEN,
        LEFT,
        STOPPED
    }

    /**
     * Runs on the Timer's background thread and posts each tick to the UI thread, because views
     * may only change there.
     */
    private class CallTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // The elapsed time is split into h:mm:ss; for example 3,725,000 ms gives 3725
                    // s, 62 min and 1 h, and then 5 s and 2 min after the modulo, shown as
                    // "1:02:05".
                    long duration = (System.currentTimeMillis() - mStartTime);

                    int seconds = (int) (duration / 1000);
                    int minutes = seconds / 60;
                    int hours = minutes / 60;

                    seconds = seconds % 60;
                    minutes = minutes % 60;
                    String time = String.format("%d:%02d:%02d", hours, minutes, seconds);

                    if (mTimerTextView != null)
                        mTimerTextView.setText(time);
                }
            });
        }
    }
}
