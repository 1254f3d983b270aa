package com.bt.voiceapps.dolby.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.bt.voiceapps.dolby.R;

/**
 * Tells the user that a SIP invite failed. Retry goes back to the host, which reopens the join
 * dialog with the last details; cancel only closes this dialog.
 */
public class SipJoinErrorDialog extends DialogFragment {

    public interface SipJoinErrorNotification {
        /**
         * Offer the SIP join dialog again with the last name and URI.
         */
        void sipRetry();
    }

    private SipJoinErrorNotification mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.sip_join_error_title)
                .setMessage(R.string.sip_join_error_msg)
                .setPositiveButton(R.string.btn_try_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.sipRetry();
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .create();
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        // The host activity must implement SipJoinErrorNotification.
        mListener = (SipJoinErrorNotification) ctx;
    }
}
