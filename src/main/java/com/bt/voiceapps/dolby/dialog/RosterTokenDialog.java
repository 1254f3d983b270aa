/*
 * Shows a dialog displaying a roster token, passed in through the fragment arguments, with one
 * done button that dismisses it. Building the dialog also sends an in-call line recon analytics
 * event.
 */
package com.bt.voiceapps.dolby.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.analytics.AnalyticEvent;
import com.bt.voiceapps.dolby.analytics.Analytics;

/**
 * Dialog showing the dial-in line recon token.
 *
 */
public class RosterTokenDialog extends DialogFragment {
    /**
     * Argument key for the token; arguments are restored when the framework re-creates the
     * fragment, while fields are not.
     */
    private static final String KEY_ROSTER_TOKEN = "RosterTokenDialog.KEY_ROSTER_TOKEN";

    /**
     * Used when the framework re-creates the dialog; the token comes from the arguments.
     */
    public RosterTokenDialog() {
    }

    /**
     * Keeps the token in the arguments rather than a field, so a copy made through the empty
     * constructor can still read it.
     */
    public RosterTokenDialog(String rosterToken) {
        Bundle args = new Bundle();
        args.putString(KEY_ROSTER_TOKEN, rosterToken);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // No parent is given because the AlertDialog hosts the view through setView.
        View view = inflater.inflate(R.layout.dialog_roster_token, null);

        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.dialin_token_title))
                .setView(view)
                .setNegativeButton(R.string.btn_done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                }).create();

        ((TextView) view.findViewById(R.id.rosterToken)).setText(getArguments().getString(KEY_ROSTER_TOKEN));

        // Sent on each onCreateDialog call, so a re-created dialog sends the event again.
        Analytics.from(this).sendEvent(AnalyticEvent.InCallLineRecon);

        return dialog;
    }
}
