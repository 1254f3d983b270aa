/*
 * Prompts for a new display name for the item with the given id and passes the entered text to a
 * NameChange handler when Update is pressed. The handler comes from the constructor or, after
 * re-creation, from the target fragment; the id always comes from the arguments.
 */
package com.bt.voiceapps.dolby.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import com.bt.voiceapps.dolby.R;

public class NameChangeDialog extends DialogFragment {

    public interface NameChange {
        void changeName(long id, String name);
    }

    private static final String KEY_ID = "NameChangeDialog.KEY_ID";

    /**
     * Set by the two-argument constructor. When that constructor was not used, onCreateDialog
     * fills it from the target fragment.
     */
    NameChange mApi;
    private long id;

    /**
     * Used when the framework re-creates the dialog; mApi is then the target fragment and the id
     * comes from the arguments.
     */
    public NameChangeDialog() {
    }

    public NameChangeDialog(NameChange api, long id) {
        mApi = api;
        Bundle args = new Bundle();
        args.putLong(KEY_ID, id);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The target fragment must implement NameChange when this path is taken, or the cast
        // throws.
        if (mApi == null)
            mApi = (NameChange) getTargetFragment();
        id = getArguments().getLong(KEY_ID);
        // The input field starts empty, and Update passes whatever is typed, including an empty
        // string, without checking it.
        final EditText nameInput = new EditText(getActivity());
        nameInput.requestFocus();
        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.editRosterTitle))
                .setView(nameInput)
                .setPositiveButton(getString(R.string.btn_update),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mApi.changeName(id, nameInput.getText().toString());
                            }
                        }
                )
                .setNegativeButton(getString(R.string.btn_cancel),
                        new DialogInterface.OnClickListener() {
                            // Cancel does nothing beyond closing the dialog, so changeName is not
                            // called.
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }
                )
                .create();
    }
}
