/*
 * Lets a conference participant ask for operator help and then cancel that request, all through
 * one button that moves through four states. A click in INITIAL runs callOperator. It first
 * fetches the conference state to learn the caller's user id, then placeCall sends the operator
 * request; success moves to WAITING and any failure goes back to INITIAL. A click in WAITING sends
 * a cancel for the same conference and user id, and either outcome returns to INITIAL.
 * updateOperatorState is the only place mCurrentState changes, and it keeps the body text, button
 * label and enabled flag in step with it. The conference id is read from the fragment arguments
 * that newInstance stores.
 */
package com.bt.voiceapps.dolby.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bt.voiceapps.dolby.DolbyApplication;
import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.analytics.AnalyticEvent;
import com.bt.voiceapps.dolby.analytics.Analytics;
import com.bt.voiceapps.dolby.btconferencing.api.BTConferencingAPI;
import com.bt.voiceapps.dolby.btconferencing.api.ConferenceControlResponse;
import com.bt.voiceapps.dolby.btconferencing.api.ConferenceStateResponse;
import com.bt.voiceapps.dolby.omniture.OmnitureBaseTags;
import com.bt.voiceapps.dolby.omniture.OmnitureTag;
import com.bt.voiceapps.dolby.omniture.OmnitureTracker;
import com.bt.voiceapps.dolby.util.LogUtil;
import com.bt.voiceapps.dolby.util.NetworkUtil;

import org.slf4j.Logger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class OperatorHelpFragment extends Fragment {

    /**
     * Read by the click handler to choose an action. A click in CALLING or CANCELLING does
     * nothing, and the button is disabled in those states anyway.
     */
    private OperatorState mCurrentState = OperatorState.INITIAL;
    private TextView bodyText;
    private Button btnTalkToOperator;
    private Activity mActivity;
    private BTConferencingAPI mBTConfAPI;
    /**
     * Set when callOperator's state lookup succeeds and reused by cancelOperatorCall, so the
     * cancel names the same user as the request.
     */
    private String mUserId;
    private Logger log;

    private static String KEY_CONF_ID = "KEY_CONF_ID";

    private enum OperatorState {
        INITIAL,
        CALLING,
        WAITING,
        CANCELLING
    }

    /**
     * Reuses any arguments bundle the fragment already has; a new fragment has none, so a fresh
     * Bundle is made. The conference id is stored under KEY_CONF_ID, and every request later reads
     * it back with getArguments().
     */
    public static OperatorHelpFragment newInstance(String confId) {
        OperatorHelpFragment fragment = new OperatorHelpFragment();
        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putString(KEY_CONF_ID, confId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.operator_help, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mActivity = getActivity();
        mBTConfAPI = ((DolbyApplication) mActivity.getApplication()).getBTConferencingAPI();
        log = LogUtil.getLogger();

        // These views are looked up through the activity rather than the fragment's own view, so
        // the ids must be in the activity's hierarchy by the time onActivityCreated runs.
        bodyText = (TextView) mActivity.findViewById(R.id.operatorText);
        btnTalkToOperator = (Button) mActivity.findViewById(R.id.btnTalkToOperator);

        btnTalkToOperator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentState == OperatorState.INITIAL) {
                    //Switch to calling state and place the call
                    callOperator();
                } else if (mCurrentState == OperatorState.WAITING) {
                    //Switch to cancelling state and try to cancel the call
                    cancelOperatorCall();
                }
            }
        });

        // Runs only after both views are found, because updateOperatorState writes to bodyText and
        // btnTalkToOperator. It sets the starting text, label and enabled flag.
        updateOperatorState(OperatorState.INITIAL);

    }

    @Override
    public void onResume() {
        String connectionType;
        // Reports "Wifi" when a Wi-Fi network is available and "Data" in every other case.
        if (NetworkUtil.isWifiNetworkAvailable(getActivity())) {
            connectionType = "Wifi";
        } else {
            connectionType = "Data";
        }

        // track Omniture
        OmnitureTag tag = new OmnitureTag.TagBuilder(OmnitureBaseTags.Tags.OMInCallControlOperatorClicked)
                .withCallType("Voip")
                .withConnectionType(connectionType)
                .build();
        // The tracking tag and the analytics event below are both sent on every resume, not just
        // the first.
        OmnitureTracker.track(tag, getActivity());

        Analytics.from(getActivity()).sendEvent(AnalyticEvent.InCallHelpTab);
        super.onResume();
    }

    /**
     * Request the operator for the conference associated with the stored conference id
     */
    private void callOperator() {

        // Switching to CALLING first disables the button, so a second click cannot start another
        // request while the user id lookup is in flight.
        updateOperatorState(OperatorState.CALLING);

        mBTConfAPI.getConferenceState(getArguments().getString(KEY_CONF_ID),
                true, new Callback<ConferenceStateResponse>() {
                    @Override
                    public void success(ConferenceStateResponse stateResponse,
                                        Response response) {
                        // The user id comes from the "me" entry of the conference result, and the
                        // operator request below is sent for that user.
                        mUserId = stateResponse.getConferenceResult().getMe().getUserId();
                        placeCall();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        log.debug("DolbyAPI Request - request for operator: get user id result " + error.getMessage());
                        // Going back to INITIAL re-enables the button with its original label, so
                        // the user can try again.
                        updateOperatorState(OperatorState.INITIAL);
                    }
                });
    }

    private void placeCall() {
        log.info("OperatorHelpFragmentV4::placeCall ");
        mBTConfAPI.setConferenceOperatorRequest(getArguments().getString(KEY_CONF_ID),
                mUserId, new Callback<ConferenceControlResponse>() {
                    @Override
                    public void success(ConferenceControlResponse stateResponse,
                                        Response response) {
                        // In WAITING the button is enabled again, now labelled as a cancel, and a
                        // click routes to cancelOperatorCall.
                        updateOperatorState(OperatorState.WAITING);
                    }

                    @Override
                    public void failure(RetrofitError error) {

                        updateOperatorState(OperatorState.INITIAL);
                        log.debug("DolbyAPI Request - request for operator: set operator property result " + error.getMessage());
                    }
                });
    }

    /**
     * Cancel a previous call to the operator
     */
    private void cancelOperatorCall() {
        log.info("OperatorHelpFragmentV4::cancelOperatorCall ");

        // CANCELLING disables the button until the cancel request answers.
        updateOperatorState(OperatorState.CANCELLING);

        mBTConfAPI.cancelConferenceOperatorRequest(getArguments().getString(KEY_CONF_ID),
                mUserId, new Callback<ConferenceControlResponse>() {
                    @Override
                    public void success(ConferenceControlResponse stateResponse,
                                        Response response) {
                        updateOperatorState(OperatorState.INITIAL);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Failure also returns to INITIAL, so after a failed cancel the UI offers
                        // a new request just as it does after a successful one.
                        updateOperatorState(OperatorState.INITIAL);
                        log.error("OperatorHelpFragmentV4::cancelOperatorCall failed " + error.getMessage());
                    }
                });
    }


    /**
     * Change the UI to reflect current state as related to the operator call
     *
     * @param newState the state we are switching to
     */
    private void updateOperatorState(OperatorState newState) {

        // The body text changes only for INITIAL and WAITING. During CALLING and CANCELLING the
        // previous text stays; for example, INITIAL then CALLING keeps operator_text on screen.
        if (newState == OperatorState.INITIAL) {
            bodyText.setText(getString(R.string.operator_text));
        } else if (newState == OperatorState.WAITING) {
            bodyText.setText(getString(R.string.operator_waiting_text));
        }

        // The button is enabled only in the two states where the click handler has an action to
        // take.
        boolean enabled = (newState == OperatorState.INITIAL
                || newState == OperatorState.WAITING);

        btnTalkToOperator.setEnabled(enabled);

        String buttonText;
        // Each of the four states has its own label. The default branch cannot be reached with the
        // current enum, but it keeps buttonText always assigned.
        switch (newState) {
            case INITIAL: {
                buttonText = getString(R.string.btn_talkToOperator);
                break;
            }
            case CALLING: {
                buttonText = getString(R.string.btn_talkToOperator_in_progress);
                break;
            }
            case WAITING: {
                buttonText = getString(R.string.btn_cancelRequest);
                break;
            }
            case CANCELLING: {
                buttonText = getString(R.string.btn_cancelling);
                break;
            }
            default: {
                buttonText = getString(R.string.btn_talkToOperator);
                break;
            }
        }

        btnTalkToOperator.setText(buttonText);

        // The state is recorded only after the UI has been updated.
        mCurrentState = newState;
    }

}
