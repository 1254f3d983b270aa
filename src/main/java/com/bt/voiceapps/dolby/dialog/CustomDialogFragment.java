/*
 * Builds a plain Dialog from the custom dialog layout: a title, an HTML message with clickable
 * links, and up to three buttons, each shown only when its text is given. newInstance stores the
 * request code, the texts and the title in the arguments, and onCreateDialog reads them back. Each
 * button press goes through buttonClicked, either to a target fragment's onActivityResult or to
 * the ButtonStackListener taken from the context in onAttach.
 */
package com.bt.voiceapps.dolby.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.bt.voiceapps.dolby.R;

public class CustomDialogFragment extends DialogFragment {
    /**
     * Reuses ButtonStackDialog's listener type, so an activity that already handles button-stack
     * dialogs also receives these button presses.
     */
    private ButtonStackDialog.ButtonStackListener mListener;
    private static final String FIRST_BUTTON_TEXT = "firstButtonText";
    private static final String SECOND_BUTTON_TEXT = "secondButtonText";
    private static final String THIRD_BUTTON_TEXT = "thirdButtonText";
    private static final String DIALOG_MESSAGE = "dialogMessage";
    private static final String DIALOG_TITLE = "dialogTitle";
    private static final int DIALOG_THIRD_BUTTON_PRESSED = 300;
    /**
     * This holds the caller's request code. It is delivered to the listener as dialog_id.
     */
    private static final String REQUEST_CODE = "resultCode";
    /**
     * Button codes are delivered as the index, or as the resultCode for a target fragment. For
     * example, the second button of a dialog created with request code 5 reaches the listener as
     * (dialog, 5, 200).
     */
    public static final int DIALOG_FIRST_BUTTON_PRESSED = 100;
    public static final int DIALOG_SECOND_BUTTON_PRESSED = 200;

    public static CustomDialogFragment newInstance(int requestCode, String dialogTitle, String dialogMessage, String firstButtonText) {
        return newInstance(requestCode, dialogTitle, dialogMessage, firstButtonText, null, null);
    }

    public static CustomDialogFragment newInstance(int requestCode, String dialogTitle, String dialogMessage, String firstButtonText, String secondButtonText) {
        return newInstance(requestCode, dialogTitle, dialogMessage, firstButtonText, secondButtonText, null);
    }

    /**
     * A null button text means the button is not shown. The shorter overloads pass null for the
     * buttons they omit.
     */
    public static CustomDialogFragment newInstance(int requestCode, String dialogTitle, String dialogMessage, String firstButtonText, String secondButtonText, String thirdButtonText) {
        CustomDialogFragment dialogFragment = new CustomDialogFragment();
        Bundle param = new Bundle();
        param.putInt(REQUEST_CODE, requestCode);
        param.putString(FIRST_BUTTON_TEXT, firstButtonText);
        param.putString(SECOND_BUTTON_TEXT, secondButtonText);
        param.putString(THIRD_BUTTON_TEXT, thirdButtonText);
        param.putString(DIALOG_TITLE, dialogTitle);
        param.putString(DIALOG_MESSAGE, dialogMessage);
        dialogFragment.setArguments(param);
        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Activity activity = getActivity();
        Bundle bundle = getArguments();

        // With no arguments or no activity, the method returns null and no dialog is built.
        if (bundle != null && activity != null) {
            String title = bundle.getString(DIALOG_TITLE);
            String dialogMessage = bundle.getString(DIALOG_MESSAGE);
            LayoutInflater inflater = LayoutInflater.from(activity);
            final Dialog dlg = new Dialog(activity);
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The dialog starts out non-cancelable, so only its buttons close it. The check on
            // firstButtonText below relaxes this.
            dlg.setCanceledOnTouchOutside(false);
            dlg.setCancelable(false);

            // Inflate the dialog layout
            View dialogLayout = inflater.inflate(R.layout.dialog, null);
            String firstButtonText = bundle.getString(FIRST_BUTTON_TEXT);
            String secondButtonText = bundle.getString(SECOND_BUTTON_TEXT);
            String thirdButtonText = bundle.getString(THIRD_BUTTON_TEXT);
            // setButton makes each button with text visible and gives it its code. Buttons with
            // null text keep the state the layout gives them.
            if (firstButtonText != null) {
                setButton(dialogLayout, R.id.dialog_first_button, dlg, DIALOG_FIRST_BUTTON_PRESSED, firstButtonText);
            }
            if (secondButtonText != null) {
                setButton(dialogLayout, R.id.dialog_second_button, dlg, DIALOG_SECOND_BUTTON_PRESSED, secondButtonText);

            }
            if (thirdButtonText != null) {
                setButton(dialogLayout, R.id.dialog_third_button, dlg, DIALOG_THIRD_BUTTON_PRESSED, thirdButtonText);

            }
            // Without a first button the dialog is made cancelable, so the back key can close it.
            if (firstButtonText == null) {
                dlg.setCancelable(true);
            }

            dlg.setContentView(dialogLayout);
            TextView titleTextView = dialogLayout.findViewById(R.id.dialog_title);
            titleTextView.setText(title);
            TextView messageTextView = dialogLayout.findViewById(R.id.dialog_content);
            // The message is parsed as HTML, and LinkMovementMethod makes the links in it respond
            // to taps.
            messageTextView.setText(Html.fromHtml(dialogMessage));
            messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
            return dlg;
        }
        return null;
    }

    /**
     * The lambda captures buttonCode, so each button reports its own fixed code: 100, 200 or 300.
     */
    private void setButton(View rootView, int buttonViewId, final Dialog dlg, final int buttonCode, String buttonText) {
        Button btn = rootView.findViewById(buttonViewId);
        btn.setVisibility(View.VISIBLE);
        // buttonCode is the button's code, 100, 200 or 300.
        btn.setOnClickListener(view -> buttonClicked(dlg, buttonCode));
        btn.setText(buttonText);

    }

    /**
     * A target fragment takes priority. It gets the target request code, the button code as
     * resultCode and the activity's intent as data. Otherwise the listener gets the stored request
     * code and the button code. Neither path dismisses the dialog.
     */
    private void buttonClicked(Dialog dialog, int buttonCode) {
        if (getTargetFragment() != null && getActivity() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), buttonCode, getActivity().getIntent());
        } else if(getArguments() != null){
            mListener.dialogOptionSelected(dialog, getArguments().getInt(REQUEST_CODE), buttonCode);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        /*
         * If a listener is already set, don't try to get it from the context.
         */
        if (mListener != null) {
            return;
        }

        try {
            mListener = (ButtonStackDialog.ButtonStackListener) context;
        } catch (ClassCastException e) {
            // When a target fragment is set, a context that is not a listener is accepted.
            // mListener then stays null, and buttonClicked uses the target-fragment path.
            if(getTargetFragment() != null) {
                /*
                 * If using setTargetFragment, don't throw an exception if the
                 * context doesn't match
                 */
            } else {
                throw new ClassCastException();
            }
        }
    }

    public interface CustomDialogListener {
        void buttonPressed(Dialog dialog, int notAgreed, int pressed);
    }
}
