package com.bt.voiceapps.dolby.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bt.voiceapps.dolby.DolbyApplication;
import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.btconferencing.api.BTConferencingAPI;
import com.bt.voiceapps.dolby.btconferencing.api.ConferenceControlResponse;
import com.bt.voiceapps.dolby.util.LogUtil;

import org.slf4j.Logger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Dialog used to request operator assistance. This dialog allows the user to
 * make a request to the BT conferencing platform to call an operator, and to
 * cancel an outstanding request. The dialog always starts in the 'initial'
 * state.
 * 
 */
public class OperatorHelpDialog extends DialogFragment {

    /**
     * Enumeration of the possible operator request states:
     * 
     * INITIAL: the state prior to an operator request
     * 
     * CALLING: the state induced when an initial request is made, prior to the
     * conferencing platform responding
     * 
     * WAITING: the state where the conferencing platform has agreed to make a
     * request to an operator
     * 
     * CANCELLING: the state induced when there was an outstanding request which
     * a user has chosen to cancel
     * 
     */
    private enum OperatorState {
        /**
         * Transitions: INITIAL to CALLING to WAITING, or back to INITIAL if the request fails.
         * WAITING to CANCELLING to INITIAL, whether the cancel succeeds or fails.
         */
        INITIAL, CALLING, WAITING, CANCELLING
    }

    private static final String KEY_CONF_ID = "OperatorHelpDialog.KEY_CONF_ID";
    private static final String KEY_USER_ID = "OperatorHelpDialog.KEY_USER_ID";

    private OperatorState mCurrentState = OperatorState.INITIAL;

    private String mConfId;

    private String mUserId;

    private Logger mLog = LogUtil.getLogger();

    private BTConferencingAPI mBTConfAPI;

    private Button btnDismiss, btnTalkToOperator;

    private TextView bodyText;

    /**
     * Used when the framework re-creates the dialog; the ids come from the arguments.
     */
    public OperatorHelpDialog() {
    }

    /**
     * Constructor. The dialog will be initialised to a state of INITIAL
     * (regardless of the current state of the conference)
     * 
     * @param conferenceID
     *            The CID of the currently active conference
     * @param participantID
     *            The PID pertaining to the current user and the currently
     *            active conference
     */
    public OperatorHelpDialog(String conferenceID, String participantID) {
        Bundle args = new Bundle();
        args.putString(KEY_CONF_ID, conferenceID);
        args.putString(KEY_USER_ID, participantID);
        setArguments(args);
    }

    /**
     * Generate the user interface for the dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host application must be a DolbyApplication. The API is fetched here because the
        // activity is not available at construction time.
        mBTConfAPI = ((DolbyApplication) getActivity().getApplication()).getBTConferencingAPI();
        mConfId = getArguments().getString(KEY_CONF_ID);
        mUserId = getArguments().getString(KEY_USER_ID);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.operator_help, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(view);

        // Back and outside touches cannot close the dialog. The only way out is the Dismiss
        // button, which is disabled while a request is in flight.
        setCancelable(false);

        bodyText = view.findViewById(R.id.operatorText);

        btnTalkToOperator = view.findViewById(R.id.btnTalkToOperator);
        btnTalkToOperator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks in CALLING or CANCELLING do nothing. The button is also disabled in those
                // states.
                if (mCurrentState == OperatorState.INITIAL) {
                    placeCall();
                } else if (mCurrentState == OperatorState.WAITING) {
                    cancelOperatorCall();
                }
            }
        });

        btnDismiss = view.findViewById(R.id.btnDismiss);
        btnDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // This must run after the views are looked up, because updateOperatorState sets their text
        // and enabled state.
        updateOperatorState(OperatorState.INITIAL);

        return dialogBuilder.create();
    }

    /**
     * Initiate a call to the BT conferencing platform requesting the assistance
     * of an operator
     */
    private void placeCall() {
        mLog.info("OperatorHelpDialog::placeCall");
        // Switch to CALLING before sending, so both buttons are disabled and a second request
        // cannot be sent while this one is pending.
        updateOperatorState(OperatorState.CALLING);

        mBTConfAPI.setConferenceOperatorRequest(mConfId, mUserId, new Callback<ConferenceControlResponse>() {

            @Override
            public void success(ConferenceControlResponse response, Response httpResponse) {
                updateOperatorState(OperatorState.WAITING);
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure, return to INITIAL so the user can try again.
                updateOperatorState(OperatorState.INITIAL);
                mLog.warn("OperatorHelpDialog::placeCall failed " + error.getMessage());
            }
        });
    }

    /**
     * Cancel an existing request to the BT conferencing platform to call an
     * operator
     */
    private void cancelOperatorCall() {
        mLog.info("OperatorHelpDialog::cancelOperatorCall");
        updateOperatorState(OperatorState.CANCELLING);

        mBTConfAPI.cancelConferenceOperatorRequest(mConfId, mUserId, new Callback<ConferenceControlResponse>() {

            @Override
            public void success(ConferenceControlResponse response, Response httpResponse) {
                updateOperatorState(OperatorState.INITIAL);
            }

            @Override
            public void failure(RetrofitError error) {
                mLog.warn("OperatorHelpDialog::cancelOperatorCall failed " + error.getMessage());
                // A failed cancel also ends in INITIAL, the same as a successful one.
                updateOperatorState(OperatorState.INITIAL);
            }
        });
    }

    /**
     * Update the user interface to match the new operator state. This uniformly
     * disables the controls for all state transitions except for when the
     * operator state is INITIAL or WAITING (where the buttons are not disabled)
     * 
     * @param newState
     *            The new state of the operator request
     */
    private void updateOperatorState(OperatorState newState) {
        String btnText;

        // Body text changes only for INITIAL and WAITING. CALLING and CANCELLING keep whatever
        // text was shown before.
        if (newState == OperatorState.INITIAL) {
            bodyText.setText(getString(R.string.operator_text));
        } else if (newState == OperatorState.WAITING) {
            bodyText.setText(getString(R.string.operator_waiting_text));
        }

        // Both buttons are disabled while a request or cancel is outstanding.
        boolean enabled = (newState == OperatorState.INITIAL) || (newState == OperatorState.WAITING);

        btnTalkToOperator.setEnabled(enabled);
        btnDismiss.setEnabled(enabled);

        switch (newState) {
        case CALLING:
            btnText = getString(R.string.btn_talkToOperator_in_progress);
            break;

        case CANCELLING:
            btnText = getString(R.string.btn_cancelling);
            break;

        case WAITING:
            btnText = getString(R.string.btn_cancelRequest);
            break;

        case INITIAL:
        default:
            btnText = getString(R.string.btn_talkToOperator);
            break;
        }
        btnTalkToOperator.setText(btnText);
        // The state is recorded only after the UI has been updated to match it.
        mCurrentState = newState;
    }
}
