package com.bt.voiceapps.dolby.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import com.bt.voiceapps.dolby.R;

/**
 * Dialog to inform users when waiting room is disabled so they can leave conf.
 * 
 */
public class WaitingRoomDisabledDialog extends DialogFragment {


    private LeaveConferenceCallback cb;

    /**
     * Used when the framework re-creates the dialog; the callback is then the activity.
     */
    public WaitingRoomDisabledDialog() {
    }

    /**
     * The callback is invoked when the user chooses to leave, so it must not be null.
     */
    public WaitingRoomDisabledDialog(WaitingRoomDisabledDialog.LeaveConferenceCallback cb) {
        this.cb = cb;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (cb == null)
            cb = (LeaveConferenceCallback) getActivity();
        EditText connectView = new EditText(getActivity());
        connectView.requestFocus();
        // The dialog cannot be cancelled, so the leave button is the only way to close it. The
        // fragment's own flag is what its dialog gets, so it is cleared too.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.locked_conference_dialog_title)
                .setMessage(R.string.locked_conference_dialog_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.meeting_leave_btn,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The host decides how the participant leaves. The button then
                                // closes the dialog.
                                cb.participantLeave();

                            }
                        }).create();
    }

    public interface LeaveConferenceCallback {
        void participantLeave();
    }

}
