/*
 * Turns a tap on a conference control into one asynchronous service call and shows the outcome on
 * that control. A tap disables the control, and the subclass's executeAPICall sends the request
 * with the shared callback. That callback re-enables the control. It flips the control's state
 * only on success and only when the listener was built to toggle.
 */
package com.bt.voiceapps.dolby.view;

import android.view.View;

import com.bt.voiceapps.dolby.btconferencing.api.ConferenceControlResponse;
import com.bt.voiceapps.dolby.util.LogUtil;

import org.slf4j.Logger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class ConferenceControlClickListener implements View.OnClickListener {

    private Logger mLog = LogUtil.getLogger();
    private String mConferenceId;
    private ConferenceControl mButton;
    private boolean mToggleButtonState;
    /**
     * Built once per listener and reused for every tap; it is what re-enables the control after a
     * request.
     */
    private Callback<ConferenceControlResponse> mCallback;

    public ConferenceControlClickListener(String conferenceId, ConferenceControl button, boolean toggleButtonState) {
        mConferenceId = conferenceId;
        mButton = button;
        mToggleButtonState = toggleButtonState;
        mCallback = new Callback<ConferenceControlResponse>() {
            @Override
            public void failure(RetrofitError error) {
                // -1 means no HTTP response is available, as when error is null or carries no
                // response.
                int statusCode = error != null && error.getResponse() != null ? error.getResponse().getStatus() : -1;
                mLog.debug("ConferenceControlClickListener::failed " + statusCode);
                onCallbackFailure();
            }

            @Override
            public void success(ConferenceControlResponse response, Response httpResponse) {
                mLog.debug("ConferenceControlClickListener::succeeded");
                onCallbackSuccess();
            }
        };
    }

    @Override
    public void onClick(View v) {
        // Mark the request in progress before making the service call
        mButton.setRequestInProgress(true);
        executeAPICall(mConferenceId, mCallback);
    }

    public void onCallbackSuccess() {
        mButton.setRequestInProgress(false);
        // Re-enabling first restores the current look, then toggling flips and redraws; on failure
        // the state stays as it was before the tap.
        if (mToggleButtonState) {
            mButton.toggleState();
        }
    }

    public void onCallbackFailure() {
        mButton.setRequestInProgress(false);
    }

    /**
     * Implementations must pass callback on to the request, because the control stays disabled
     * until one of the callback methods runs.
     */
    public abstract void executeAPICall(String conferenceId, Callback<ConferenceControlResponse> callback);

}
