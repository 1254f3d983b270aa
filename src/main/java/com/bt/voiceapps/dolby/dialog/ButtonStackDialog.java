/*
 * Shows a titled dialog with an optional HTML message above a vertical list of button rows, whose
 * labels come from a string-array resource. newInstance packs the resource ids and the per-row
 * flags into the arguments. onCreateDialog reads them back and builds a ButtonStackAdapter for the
 * list. When a row is tapped, the dialog id and the row index go to the hosting activity, which
 * onAttach stored as the ButtonStackListener.
 */
package com.bt.voiceapps.dolby.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bt.voiceapps.dolby.R;

public class ButtonStackDialog extends DialogFragment {

    boolean[] mItemsDisabled;
    ButtonStackListener mListener;
    private static String DIALOG_ID = "dialog_id";
    private static String TITLE_ID = "title_id";
    private static String ITEMS_ID = "items_id";
    private static String ITEMS_DISABLED_ID = "items_disabled_id";
    private static String ITEMS_RED_ID = "items_red_id";
    private static String MESSAGE_ID = "message_id";

    /**
     * Displays a dialog with items provided by a String[].
     */

    public static ButtonStackDialog newInstance(int dialog_id, int title_id, int items_id, boolean[] items_red) {
        // Passes message id 0, which onCreateDialog treats as no message, and null disabled flags,
        // which the adapter turns into all rows enabled.
        return newInstance(dialog_id, title_id, 0, items_id, null, items_red);
    }
    /**
     * Everything goes into the arguments bundle, so a re-created fragment builds the same dialog.
     * items_id is a string-array resource id, and title_id and message_id are string resource ids.
     */
    public static ButtonStackDialog newInstance(int dialog_id, int title_id, int message_id, int items_id, boolean[] items_disabled, boolean[] items_red) {
        ButtonStackDialog bsd = new ButtonStackDialog();
        Bundle bundle = new Bundle();
        bundle.putInt(DIALOG_ID, dialog_id);
        bundle.putInt(TITLE_ID, title_id);
        bundle.putInt(ITEMS_ID, items_id);
        bundle.putBooleanArray(ITEMS_DISABLED_ID, items_disabled);
        bundle.putBooleanArray(ITEMS_RED_ID, items_red);
        bundle.putInt(MESSAGE_ID, message_id);
        bsd.setArguments(bundle);
        return bsd;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        ButtonStackAdapter adapter = new ButtonStackAdapter(activity,
                activity.getResources().getStringArray(getArguments().getInt(ITEMS_ID)),
                getArguments().getBooleanArray(ITEMS_DISABLED_ID), getArguments().getBooleanArray(ITEMS_RED_ID));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = activity.getLayoutInflater();

        final View view = inflater.inflate(R.layout.dialog_layout, null);
        builder.setView(view);

        TextView message = view.findViewById(R.id.msg);
        // Only a positive id counts as a message. With 0 the message view and the divider are both
        // hidden, and the list sits right under the title.
        if (getArguments().getInt(MESSAGE_ID) > 0) {
            message.setText(Html.fromHtml(getString(getArguments().getInt(MESSAGE_ID))));
        }
        else {
            view.findViewById(R.id.divider).setVisibility(View.GONE);
            message.setVisibility(View.GONE);

        }
        builder.setTitle(getArguments().getInt(TITLE_ID));
        final Dialog dialog = builder.create();

        final ListView list = view.findViewById(R.id.buttonList);
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // position is the index in the string array. Disabled rows never reach this point
                // because the adapter reports them as not enabled.
                mListener.dialogOptionSelected(dialog, getArguments().getInt(DIALOG_ID), position);
            }
        });

        return dialog;
    }

    /**
     * The hosting activity must implement ButtonStackListener, or this cast throws
     * ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mListener = (ButtonStackListener)activity;
    }

    public interface ButtonStackListener {
        /**
         * dialog_id is the id the caller passed to newInstance, so one listener can tell several
         * dialogs apart, and index is the row position. The dialog is not dismissed on a tap; the
         * listener receives it and can close it.
         */
        void dialogOptionSelected(Dialog dialog, int dialog_id, int index);
    }
}
