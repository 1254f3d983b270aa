/*
 * Stand-in for the video bridge's media engine (the WebRTC client SDK that joins a video meeting
 * room on the bridge). No bridge is contacted: a connect succeeds on the main looper, the view is a
 * plain black stage with a self-view box, and the bridge's own events (a remote disconnect, a
 * presentation with its presenter and frames) are driven by the test hooks at the bottom.
 * Only VideoConferenceManager uses it.
 */
package com.bt.voiceapps.dolby.video.engine;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * One connection to a video meeting room on a bridge, with its view. Callbacks run on the main
 * looper.
 */
public class VideoEngine {

    /**
     * Events from the bridge.
     */
    public interface Listener {
        void onConnected();

        /** The bridge ended the call. A local disconnect() reports nothing. */
        void onDisconnected();

        void onError(Exception e);

        void onPresentation(boolean active, String presenter);

        void onPresentationFrame(Drawable frame);
    }

    private static VideoEngine sConnected;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final FrameLayout mView;
    private final View mSelfView;
    private Listener mListener;

    private boolean mConnected;
    private String mPin;
    private int mBandwidth;
    private boolean mWithMedia;
    private boolean mShowNames;
    private boolean mCameraMuted;
    private boolean mRearCamera;
    private boolean mPresenting;
    private Uri mSentImage;

    public VideoEngine(Context context) {
        mContext = context;
        mView = new FrameLayout(context);
        mView.setBackgroundColor(Color.BLACK);
        mSelfView = new View(context);
        mSelfView.setBackgroundColor(Color.DKGRAY);
        mView.addView(mSelfView, new FrameLayout.LayoutParams(160, 120, Gravity.BOTTOM | Gravity.END));
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * The stage: remote video, with the self-view in a corner.
     */
    public View getView() {
        return mView;
    }

    /**
     * Joins room alias on host. Without media the call is signalling only (roster, presentation)
     * and uses no camera or microphone.
     */
    public void connect(String host, String alias, String pin, String displayName, int bandwidthKbps, boolean withMedia) {
        mPin = pin;
        mBandwidth = bandwidthKbps;
        mWithMedia = withMedia;
        mSelfView.setVisibility(withMedia ? View.VISIBLE : View.GONE);
        if (TextUtils.isEmpty(host)) {
            post(() -> mListener.onError(new IOException("no bridge host")));
        } else if (withMedia && (denied(Manifest.permission.CAMERA) || denied(Manifest.permission.RECORD_AUDIO))) {
            post(() -> mListener.onError(new SecurityException("camera and microphone permissions are required")));
        } else {
            mConnected = true;
            sConnected = this;
            post(() -> mListener.onConnected());
        }
    }

    public void disconnect() {
        mConnected = false;
        mPresenting = false;
        if (sConnected == this) {
            sConnected = null;
        }
    }

    public void setShowNames(boolean showNames) {
        mShowNames = showNames;
    }

    public void muteCamera(boolean muted) {
        mCameraMuted = muted;
    }

    public void useRearCamera(boolean rear) {
        mRearCamera = rear;
    }

    public void hideSelfView(boolean hidden) {
        mSelfView.setVisibility(hidden || !mWithMedia ? View.GONE : View.VISIBLE);
    }

    /**
     * Takes the presentation floor; frames follow with sendPresentationImage.
     */
    public void startPresenting() {
        mPresenting = true;
    }

    public void sendPresentationImage(Uri image) {
        mSentImage = image;
    }

    private boolean denied(String permission) {
        return mContext.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED;
    }

    private void post(Runnable event) {
        mHandler.post(() -> {
            if (mListener != null) {
                event.run();
            }
        });
    }

    // Test hooks: what the bridge would do, and what the engine was asked to do.

    /** The engine that is connected now, or null. */
    public static VideoEngine connected() {
        return sConnected;
    }

    /** The bridge drops this call. */
    public void remoteDisconnect() {
        disconnect();
        post(() -> mListener.onDisconnected());
    }

    /** Someone starts (active) or stops presenting. */
    public void remotePresentation(boolean active, String presenter) {
        post(() -> mListener.onPresentation(active, presenter));
    }

    /** A presentation frame arrives. */
    public void remotePresentationFrame(Drawable frame) {
        post(() -> mListener.onPresentationFrame(frame));
    }

    public boolean isConnected() {
        return mConnected;
    }

    public String getPin() {
        return mPin;
    }

    public int getBandwidth() {
        return mBandwidth;
    }

    public boolean hasMedia() {
        return mWithMedia;
    }

    public boolean isShowingNames() {
        return mShowNames;
    }

    public boolean isCameraMuted() {
        return mCameraMuted;
    }

    public boolean isOnRearCamera() {
        return mRearCamera;
    }

    public boolean isPresenting() {
        return mPresenting;
    }

    public Uri getSentImage() {
        return mSentImage;
    }
}
