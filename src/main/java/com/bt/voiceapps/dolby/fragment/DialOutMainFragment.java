/*
 * Collects the user's mobile number and country so the conference can call them. setCountry fills
 * the country label and dialling prefix from the data manager, first from the saved mobile country
 * and later from SelectCountryActivity. Call Me is enabled only while the number field has text.
 * Pressing it can save the number, prefix and country, then hides the keyboard and starts
 * DialoutActivity with the fragment arguments plus the number and prefix.
 */
package com.bt.voiceapps.dolby.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.bt.voiceapps.dolby.DolbyApplication;
import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.activity.DialoutActivity;
import com.bt.voiceapps.dolby.activity.Preferences;
import com.bt.voiceapps.dolby.activity.SelectCountryActivity;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Country;

public class DialOutMainFragment extends GroupFragment {

	private Activity mActivity;

	/**
	 * Request code for SelectCountryActivity, checked in onActivityResult.
	 */
	public static int DIALOG_COUNTRY_PICKER = 100;

	/**
	 * Intent extra keys under which handleCallMe passes the typed number and the shown prefix.
	 */
	public static String NUMBER_TO_CALL = "NUMBER_TO_CALL";

	public static String PREFIX = "PREFIX";

	private Switch saveMobileSwitch;

	private Button btnCallMe;

	private TextView selectCountry;

	private String mCountry;

	private EditText mobileField;

	private TextView prefix;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dial_out_main, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mActivity = getActivity();
		selectCountry = (TextView) mActivity.findViewById(R.id.selectCountry);
		prefix = (TextView) mActivity.findViewById(R.id.mobilePrefix);
		mobileField = (EditText) mActivity.findViewById(R.id.mobileNumberField);
		// Prefills the last saved mobile number, or empty when none was saved.
		mobileField.setText(Preferences.getStringPreference(mActivity, Preferences.PREF_MOBILE_NUMBER, ""));
		saveMobileSwitch = (Switch) mActivity.findViewById(R.id.saveMobileSwitch);

		btnCallMe = (Button) mActivity.findViewById(R.id.btnCallMe);

		btnCallMe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty field does nothing, so no call starts and nothing is saved.
				if (!mobileField.getText().toString().equals("")) {
					// Saving happens only with the switch on and before the call starts, so the
					// stored number, prefix and country match what is sent on.
					if (saveMobileSwitch.isChecked()) {
						Preferences.setStringPreference(mActivity, Preferences.PREF_MOBILE_NUMBER, mobileField.getText().toString());
						Preferences.setStringPreference(mActivity, Preferences.PREF_MOBILE_COUNTRY_PREFIX, prefix.getText().toString());
						// Takes the country name from the label "Name (prefix)" by cutting just
						// before " (", so "United Kingdom (+44)" becomes "United Kingdom". The
						// "choose country" label has no "(" and stores an empty country.
						int prefixStart = selectCountry.getText().toString().indexOf("(");
						Preferences.setStringPreference(mActivity, Preferences.PREF_MOBILE_COUNTRY,
						        prefixStart > 0 ? selectCountry.getText().toString().substring(0, prefixStart - 1) : "");
					}
					handleCallMe();
				}
			}
		});
		mobileField.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// Any text, even spaces, enables Call Me; clearing the field disables it.
				boolean hasNumber = s.toString().equals("") ? false : true;
				if (hasNumber) {
					btnCallMe.setEnabled(true);
				} else {
					btnCallMe.setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Nothing to do
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Nothing to do
			}
		});

		// Enable btnCallMe if user's mobile is set, not if a mobile is in text field.
		boolean enabled = !Preferences.getStringPreference(mActivity, Preferences.PREF_MOBILE_NUMBER, "").equals("") ? Preferences.isPreferenceSet(
		        Preferences.PREF_MOBILE_NUMBER, mActivity) : false;

		btnCallMe.setEnabled(enabled);

		selectCountry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent setCountry = new Intent(mActivity, SelectCountryActivity.class);

				Bundle extras = new Bundle();
				extras.putString(SelectCountryActivity.CURRENT_COUNTRY, (mCountry != null ? mCountry : Preferences.getStringPreference(mActivity,
				        Preferences.PREF_MOBILE_COUNTRY, "United Kingdom")));

				setCountry.putExtras(extras);
				startActivityForResult(setCountry, DIALOG_COUNTRY_PICKER);
			}
		});
		// The saved mobile country is shown first, or United Kingdom when none is saved; an
		// unknown name shows the choose-country label and an empty prefix.
		setCountry(Preferences.getStringPreference(mActivity, Preferences.PREF_MOBILE_COUNTRY, "United Kingdom"));
	}

	protected void handleCallMe() {

		// The keyboard is closed before leaving for DialoutActivity.
		hideKeypad();

		Intent intent = new Intent(mActivity, DialoutActivity.class);
		// Carries the fragment arguments along with the number and prefix.
		intent.putExtras(getArguments());
		intent.putExtra(NUMBER_TO_CALL, mobileField.getText().toString());
		intent.putExtra(PREFIX, prefix.getText().toString());
		startActivity(intent);
	}

	private void hideKeypad() {
		InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		
		// Two requests with different flags: HIDE_IMPLICIT_ONLY hides a keyboard shown implicitly,
		// and HIDE_NOT_ALWAYS also hides one that was not forced open.
		imm.hideSoftInputFromWindow(mobileField.getApplicationWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
		imm.hideSoftInputFromWindow(mobileField.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Here we just dynamically change what is seen on the page
		if (requestCode == DIALOG_COUNTRY_PICKER && resultCode == SelectCountryActivity.RESULT_OK) {
			mCountry = data.getStringExtra(SelectCountryActivity.COUNTRY_SET);
			// A real country clears the typed number, which through the text watcher also disables
			// Call Me until a number is typed for the new prefix; an empty result is ignored.
			if (!mCountry.equals("")) {
				mobileField.setText("");
				setCountry(mCountry);
			}
		}
	}

	/**
	 * Shows a known country as "Name (prefix)" with its flag icon and copies its prefix to the
	 * prefix view. Otherwise it shows the choose-country text, no icon and an empty prefix, which
	 * the Call Me save step then stores as an empty country.
	 */
	private void setCountry(String country) {
		TextView selected = (TextView) mActivity.findViewById(R.id.selectCountry);
		DolbyApplication dolbyApplication = (DolbyApplication) getActivity().getApplication();
		Country countryRecord = dolbyApplication.getDataManager().getCountryByName(country);

		if (countryRecord != null) {
			selected.setText(countryRecord.getName() + " (" + countryRecord.getPrefix() + ")");
			int cdIcon = mActivity.getResources().getIdentifier(countryRecord.getIconName(), "drawable", mActivity.getPackageName());
			selected.setCompoundDrawablesWithIntrinsicBounds(cdIcon, 0, 0, 0);
			prefix.setText(countryRecord.getPrefix());
		} else {
			selected.setText(mActivity.getString(R.string.country_choose));
			selected.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			prefix.setText("");
		}
	}

	@Override
	public void onResume() {
		// The title is set on every resume, so it is restored when the user returns from another
		// activity.
		mActivity.setTitle(getString(R.string.join_meeting_dial_out_title));
		super.onResume();
	}
}
