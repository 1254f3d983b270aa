/*
 * Asks whether mobile data may be used to join a meeting. Yes stores the preference as true and,
 * if a target fragment is set, reports back to it through onActivityResult. No only closes the
 * dialog.
 */
package com.bt.voiceapps.dolby.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.activity.Preferences;

public class MobileDataDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.join_meeting_update_mobile_title)
                .setMessage(R.string.join_meeting_update_mobile_msg)
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The preference is written before the target is told, so the target
                        // already sees the new value when it reacts. The target receives
                        // resultCode 1 and the activity's intent.
                        Preferences.setBooleanPreference(getActivity(), Preferences.PREF_USE_MOBILE_DATA, true);
                        if (getTargetFragment() != null) {
                            getTargetFragment().onActivityResult(getTargetRequestCode(), 1, getActivity().getIntent());
                        }
                    }
                })
                .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                    // Leaves the preference and the target fragment untouched, so declining is not
                    // reported back.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
