/*
 * Lets a user join a conference by phone. It shows the conference passcode, a dial-in country and
 * one of that country's access numbers, then places the call through the system dialer with the
 * PIN appended. The country comes from saved preferences or from SelectCountryActivity, and a
 * specific number can be picked in SelectNumberActivity. Both pickers report back through
 * onActivityResult, which either re-runs setCountry or sets the number directly. mCountry and
 * useTollFree hold the current choice between these steps. The meeting roster opens in
 * DialinActivity, either straight away or when the fragment resumes after a call, and it needs
 * Wi-Fi or mobile data.
 */
package com.bt.voiceapps.dolby.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bt.voiceapps.dolby.DolbyApplication;
import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.activity.DialinActivity;
import com.bt.voiceapps.dolby.activity.Preferences;
import com.bt.voiceapps.dolby.activity.SelectCountryActivity;
import com.bt.voiceapps.dolby.activity.SelectNumberActivity;
import com.bt.voiceapps.dolby.btconferencing.MeetingHelper;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Country;
import com.bt.voiceapps.dolby.util.NetworkUtil;

import java.util.HashMap;
import java.util.List;

public class DialInFragment extends GroupFragment {

	private Activity mActivity;

	/**
	 * Request code for SelectCountryActivity; its result is matched in onActivityResult.
	 */
	public int DIALOG_COUNTRY_PICKER = 100;

	/**
	 * Request code for SelectNumberActivity; onActivityResult handles this code without checking
	 * the result code, so a cancelled picker also resets the number type to local.
	 */
	public int DIALOG_NUMBER_PICKER = 101;

	public static String EXTRA_LOCAL_NUMBER = "EXTRA_LOCAL_NUMBER";

	public static String EXTRA_TOLL_FREE_NUMBER = "EXTRA_TOLL_FREE_NUMBER";

	public static String EXTRA_USE_COUNTRY = "EXTRA_USE_COUNTRY";

	public static String EXTRA_USE_DIAL_IN_NUMBER = "";

	public static String EXTRA_USE_TOLL_FREE_NUMBER = "EXTRA_USE_TOLL_FREE_NUMBER";

	private TextView numberToCall;

	private TextView numberHeader;

	private Button btnCall;

	private TextView dontRememberView;

	private TextView selectCountry;

	private TextView selectOtherNumber;

	private Button btnShowRoster;

	/**
	 * Set when a call starts from the call-and-show-roster button; onResume clears it and opens
	 * the roster once the user returns from the dialer.
	 */
	private boolean mStartRoster;

	private TextView passcodeView;

	private String mCountry;

	/**
	 * Whether the default number is taken from the toll-free types. It starts from the
	 * local-number preference, is reset to false when a new country is picked, and is taken from
	 * the number picker's result.
	 */
	private boolean useTollFree = false;

	private String tollFreeNumber;

	private String localNumber;

	private Button btnCallAndShowRoster;

	/**
	 * Target request codes for the no-network dialogs; onActivityResult acts only on the
	 * call-and-show code below.
	 */
	private static final int DIALOG_SHOW_MTG_NO_NW = 102;

	private static final int DIALOG_CALL_AND_SHOW_MTG_NO_NW = 103;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dial_in, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mActivity = getActivity();
		selectCountry = (TextView) mActivity.findViewById(R.id.selectCountry);
		numberHeader = (TextView) mActivity.findViewById(R.id.dialinNumberHeader);
		numberToCall = (TextView) mActivity.findViewById(R.id.dialInNumber);
		passcodeView = ((TextView) mActivity.findViewById(R.id.dialinPasscode));
		dontRememberView = (TextView) mActivity.findViewById(R.id.dontRemember);

		selectOtherNumber = (TextView) mActivity.findViewById(R.id.selectNumber);
		btnCall = (Button) mActivity.findViewById(R.id.btnCallNow);
		btnCallAndShowRoster = (Button) mActivity.findViewById(R.id.btnCallAndShowRoster);
		btnShowRoster = (Button) mActivity.findViewById(R.id.btnShowRoster);
		// The arguments must carry the conference PIN. The regex adds a space after each full
		// group of three characters, so 123456789 shows as "123 456 789 " and 12345678 as "123 456
		// 78".
		String passcode = getArguments().getString(MeetingHelper.EXTRA_CONFERENCE_PIN);
		passcode = passcode.replaceAll(".{3}", "$0 ");
		passcodeView.setText(String.format(getString(R.string.dial_in_passcode), passcode));

		TextView nodialinpara = (TextView) mActivity.findViewById(R.id.nodialInPara1);

		btnCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleCall(false);
			}

		});

		btnCallAndShowRoster.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleCall(true);
			}

		});

		btnShowRoster.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listeningForConference();
			}
		});

		selectCountry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent setCountry = new Intent(mActivity, SelectCountryActivity.class);

				Bundle extras = new Bundle();
				// Current country for the picker: the choice made here, else the saved dial-in
				// country, else the saved mobile country, else United Kingdom.
				extras.putString(SelectCountryActivity.CURRENT_COUNTRY,
				        (mCountry == null ? Preferences.getStringPreference(mActivity, Preferences.PREF_DIALIN_COUNTRY,
				                Preferences.getStringPreference(mActivity, Preferences.PREF_MOBILE_COUNTRY, "United Kingdom")) : mCountry));
				// Limits the picker to countries that have access numbers.
				extras.putBoolean(SelectCountryActivity.EXTRA_SHOW_COUNTRIES_WITH_ACCESS_NUMBERS, true);

				setCountry.putExtras(extras);
				startActivityForResult(setCountry, DIALOG_COUNTRY_PICKER);
			}
		});

		selectOtherNumber.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String country = mCountry == null ? Preferences.getStringPreference(mActivity, Preferences.PREF_DIALIN_COUNTRY, "United Kingdom") : mCountry;
				// Stores the current state in the fragment's own arguments bundle and passes that
				// whole bundle, conference PIN included, to the number picker; these values then
				// stay in the arguments for later intents such as DialinActivity.
				getArguments().putString(EXTRA_TOLL_FREE_NUMBER, tollFreeNumber);
				getArguments().putString(EXTRA_LOCAL_NUMBER, localNumber);
				getArguments().putString(EXTRA_USE_COUNTRY, country);
				getArguments().putBoolean(EXTRA_USE_TOLL_FREE_NUMBER, useTollFree);
				Intent i = new Intent(mActivity, SelectNumberActivity.class);

				i.putExtras(getArguments());
				startActivityForResult(i, DIALOG_NUMBER_PICKER);
			}
		});

		// The local-number preference defaults to true, so useTollFree starts false unless the
		// user has chosen toll-free.
		useTollFree = !Preferences.getBooleanPreference(mActivity, Preferences.PREF_DIALIN_NUMBER_LOCAL, true);

		// Set Country Function
		Log.d("BTMeetMe",
		        "Country being set to: " + mCountry + ", while Preference is: "
		                + Preferences.getStringPreference(mActivity, Preferences.PREF_DIALIN_COUNTRY, null));
		// mCountry is still null on first creation, so setCountry falls back to the saved
		// preferences.
		setCountry(mCountry);
	}

	/**
	 * Resolves a country name; null means the saved dial-in country, then the saved mobile
	 * country, then an empty name. When the data manager knows the name, it saves it, labels the
	 * chooser "Name (prefix)" with its flag, toggles the no-number layout and Call button, and
	 * picks the default number. An unknown name only resets the chooser label and leaves mCountry
	 * and the shown number as they were.
	 */
	private void setCountry(String country) {
		if (country == null) {
			country = Preferences.getStringPreference(mActivity, Preferences.PREF_DIALIN_COUNTRY,
			        Preferences.getStringPreference(mActivity, Preferences.PREF_MOBILE_COUNTRY, ""));
		}

		DolbyApplication dolbyApplication = (DolbyApplication) getActivity().getApplication();
		Country countryRecord = dolbyApplication.getDataManager().getCountryByName(country);

		View noDialIn = mActivity.findViewById(R.id.numberNotAvailableLayout);
		tollFreeNumber = null;
		localNumber = null;

		if (countryRecord != null) {
			Preferences.setStringPreference(mActivity, Preferences.PREF_DIALIN_COUNTRY, country);
			mCountry = country;
			selectCountry.setText(countryRecord.getName() + " (" + countryRecord.getPrefix() + ")");
			// getIdentifier returns 0 when no drawable has that name, which shows no icon.
			int cdIcon = mActivity.getResources().getIdentifier(countryRecord.getIconName(), "drawable", mActivity.getPackageName());
			selectCountry.setCompoundDrawablesWithIntrinsicBounds(cdIcon, 0, 0, 0);

			// A country with an empty number map shows the no-dial-in layout and disables Call.
			if (countryRecord.getDialInNumbers().size() == 0) {
				noDialIn.setVisibility(View.VISIBLE);
				numberToCall.setVisibility(View.GONE);
				numberHeader.setVisibility(View.GONE);
				selectOtherNumber.setVisibility(View.GONE);
				btnCall.setEnabled(false);
			} else {
				noDialIn.setVisibility(View.GONE);
				numberToCall.setVisibility(View.VISIBLE);
				numberHeader.setVisibility(View.VISIBLE);
				selectOtherNumber.setVisibility(View.VISIBLE);
				btnCall.setEnabled(true);
			}

			// A null default lets a country without the preferred type fall back to toll-free. If
			// no number of any suitable type exists, none is saved and nothing is shown.
			String number = getDefaultNumber(useTollFree, countryRecord, null);
			
			Preferences.setStringPreference(mActivity, Preferences.PREF_DIAL_IN_NUMBER_TO_CALL, number);
			Preferences.setStringPreference(mActivity, Preferences.PREF_DIALIN_COUNTRY, country);
			setDialinNumber(number);
		} else {
			selectCountry.setText(mActivity.getString(R.string.country_choose));
			selectCountry.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
	}

	private void setDialinNumber(String dialIn) {
		numberToCall.setText(dialIn);
	}

	/**
	 * Opens the roster in DialinActivity with the fragment arguments, only when Wi-Fi or mobile
	 * data is available; otherwise it shows a one-button notice.
	 */
	private void listeningForConference() {
		boolean isNetworkAvailable = NetworkUtil.isWifiNetworkAvailable(mActivity) || NetworkUtil.is3GNetworkAvailable(mActivity);
		if (!isNetworkAvailable) {
			showMeetingNoNW();
			return;
		}
		Intent intent = new Intent(mActivity, DialinActivity.class);
		intent.putExtras(getArguments());
		startActivity(intent);
	}

	/**
	 * Dials the shown number. A plain call goes ahead even without a network, but a call with the
	 * roster first asks through a two-button dialog. That dialog's first button comes back to
	 * onActivityResult, which calls again without the roster.
	 */
	protected void handleCall(boolean showRosterWhileCall) {
		boolean isNetworkAvailable = NetworkUtil.isWifiNetworkAvailable(mActivity) || NetworkUtil.is3GNetworkAvailable(mActivity);
		if (showRosterWhileCall && !isNetworkAvailable) {
			showCallAndMeetingNoNW();
			return;
		}

		// URL-encoded '#' appended after the conference PIN.
		String hashEncoded = Uri.encode("#");

		String dialNumber = prepareNumberToCall(numberToCall.getText().toString());
		Intent callIntent = new Intent(android.content.Intent.ACTION_CALL);
		// The two commas make the dialer pause before sending the PIN and '#' as tones; number
		// +442012345678 and PIN 123456 give tel:+442012345678,,123456%23.
		callIntent.setData(Uri.parse("tel:" + dialNumber + ",," + getArguments().getString(MeetingHelper.EXTRA_CONFERENCE_PIN) + hashEncoded));
		startActivity(callIntent);
		// Set after the dialer starts, so onResume opens the roster when the user comes back.
		mStartRoster = showRosterWhileCall;
	}

	/**
	 * Removes bracketed digit groups and all whitespace, so "+44 (0)20 1234 5678" becomes
	 * "+442012345678".
	 */
	private String prepareNumberToCall(String string) {
		return string.replaceAll("\\(\\d*\\)|\\s", "");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Here we just dynamically change what is seen on the page
		if (requestCode == DIALOG_COUNTRY_PICKER) {
			if (resultCode == SelectCountryActivity.RESULT_OK) {
				// An empty name means no country was chosen and leaves the screen as it is.
				String country = data.getStringExtra(SelectCountryActivity.COUNTRY_SET);
				if (!country.equals("")) {
					mCountry = country;
					// A newly chosen country starts with its local numbers.
					useTollFree = false;
					setCountry(mCountry);
				}
			}
		} else if (requestCode == DIALOG_NUMBER_PICKER) {
			// Both a picked number and a cancelled picker arrive here; with no data the number
			// type falls back to local.
			if (data != null) {
				useTollFree = data.getBooleanExtra(EXTRA_USE_TOLL_FREE_NUMBER, false);
			} else {
				useTollFree = false;
			}

			String number = data != null ? data.getStringExtra(EXTRA_USE_DIAL_IN_NUMBER) : null;

			// With no explicit number, setCountry reselects the first number of the chosen type
			// for the current country.
			if (number == null) {
				setCountry(mCountry);
			} else {
				setDialinNumber(number);
			}
		} else if (requestCode == DIALOG_CALL_AND_SHOW_MTG_NO_NW && resultCode == CustomDialogFragment.DIALOG_BUTTON_ONE_PRESSED) {
			handleCall(false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Cleared before opening the roster so later resumes do not open it again.
		if (mStartRoster) {
			mStartRoster = false;
			listeningForConference();
		}

	}

	/**
	 * Takes the first number of the preferred kind and falls back to the toll-free types. The
	 * fallback runs only when defaultNumber is null, because otherwise the first lookup returns
	 * the default when no type matches. For example, a country with only toll-free numbers and
	 * useTollfree false yields its first toll-free number when the default is null, but the
	 * default itself when it is not.
	 */
	public static String getDefaultNumber(boolean useTollfree, Country country, String defaultNumber) {
		String number = null;
		HashMap<String, List<String>> numbers = country.getDialInNumbers();
		if (useTollfree) {
			number = getFirstNumberInList(numbers, SelectNumberFragment.TOLL_FREE_NUMBER_TYPES, defaultNumber);
		} else {
			number = getFirstNumberInList(numbers, SelectNumberFragment.LOCAL_NUMBER_TYPES, defaultNumber);
		}

		if (number == null) {
			number = getFirstNumberInList(numbers, SelectNumberFragment.TOLL_FREE_NUMBER_TYPES, defaultNumber);
		}
		return number;
	}

	/**
	 * Walks the types in list order and returns element 0 of the first type present in the map, or
	 * defaultValue when none is present; each list in the map is expected to hold at least one
	 * number, since element 0 is read without a size check.
	 */
	public static String getFirstNumberInList(HashMap<String, List<String>> numbers, List<String> numberTypes, String defaultValue) {
		// Take the first number of the first type that is present
		String value = defaultValue;
		for (String type : numberTypes) {
			List<String> typeNumbers = numbers.get(type);
			if (typeNumbers != null) {
				value = typeNumbers.get(0);
				break;
			}
		}
		return value;
	}
	
	private void showMeetingNoNW() {

        // The dialog reports under DIALOG_SHOW_MTG_NO_NW, which onActivityResult does not act on,
        // so it only informs the user.
        DialogFragment newFragment = CustomDialogFragment.newInstance(CustomDialogFragment.ONE_BUTTON_DIALOG, DIALOG_SHOW_MTG_NO_NW, mActivity
                .getString(R.string.dialin_no_nw_title), mActivity.getString(R.string.dialin_no_nw), mActivity.getString(R.string.btn_ok));
        newFragment.setTargetFragment(this, DIALOG_SHOW_MTG_NO_NW);
        newFragment.show(mActivity.getFragmentManager().beginTransaction(), "dialog");
    }

    private void showCallAndMeetingNoNW() {
        // Pressing button one (Call now) leads onActivityResult to place the call without the
        // roster; cancel leads to nothing further here.
        DialogFragment newFragment = CustomDialogFragment.newInstance(CustomDialogFragment.TWO_BUTTON_DIALOG, DIALOG_CALL_AND_SHOW_MTG_NO_NW,
                mActivity.getString(R.string.dialin_no_nw_title), mActivity.getString(R.string.dialin_callnow_no_nw), mActivity
                        .getString(R.string.btn_call_now), mActivity.getString(R.string.btn_cancel));
        newFragment.setTargetFragment(this, DIALOG_CALL_AND_SHOW_MTG_NO_NW);
        newFragment.show(mActivity.getFragmentManager().beginTransaction(), "dialog");
    }
}
