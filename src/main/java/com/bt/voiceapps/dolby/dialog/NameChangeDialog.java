package com.bt.voiceapps.dolby.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import com.bt.voiceapps.dolby.R;

/**
 * Asks for a new name for the entry identified by id and passes it to mApi.
 */
public class NameChangeDialog extends DialogFragment {

    public interface NameChange {
        void changeName(long id, String name);
    }

    NameChange mApi;
    private long id;

    public NameChangeDialog(NameChange mApi, long id) {
        this.mApi = mApi;
        this.id = id;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The input is created in code and starts empty.
        final EditText nameInput = new EditText(getActivity());
        nameInput.requestFocus();
        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.editRosterTitle))
                .setView(nameInput)
                .setPositiveButton(getString(R.string.btn_update),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The text is passed as typed, with no check, so it may be empty.
                                // mApi is called only on update.
                                mApi.changeName(id, nameInput.getText().toString());
                            }
                        }
                )
                .setNegativeButton(getString(R.string.btn_cancel),
                        new DialogInterface.OnClickListener() {
                            // Cancel only closes the dialog, and mApi is not called.
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }
                )
                .create();
    }
}
