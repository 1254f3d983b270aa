/*
 * An alert dialog with one, two or three buttons, configured entirely through arguments set by
 * newInstance. A button press goes to the target fragment's onActivityResult when a target
 * fragment is set. Otherwise it goes to the host activity, which must then implement
 * CustomDialogListener.
 */
package com.bt.voiceapps.dolby.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class CustomDialogFragment extends DialogFragment {
	/**
	 * Values for DIALOG_TYPE; any other value is shown as a one-button dialog.
	 */
	public static final int ONE_BUTTON_DIALOG = 1;
	public static final int TWO_BUTTON_DIALOG = 2;
	public static final int THREE_BUTTON_DIALOG = 3;
	
	/**
	 * Button ids: these go to the listener as buttonId, or to onActivityResult as its result code.
	 */
	public static final int DIALOG_BUTTON_ONE_PRESSED = 100;
	public static final int DIALOG_BUTTON_TWO_PRESSED = 200;
	public static final int DIALOG_BUTTON_THREE_PRESSED = 300;
	
	public static final String DIALOG_TYPE = "dialogType";
	public static final String RESULT_CODE = "resultCode";
	public static final String DIALOG_TITLE = "dialogTitle";
	public static final String DIALOG_MESSAGE = "dialogMessage";
	public static final String BUTTON_ONE_TEXT = "buttonOneText";
	public static final String BUTTON_TWO_TEXT = "buttonTwoText";
	public static final String BUTTON_THREE_TEXT = "buttonThreeText";
	
	/**
	 * Receives the pressed button id and the RESULT_CODE argument, which lets one activity tell
	 * its dialogs apart.
	 */
	public interface CustomDialogListener {
		void buttonPressed(int buttonId, int resultCode);
	}
	
	/**
	 * Set from the host activity in onAttach. It stays null when the activity does not implement
	 * the interface but a target fragment is set.
	 */
	private CustomDialogListener mListener;
	
	/**
	 * The shorter overloads pass null for the button texts they do not take.
	 */
	public static DialogFragment newInstance(int type, int resultCode, String title, String message,
		String buttonOneText) {
		return newInstance(type, resultCode, title, message, buttonOneText, null);
	}
	
	public static DialogFragment newInstance(int type, int resultCode, String title, String message,
		String buttonOneText, String buttonTwoText) {
		return newInstance(type, resultCode, title, message, buttonOneText, buttonTwoText, null);
	}
	
	public static DialogFragment newInstance(int type, int resultCode, String title, String message,
			String buttonOneText, String buttonTwoText, String buttonThreeText) {
		// Create a new instance of CustomDialogFragment
		CustomDialogFragment frag = new CustomDialogFragment();
		
		// Store info about the dialog in an arguments bundle
		Bundle args = new Bundle();
		args.putInt(DIALOG_TYPE, type);
		args.putInt(RESULT_CODE, resultCode);
		args.putString(BUTTON_ONE_TEXT, buttonOneText);
		args.putString(BUTTON_TWO_TEXT, buttonTwoText);
		args.putString(BUTTON_THREE_TEXT, buttonThreeText);
		args.putString(DIALOG_TITLE, title);
		args.putString(DIALOG_MESSAGE, message);
		frag.setArguments(args);
		return frag;
	}
	
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
    	// A two- or three-button dialog reads its extra button texts only in its own case.
    	int type = getArguments().getInt(DIALOG_TYPE);
    	String title = getArguments().getString(DIALOG_TITLE);
    	String message = getArguments().getString(DIALOG_MESSAGE);
    	
    	String buttonOneText = getArguments().getString(BUTTON_ONE_TEXT);
    	
        switch(type) {
        case TWO_BUTTON_DIALOG:
        	String buttonTwoText = getArguments().getString(BUTTON_TWO_TEXT);

	        return new AlertDialog.Builder(getActivity())
	        	.setTitle(title)
	        	.setMessage(message)
	        	.setPositiveButton(buttonOneText, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							buttonClicked(DIALOG_BUTTON_ONE_PRESSED);
						}
					}
				)
				.setNegativeButton(buttonTwoText, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							buttonClicked(DIALOG_BUTTON_TWO_PRESSED);
						}
					}
				)
	        .create();

        case THREE_BUTTON_DIALOG:
        	String buttonTwoText3 = getArguments().getString(BUTTON_TWO_TEXT);
        	String buttonThreeText3 = getArguments().getString(BUTTON_THREE_TEXT);

	        return new AlertDialog.Builder(getActivity())
	        	.setTitle(title)
	        	.setMessage(message)
	        	.setPositiveButton(buttonOneText, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							buttonClicked(DIALOG_BUTTON_ONE_PRESSED);
						}
					}
				)
				.setNegativeButton(buttonTwoText3, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							buttonClicked(DIALOG_BUTTON_TWO_PRESSED);
						}
					}
				)
				.setNeutralButton(buttonThreeText3, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							buttonClicked(DIALOG_BUTTON_THREE_PRESSED);
						}
					}
				)
	        .create();
        	
        	
        // The one-button case falls through to the default, so unknown types build the same
        // single-button dialog.
        case ONE_BUTTON_DIALOG:
        
        default:	        
	        return new AlertDialog.Builder(getActivity())
	        	.setTitle(title)
	        	.setMessage(message)
	        	.setPositiveButton(buttonOneText, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							buttonClicked(DIALOG_BUTTON_ONE_PRESSED);
						}
					}
				)
	        .create();
        }
    }
    
    /**
     * The target fragment is checked first. It receives the target request code, the button id as
     * its result code and the activity's intent, and the RESULT_CODE argument is not passed to it.
     * Otherwise the listener is called: for example, a dialog created with result code 7 whose
     * second button is pressed calls buttonPressed(200, 7).
     */
    private void buttonClicked(int buttonId) {
    	if (getTargetFragment() != null) {
    		getTargetFragment().onActivityResult
			(
				getTargetRequestCode(), 
				buttonId,
				getActivity().getIntent()
			);
    	} else {
    		mListener.buttonPressed(buttonId, getArguments().getInt(RESULT_CODE));
    	}
    }
    
    /**
     * A host that does not implement the listener is only rejected when no target fragment is set.
     * This means the target must be set before the dialog attaches.
     */
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	try {
    		mListener = (CustomDialogListener)activity;
    	} catch (ClassCastException ex) {
    		if (getTargetFragment() == null) {
    			throw new ClassCastException("CustomDialogFragment:: Unable to attach to Activity " + activity.getClass().getName());
    		}
    	}
    }
}
