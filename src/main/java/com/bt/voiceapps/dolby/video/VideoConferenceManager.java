package com.bt.voiceapps.dolby.video;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.activity.Preferences;
import com.bt.voiceapps.dolby.btconferencing.api.BTConferencingAPI;
import com.bt.voiceapps.dolby.btconferencing.api.ConferenceControlResponse;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Meeting;
import com.bt.voiceapps.dolby.service.ConferenceHelper;
import com.bt.voiceapps.dolby.service.ConferencePollingService;
import com.bt.voiceapps.dolby.util.CallBack;
import com.bt.voiceapps.dolby.util.LogUtil;
import com.bt.voiceapps.dolby.video.engine.VideoEngine;

import java.util.Arrays;

import org.slf4j.Logger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Runs the one video call of the app: its connection to the video bridge, camera, audio route,
 * presentation and layout. It outlives the in-video screens, which attach its view and receive its
 * events on the main thread.
 */
public class VideoConferenceManager {

    /**
     * Events sent to the listener. onPresentation carries ["true"|"false", presenter] and
     * onVideoMuted carries ["true"|"false"].
     */
    public enum CONFERENCE_EVENT {
        onSetup, onJoin, onVideoLoaded, onPresentation, onPresentationReload, onDisconnect, onVideoMuted, onError
    }

    /**
     * Call rates offered to the bridge. The name is stored in PREF_VIDEO_RESOLUTION.
     */
    public enum VideoResolutions {
        LOW(256), MEDIUM(576), HIGH(1264), MAXIMUM(2464);

        private final int mBandwidth;

        VideoResolutions(int bandwidth) {
            mBandwidth = bandwidth;
        }

        /**
         * @return the call rate in kbps
         */
        public int getBandwidth() {
            return mBandwidth;
        }
    }

    /**
     * Stage layouts: main speakers and small tiles, as the bridge writes them ("1:7" is one main
     * speaker above seven tiles), with the chooser's radio button and preview image.
     */
    public enum VideoStateFormat {
        ONE_MAIN("1:0", R.id.video_layout_1, R.drawable.vid_layout_1),
        FOUR_EQUAL("4:0", R.id.video_layout_2, R.drawable.vid_layout_2),
        ONE_MAIN_SEVEN_SMALL("1:7", R.id.video_layout_3, R.drawable.vid_layout_3),
        ONE_MAIN_TWENTY_ONE_SMALL("1:21", R.id.video_layout_4, R.drawable.vid_layout_4);

        private final String mFormat;
        private final int mOptionResId;
        private final int mDrawableResId;

        VideoStateFormat(String format, int optionResId, int drawableResId) {
            mFormat = format;
            mOptionResId = optionResId;
            mDrawableResId = drawableResId;
        }

        /**
         * @return the layout as the conference API takes it, already safe in a query
         */
        public String getFormat() {
            return mFormat;
        }

        /**
         * @return the RadioButton id in the chooser's videoResolution group
         */
        public int getOptionResId() {
            return mOptionResId;
        }

        /**
         * @return the preview drawable
         */
        public int getDrawableResId() {
            return mDrawableResId;
        }
    }

    private static VideoConferenceManager sInstance;

    private final Logger mLog = LogUtil.getLogger();
    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final AudioManager mAudioManager;
    private VideoEngine mEngine;
    private CallBack<CONFERENCE_EVENT> mListener;

    private BTConferencingAPI mConfAPI;
    private String mConfId;
    private String mPin;
    private String mJoinName;
    private String mJoinHost;
    private String mBandwidthName;
    private boolean mControlOnly;

    private boolean mActive;
    private boolean mJoinCompleted;
    private boolean mMuteOnJoin;
    private String mMeUserId;
    private Meeting mMeeting;
    private long mTimer;

    private boolean mRosterVisible = true;
    private boolean mVideoMuted;
    private boolean mSelfViewHidden;
    private boolean mRearCamera;
    private String[] mAudioDevices;

    private boolean mPresentationRunning;
    private String mLastPresenter = "";
    private Drawable mLastPresentationImage;
    private VideoStateFormat mStageLayout = VideoStateFormat.ONE_MAIN_SEVEN_SMALL;

    /**
     * The polling of the screens reports the end of the conference; the call ends with it.
     */
    private final BroadcastReceiver mStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent.getStringExtra(ConferencePollingService.EXTRA_NEW_STATE);
            if (ConferenceHelper.CONFERENCE_STATE_DISCONNECTED.equals(state) || ConferenceHelper.CONFERENCE_STATE_FAILED.equals(state)) {
                mLog.info("VideoConferenceManager::conference ended " + state);
                endVideoConference();
            }
        }
    };

    private final VideoEngine.Listener mEngineListener = new VideoEngine.Listener() {
        @Override
        public void onConnected() {
            mLog.info("VideoConferenceManager::connected to " + mJoinHost);
            mJoinCompleted = true;
            if (!mControlOnly) {
                applyJoinPreferences();
            }
            fire(CONFERENCE_EVENT.onJoin);
            fire(CONFERENCE_EVENT.onVideoLoaded);
        }

        @Override
        public void onDisconnected() {
            mLog.info("VideoConferenceManager::disconnected by the bridge");
            mActive = false;
            fire(CONFERENCE_EVENT.onDisconnect);
        }

        @Override
        public void onError(Exception e) {
            mLog.warn("VideoConferenceManager::call failed " + e.getMessage());
            mActive = false;
            mHandler.post(() -> {
                if (mListener != null) {
                    mListener.onError(e);
                }
            });
        }

        @Override
        public void onPresentation(boolean active, String presenter) {
            mPresentationRunning = active;
            mLastPresenter = presenter;
            if (!active) {
                mLastPresentationImage = null;
            }
            fire(CONFERENCE_EVENT.onPresentation, String.valueOf(active), presenter);
        }

        @Override
        public void onPresentationFrame(Drawable frame) {
            mLastPresentationImage = frame;
            fire(CONFERENCE_EVENT.onPresentationReload);
        }
    };

    private VideoConferenceManager(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mEngine = new VideoEngine(context);
        mEngine.setListener(mEngineListener);
    }

    /**
     * Returns the manager, creating it if there is none. A null context only returns the existing
     * one.
     */
    public static synchronized VideoConferenceManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new VideoConferenceManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Returns the manager, or null if there is none. Never creates one.
     */
    public static synchronized VideoConferenceManager getInstance() {
        return sInstance;
    }

    /**
     * Sets the one listener for conference events, or null to stop them.
     */
    public void setEventListener(CallBack<CONFERENCE_EVENT> listener) {
        mListener = listener;
    }

    /**
     * Sets up the next call.
     *
     * @param chairPin      the video chair PIN; null or empty for a participant
     * @param joinHost      the bridge host from join/video
     * @param bandwidthName a VideoResolutions name, or null for the stored one
     * @param controlOnly   true to join for control only, without camera or microphone
     */
    public void configureConference(BTConferencingAPI api, String confId, String chairPin, String participantPin, String name,
                                    String joinHost, String bandwidthName, boolean controlOnly) {
        mConfAPI = api;
        mConfId = confId;
        mPin = (chairPin != null && chairPin.length() > 0) ? chairPin : participantPin;
        mJoinName = name;
        mJoinHost = joinHost;
        mBandwidthName = bandwidthName;
        mControlOnly = controlOnly;
    }

    /**
     * Connects to the bridge. Events: onSetup, then onJoin and onVideoLoaded once connected.
     */
    public void startVideoConference() {
        mActive = true;
        mJoinCompleted = false;
        mMuteOnJoin = !mControlOnly && Preferences.getBooleanPreference(mContext, Preferences.PREF_VIDEO_MUTE_ON_JOIN, false);
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mStateReceiver,
                new IntentFilter(ConferencePollingService.CONFERENCE_STATE_FILTER));
        fire(CONFERENCE_EVENT.onSetup);
        VideoResolutions resolution = getBandwidth(mBandwidthName);
        mLog.info(String.format("VideoConferenceManager::startVideoConference %s %s control=%b", mJoinHost, resolution.name(), mControlOnly));
        mEngine.connect(mJoinHost, mConfId, mPin, mJoinName, resolution.getBandwidth(), !mControlOnly);
    }

    /**
     * Leaves the bridge. The listener gets onDisconnect.
     */
    public void endVideoConference() {
        if (mActive) {
            mActive = false;
            mEngine.disconnect();
            fire(CONFERENCE_EVENT.onDisconnect);
        }
    }

    /**
     * Drops the engine and this instance; events still queued are not delivered. getMeUserId()
     * still answers.
     */
    public void destroy() {
        mLog.info("VideoConferenceManager::destroy");
        mListener = null;
        mActive = false;
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mStateReceiver);
        mEngine.setListener(null);
        mEngine.disconnect();
        mEngine = null;
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        synchronized (VideoConferenceManager.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }

    public boolean videoConferenceActive() {
        return mActive;
    }

    /**
     * @return true once the bridge has accepted the call
     */
    public boolean hasJoinCompleted() {
        return mJoinCompleted;
    }

    /**
     * Sets the user id of this call's line, as polling reports it. With PREF_VIDEO_MUTE_ON_JOIN
     * the line is muted then.
     */
    public void setMeUserId(String userId) {
        mMeUserId = userId;
        if (mMuteOnJoin) {
            mMuteOnJoin = false;
            mConfAPI.muteMicrophone(mConfId, userId, true, new Callback<ConferenceControlResponse>() {
                @Override
                public void success(ConferenceControlResponse conferenceControlResponse, Response response) {
                    mLog.debug("VideoConferenceManager::muted on join");
                }

                @Override
                public void failure(RetrofitError error) {
                    mLog.warn("VideoConferenceManager::mute on join failed " + error.getMessage());
                }
            });
        }
    }

    public String getMeUserId() {
        return mMeUserId;
    }

    public Meeting getMeeting() {
        return mMeeting;
    }

    public void setMeeting(Meeting meeting) {
        mMeeting = meeting;
    }

    /**
     * @return the call's start time in ms, or 0 if unknown
     */
    public long getTimer() {
        return mTimer;
    }

    public void setTimerValue(long timer) {
        mTimer = timer;
    }

    /**
     * @return the one video view; a screen adds it to its own container
     */
    public View getVideoView() {
        return mEngine.getView();
    }

    public boolean getRosterVisibility() {
        return mRosterVisible;
    }

    public void setRosterVisibility(FrameLayout roster, boolean visible) {
        mRosterVisible = visible;
        roster.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void toggleRosterVisibility(FrameLayout roster) {
        setRosterVisibility(roster, !mRosterVisible);
    }

    /**
     * @return true while the camera is muted
     */
    public boolean isVideoMuted() {
        return mVideoMuted;
    }

    /**
     * Mutes or unmutes the camera. The listener gets onVideoMuted.
     */
    public void toggleSelfViewMuteState() {
        setVideoMuted(!mVideoMuted);
    }

    public boolean isSelfViewHidden() {
        return mSelfViewHidden;
    }

    public void hideSelfView(boolean hide) {
        mSelfViewHidden = hide;
        mEngine.hideSelfView(hide);
    }

    public boolean isOnRearCamera() {
        return mRearCamera;
    }

    /**
     * Switches between the front and the rear camera.
     */
    public void toggleCameraView() {
        mRearCamera = !mRearCamera;
        mEngine.useRearCamera(mRearCamera);
    }

    /**
     * @return handset and speaker, and bluetooth while a headset is connected
     */
    public String[] getAudioDevices() {
        String[] devices = {mContext.getString(R.string.handset), mContext.getString(R.string.speaker), mContext.getString(R.string.bluetooth)};
        mAudioDevices = Arrays.copyOf(devices, isBluetoothHeadsetConnected() ? 3 : 2);
        return mAudioDevices;
    }

    /**
     * @param index an index into the array getAudioDevices() last returned
     */
    public void changeAudioDevice(int index) {
        routeAudio(mAudioDevices[index]);
    }

    public String getCurrentAudioDevice() {
        if (isOnBluetoothHeadset()) {
            return mContext.getString(R.string.bluetooth);
        }
        return mContext.getString(isOnSpeakerPhone() ? R.string.speaker : R.string.handset);
    }

    public boolean isOnSpeakerPhone() {
        return mAudioManager.isSpeakerphoneOn();
    }

    public boolean isOnBluetoothHeadset() {
        return mAudioManager.isBluetoothScoOn();
    }

    public boolean isPresentationRunning() {
        return mPresentationRunning;
    }

    public String getLastPresenter() {
        return mLastPresenter;
    }

    /**
     * @return the last presentation frame, or null
     */
    public Drawable getLastPresentationImage() {
        return mLastPresentationImage;
    }

    /**
     * Takes the presentation floor; images follow with sendScreenShareImage.
     */
    public void startScreenShare() {
        mEngine.startPresenting();
    }

    public void sendScreenShareImage(Uri image) {
        mEngine.sendPresentationImage(image);
    }

    /**
     * @return the stage layout last set, never null
     */
    public VideoStateFormat getVideoStageLayout() {
        return mStageLayout;
    }

    public void setVideoStageLayout(VideoStateFormat layout) {
        mStageLayout = layout;
    }

    /**
     * @param name a VideoResolutions name; null or unknown falls back to PREF_VIDEO_RESOLUTION, then
     *             MEDIUM
     */
    public VideoResolutions getBandwidth(String name) {
        VideoResolutions resolution = resolutionNamed(name);
        if (resolution == null) {
            resolution = resolutionNamed(Preferences.getStringPreference(mContext, Preferences.PREF_VIDEO_RESOLUTION, null));
        }
        return resolution != null ? resolution : VideoResolutions.MEDIUM;
    }

    private static VideoResolutions resolutionNamed(String name) {
        for (VideoResolutions resolution : VideoResolutions.values()) {
            if (resolution.name().equals(name)) {
                return resolution;
            }
        }
        return null;
    }

    /**
     * The video settings apply when the bridge accepts the call; nothing else reads them.
     */
    private void applyJoinPreferences() {
        mEngine.setShowNames(Preferences.getBooleanPreference(mContext, Preferences.PREF_VIDEO_SHOW_NAMES, false));
        if (Preferences.getBooleanPreference(mContext, Preferences.PREF_VIDEO_MUTE_SELF_VIEW, false)) {
            setVideoMuted(true);
        }
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        routeAudio(Preferences.getStringPreference(mContext, Preferences.PREF_AUDIO_DEFAULT_DEVICE, mContext.getString(R.string.speaker)));
    }

    private void setVideoMuted(boolean muted) {
        mVideoMuted = muted;
        mEngine.muteCamera(muted);
        fire(CONFERENCE_EVENT.onVideoMuted, String.valueOf(muted));
    }

    /**
     * Routes to the named device; bluetooth only while a headset is connected, else the speaker.
     */
    private void routeAudio(String device) {
        mLog.info("VideoConferenceManager::routeAudio " + device);
        if (device.equals(mContext.getString(R.string.bluetooth)) && isBluetoothHeadsetConnected()) {
            mAudioManager.startBluetoothSco();
            mAudioManager.setBluetoothScoOn(true);
        } else {
            mAudioManager.stopBluetoothSco();
            mAudioManager.setBluetoothScoOn(false);
            mAudioManager.setSpeakerphoneOn(!device.equals(mContext.getString(R.string.handset)));
        }
    }

    private boolean isBluetoothHeadsetConnected() {
        return BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * Delivers an event on the main thread, unless the listener is gone by then.
     */
    private void fire(CONFERENCE_EVENT event, String... values) {
        mHandler.post(() -> {
            if (mListener != null) {
                mListener.onResult(event, values);
            }
        });
    }
}
