/*
 * Asks a user in a long-running conference whether to keep it going. Continue sends the
 * conferencing API a reset of the automatic breakdown for the conference. The other button ends
 * the conference for a chairperson, or leaves it for a participant, through the
 * ConferenceServiceCallBack. The API and the control come either from the constructor or, after
 * re-creation, from the application and the activity; the conference id and the role always come
 * from the arguments.
 */
package com.bt.voiceapps.dolby.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.bt.voiceapps.dolby.DolbyApplication;
import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.btconferencing.api.BTConferencingAPI;
import com.bt.voiceapps.dolby.btconferencing.api.ConferenceControlResponse;
import com.bt.voiceapps.dolby.fragment.ConferenceServiceCallBack;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LongDurationDialog extends DialogFragment {

    private static final String KEY_CONF_ID = "LongDurationDialog.KEY_CONF_ID";
    private static final String KEY_CHAIRPERSON = "LongDurationDialog.KEY_CHAIRPERSON";

    private BTConferencingAPI mBTConfAPI;
    private ConferenceServiceCallBack mConfControl;
    private String mConfId;
    private boolean mIsChairperson;

    /**
     * Used when the framework re-creates the dialog: the API and the conference control then come
     * from the application and the activity, the id and the role from the arguments.
     */
    public LongDurationDialog() {
    }

    /**
     * The API and the conference control are supplied by the caller and kept in fields; the
     * conference id and the role are kept in the arguments.
     */
    public LongDurationDialog(BTConferencingAPI api, ConferenceServiceCallBack control, String confId, boolean isChairperson) {
        mBTConfAPI = api;
        mConfControl = control;
        Bundle args = new Bundle();
        args.putString(KEY_CONF_ID, confId);
        args.putBoolean(KEY_CHAIRPERSON, isChairperson);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null API means the no-argument constructor was used, so both the API and the control
        // are fetched here. The hosting activity must implement ConferenceServiceCallBack, or the
        // cast throws.
        if (mBTConfAPI == null) {
            mBTConfAPI = ((DolbyApplication) getActivity().getApplication()).getBTConferencingAPI();
            mConfControl = (ConferenceServiceCallBack) getActivity();
        }
        mConfId = getArguments().getString(KEY_CONF_ID);
        mIsChairperson = getArguments().getBoolean(KEY_CHAIRPERSON);
        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.longDurationTitle))
                .setMessage(R.string.longDurationMsg)
                .setPositiveButton(getString(R.string.btn_continueTheMeeting),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // The result of the reset is ignored on success and on failure, and
                            // the dialog closes right after the request is sent.
                            mBTConfAPI.resetAutoBreakdown(mConfId, "RESET", new Callback<ConferenceControlResponse>() {
                                @Override
                                public void success(ConferenceControlResponse conferenceControlResponse, Response response) {

                                }

                                @Override
                                public void failure(RetrofitError retrofitError) {

                                }
                            });
                            dismiss();
                        }
                    })
                .setNegativeButton(getString(mIsChairperson?R.string.btn_chairLeave:R.string.btn_particpantLeave),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                if (mIsChairperson) {
                                    mConfControl.endConference();
                                } else {
                                    mConfControl.leaveConference();
                                }
                                dismiss();
                            }
                        })
                .create();
    }
}
