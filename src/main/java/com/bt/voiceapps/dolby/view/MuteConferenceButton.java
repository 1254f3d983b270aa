package com.bt.voiceapps.dolby.view;

import android.content.Context;
import android.util.AttributeSet;

import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.btconferencing.api.BTConferencingAPI;
import com.bt.voiceapps.dolby.btconferencing.api.ConferenceControlResponse;
import com.bt.voiceapps.dolby.notifications.InconferenceNotification;
import com.bt.voiceapps.dolby.service.AudioDevice;
import com.bt.voiceapps.dolby.service.InCallService;
import com.bt.voiceapps.dolby.util.LogUtil;

import org.slf4j.Logger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The caller's own mute button. It shows muted (selected) when the device is muted, when the
 * server muted the line, or when mute-all is on for a participant without guest override.
 */
public class MuteConferenceButton extends ConferenceCustomButton {

    private Logger mLog = LogUtil.getLogger();
    private AudioDevice mDevice;
    private BTConferencingAPI mBTConfAPI;
    private String mConfId;
    private String mUserId;
    private boolean mGuestMuteOverride;
    private boolean mDeviceMute;
    private boolean mLineMute;
    private boolean mPresentationMode;

    public MuteConferenceButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The label always names the action a tap will take.
        updateStates(defaultImage, selectedImage, context.getString(R.string.btn_mute), context.getString(R.string.btn_unmute));
    }

    /**
     * With guest override, mute-all does not show a participant as muted.
     */
    public void setGuestMuteOverride(boolean guestMuteOverride) {
        mGuestMuteOverride = guestMuteOverride;
        updateMuteState();
    }

    /**
     * Binds the button to the call's audio device and to the caller's line on the server. Taps
     * before this do nothing.
     */
    public void initialize(AudioDevice device, BTConferencingAPI api, String confId, String userId) {
        mDevice = device;
        mBTConfAPI = api;
        mConfId = confId;
        mUserId = userId;
    }

    /**
     * Sets whether the local microphone is muted.
     */
    public void setDeviceMute(boolean muted) {
        mDeviceMute = muted;
        updateMuteState();
    }

    /**
     * Sets whether the server has muted the caller's line.
     */
    public void setLineMute(boolean muted) {
        mLineMute = muted;
        updateMuteState();
    }

    /**
     * Sets whether mute-all is on.
     */
    public void setPresentationMode(boolean presentationMode) {
        mPresentationMode = presentationMode;
        updateMuteState();
    }

    /**
     * A line muted by the server is unmuted there; otherwise the device mute is toggled.
     */
    public void onClickHandler() {
        if (mDevice == null)
            return;
        if (mLineMute) {
            mBTConfAPI.muteMicrophone(mConfId, mUserId, false, new Callback<ConferenceControlResponse>() {
                @Override
                public void success(ConferenceControlResponse response, Response httpResponse) {
                    setLineMute(false);
                }

                @Override
                public void failure(RetrofitError error) {
                    mLog.warn("MuteConferenceButton::unmute line failed " + error);
                }
            });
        } else {
            boolean mute = !mDeviceMute;
            mDevice.setMute(mute);
            setDeviceMute(mute);
        }
    }

    private void updateMuteState() {
        boolean muted = mDeviceMute || mLineMute || (mPresentationMode && !mGuestMuteOverride);
        // The notification's mute action follows the button while a call runs.
        if (muted != isChecked() && InCallService.in_conference)
            InconferenceNotification.updateNotification(getContext(), muted);
        setChecked(muted);
    }
}
