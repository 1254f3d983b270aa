/*
 * Shows the chairperson sign-in form with name, email and passcode fields, and fills name and
 * email from stored preferences. In onActivityCreated the views are looked up through the
 * activity, the labels are set to their default text and colour, and the listeners are wired. A
 * watcher on the name field marks the label and disables the sign-in button while the name holds
 * unsupported characters. A sign-in click runs validateDataEntry, which marks every bad field in
 * red, and calls getMeetingDetails only when all three fields pass. Cancel returns to the
 * join-meeting screen.
 */
package com.bt.voiceapps.dolby.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.activity.Preferences;
import com.bt.voiceapps.dolby.util.ValidationUtil;

/******************************************************************************
 * Allows a chairperson to sign into a meeting by entering:
 *  - Name
 *  - Email
 *  - Chairperson Passcode
 *
 */
public class SignInFragment extends MeetingFragment {

	public final static String EXTRA_CHAIRPERSON_NAME  = "com.bt.voiceapps.dolby.fragment.EXTRA_CHAIRPERSON_NAME";
	public final static String EXTRA_CHAIRPERSON_EMAIL = "com.bt.voiceapps.dolby.fragment.EXTRA_CHAIRPERSON_EMAIL";

	private TextView mNameLabel;
	private TextView mEmailLabel;
	private TextView mPasscodeLabel;
	/**
	 * Read both by validateDataEntry and by the sign-in click handler; errors for each field show
	 * on the matching label above.
	 */
	private EditText mName;
	private EditText mEmail;
	private EditText mPasscode;


	/**
	 * Android re-creates fragments through a public no-argument constructor, so this constructor
	 * must stay.
	 */
	public SignInFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The container is passed as false for attachToRoot because the fragment manager attaches
		// the returned view itself.
		return inflater.inflate(R.layout.signin_meetme, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// Views are found through the activity rather than the fragment's own view, so these ids
		// must be unique in the activity's whole hierarchy.
		final Activity act = getActivity();
		mNameLabel        = (TextView)act.findViewById(R.id.signinNameLabel);
		mName             = (EditText)act.findViewById(R.id.signinName);
		mEmailLabel       = (TextView)act.findViewById(R.id.signinEmailLabel);
		mEmail            = (EditText)act.findViewById(R.id.signinEmail);
		mPasscodeLabel    = (TextView)act.findViewById(R.id.signinChaircodeLabel);
		mPasscode         = (EditText)act.findViewById(R.id.signinChaircode);
		// Each label starts in its default text and dark grey; validateDataEntry later switches
		// each label between this state and a red error text.
		mNameLabel.setText(R.string.signinName);
		mNameLabel.setTextColor(getResources().getColor(R.color.dolbyDarkGrey));
		mEmailLabel.setText(R.string.signinEmail);
		mEmailLabel.setTextColor(getResources().getColor(R.color.dolbyDarkGrey));
		mPasscodeLabel.setText(R.string.signinChairpersonPasscode);
		mPasscodeLabel.setTextColor(getResources().getColor(R.color.dolbyDarkGrey));

		// An empty default is used when no preference is stored, so the field starts blank.
		mName.setText(Preferences.getStringPreference(act, Preferences.PREF_NAME, ""));
		mEmail.setText(Preferences.getStringPreference(act, Preferences.PREF_CHAIRPERSON_EMAIL, ""));

		// Final so that the anonymous listeners below can reach the button.
		final Button signin = (Button) act.findViewById(R.id.btnSignin);

		mName.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(final Editable s) {
            	// When the result is non-empty, for example one character long, its length of 1 is
            	// above 0. The label then gets the unsupported-name text formatted with those
            	// characters, and the button is disabled until the name is fixed.
            	String invalidNameChars = ValidationUtil.getInvalidNameChars(s.toString());
            	setStyles(invalidNameChars.length() > 0, mNameLabel, null, getString(R.string.signinName), "", String.format(getString(R.string.signinNameUnsupported), invalidNameChars), "");
            	if (invalidNameChars.length() > 0){
            		disableView(signin);
            	} else {
            		enableView(signin);
            	}
            }

            // Dummy methods - not used.
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}
            public void onTextChanged    (final CharSequence s, final int start, final int before,final int count) {}
        });


		signin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Perform data entry validation checks before proceeding.
				if (validateDataEntry()){
					// Email is trimmed here as it is in validateDataEntry, so the value that was
					// checked is the value sent; the name is passed exactly as typed.
					getMeetingDetails(act, mPasscode.getText().toString().trim(), mEmail.getText().toString().trim(), mName.getText().toString(),0,false);
				}
			}
		});

		Button cancel = (Button) act.findViewById(R.id.btnCancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// No bundle is passed, so the join screen gets no data from this form.
				getActivityCallback().onNextFragmentSelected(FragmentId.FRAGMENT_JOIN_MEETING, null);
			}
		});

	}

	/**
	 * Validate the data entry in a screen by screen fashion, so that if an
	 * error exists for a data enter field the relevant text label associated
	 * with it is changed to a suitable error message as well as being coloured
	 * red.
	 *
	 *
	 * @return Whether the data entry is valid.
	 */
	private boolean validateDataEntry(){
		// The result starts true and is only ever cleared. All three checks run even after one
		// fails, so every bad field is marked in a single pass.
		boolean valid = true;

		String name       = mName.getText().toString();
		String email      = mEmail.getText().toString();
		String passcode   = mPasscode.getText().toString();

		// Name
		if (name == null || name.length() < 1){
			valid = false;
			// Only emptiness is checked here, so a name of two spaces has length 2 and passes.
			mNameLabel.setText(R.string.signinNameError);
			mNameLabel.setTextColor(Color.RED);
		} else {
			mNameLabel.setText(R.string.signinName);
			mNameLabel.setTextColor(getResources().getColor(R.color.dolbyDarkGrey));
		}

		// Email
		if (email == null||!ValidationUtil.isValidEmail(email.trim())){
			// The email is checked on its trimmed text, so surrounding spaces alone do not make it
			// invalid.
			valid = false;
			mEmailLabel.setText(R.string.signinEmailError);
			mEmailLabel.setTextColor(Color.RED);
		} else {
			mEmailLabel.setText(R.string.signinEmail);
			mEmailLabel.setTextColor(getResources().getColor(R.color.dolbyDarkGrey));
		}

		// Passcode - must be numeric
		if (passcode == null || !passcode.matches("^[0-9]+$")){
			// The pattern needs at least one digit and nothing else: "1234" passes, while "", "12
			// 34" and " 1234" fail, because the passcode is not trimmed before this check.
			valid = false;
			mPasscodeLabel.setText(R.string.signinChairpersonPasscodeError);
			mPasscodeLabel.setTextColor(Color.RED);
		} else {
			// Restores the default label, which clears a red error from an earlier failed attempt
			// once the field is corrected.
			mPasscodeLabel.setText(R.string.signinChairpersonPasscode);
			mPasscodeLabel.setTextColor(getResources().getColor(R.color.dolbyDarkGrey));
		}

		return valid;
	}

}
