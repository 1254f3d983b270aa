/*
 * Drives the first-run account form, in which name and email are validated as they are typed. The
 * Save button stays disabled until the name has at least two characters, none of them unsupported,
 * and the email is valid. Saving either goes straight through when mobile data is switched on, or
 * first asks through a warning dialog. Both routes end in saveSettingsAndProgress, which writes
 * the form to preferences and moves to the chairperson details screen. A country picker activity
 * returns a country name that setCountry turns into the country label and the mobile prefix; both
 * callbacks are distinguished by request code in onActivityResult.
 */
package com.bt.voiceapps.dolby.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.bt.voiceapps.dolby.DolbyApplication;
import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.activity.Preferences;
import com.bt.voiceapps.dolby.activity.SelectCountryActivity;
import com.bt.voiceapps.dolby.activity.StartActivity;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Country;
import com.bt.voiceapps.dolby.util.ValidationUtil;

public class SetupAccountFragment extends GroupFragment {

    /**
     * Request codes handled in onActivityResult: this one for the mobile-data warning dialog,
     * where it also serves as the dialog id, the next for the country picker activity.
     */
    private static final int DIALOG_UPDATE_MOBILE_DATA = 100;
    private static final int DIALOG_COUNTRY_PICKER = 101;

    private Activity mActivity;
    /**
     * Both text watchers read this field when they fire, so it must be assigned, as it is below,
     * before any text change happens.
     */
    private Button btnSave;
    /**
     * Name of the last country returned by the picker; null until one is returned, and then
     * preferred over the stored preference when the picker is reopened.
     */
    private String mCountry;

    public SetupAccountFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.setup_user_info, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mActivity = getActivity();
        final TextView nameView = (TextView) mActivity.findViewById(R.id.nameText);
        final TextView countryView = (TextView) mActivity.findViewById(R.id.selectCountry);

        final TextView emailView = (TextView) mActivity.findViewById(R.id.emailText);
        // Called with false, as on the valid-email path of the email watcher, so neither label
        // starts in its error state.
        setStyles(false, nameView, emailView, getString(R.string.setup_name), getString(R.string.setup_email), getString(R.string.setup_name_error), getString(R.string.setup_email_error));
        final EditText nameField = (EditText) mActivity.findViewById(R.id.nameField);
        final EditText emailField = (EditText) mActivity.findViewById(R.id.emailField);

        nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // getInvalidNameChars returns the unsupported characters found; an empty result
                // means the name is acceptable.
                String invalid = ValidationUtil.getInvalidNameChars(s.toString());

                if (invalid.length() > 0) {
                    // The email view is passed as null, so only the name label changes; it shows
                    // the unsupported-name message formatted with the offending characters.
                    setStyles(true, nameView, null, getString(R.string.setup_name), "", String.format(getString(R.string.signinNameUnsupported), invalid), "");
                } else {
                    // The name label shows an error only when the field is empty, but Save below
                    // needs at least two characters, so a one-character name shows no error yet
                    // keeps Save disabled.
                    setStyles(s.length() < 1, nameView, null, getString(R.string.setup_name), getString(R.string.setup_email), getString(R.string.setup_name_error), getString(R.string.setup_email_error));
                }

                // Save also needs a valid email, read from the other field, so editing either
                // field re-checks both conditions.
                boolean valid = s.toString().length() > 1 && ValidationUtil.isValidEmail(emailField.getText()) && invalid.length() == 0;
                if (valid) {
                    enableView(btnSave);
                } else {
                    disableView(btnSave);
                }
            }
        });

        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // An invalid email marks only the email label and disables Save whatever the name
                // holds.
                if (!ValidationUtil.isValidEmail(s.toString())) {
                    setStyles(true, null, emailView, getString(R.string.setup_name), getString(R.string.setup_email), getString(R.string.setup_name_error), getString(R.string.setup_email_error));
                    disableView(btnSave);
                } else {
                    setStyles(false, null, emailView, getString(R.string.setup_name), getString(R.string.setup_email), getString(R.string.setup_name_error), getString(R.string.setup_email_error));
                    // This watcher enables Save for a name of two or more characters without
                    // unsupported characters, as the name watcher does.
                    if (nameField.getText().toString().length() > 1 && ValidationUtil.getInvalidNameChars(nameField.getText().toString()).length() == 0) {
                        enableView(btnSave);
                    } else {
                        disableView(btnSave);
                    }
                }
            }
        });

        btnSave = (Button) mActivity.findViewById(R.id.btnSave);
        // Save starts disabled and only a text watcher can enable it, so the user must edit a
        // field first.
        disableView(btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mobile-data switch decides the path: when on, settings are saved at once
                // with true; when off, the warning dialog decides the stored value.
                boolean useMobileData = ((Switch) mActivity.findViewById(R.id.mobileDataCheckBox)).isChecked();
                if (useMobileData) {
                    saveSettingsAndProgress(useMobileData);
                } else {
                    //show warning dialog
                    showMobileDataWarning();
                }

            }
        });

        countryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Select Country
                Intent i = new Intent(mActivity, SelectCountryActivity.class);
                Bundle bundle = new Bundle();
                // The picker receives the current choice: the last picked country, else the stored
                // one, else "United Kingdom".
                bundle.putString(SelectCountryActivity.CURRENT_COUNTRY, mCountry != null ? mCountry : Preferences.getStringPreference(mActivity, Preferences.PREF_MOBILE_COUNTRY, "United Kingdom"));
                i.putExtras(bundle);
                startActivityForResult(i, DIALOG_COUNTRY_PICKER);
            }
        });

        // Fills the country label and prefix from the stored country on start, so the form
        // reflects earlier answers.
        setCountry(Preferences.getStringPreference(mActivity, Preferences.PREF_MOBILE_COUNTRY, "United Kingdom"));
    }

    protected void showMobileDataWarning() {

        DialogFragment newFragment = CustomDialogFragment.newInstance(
                CustomDialogFragment.TWO_BUTTON_DIALOG, DIALOG_UPDATE_MOBILE_DATA,
                mActivity.getString(R.string.setup_update_mobile_title),
                mActivity.getString(R.string.setup_update_mobile_msg),
                mActivity.getString(R.string.btn_no),
                mActivity.getString(R.string.btn_yes));
        // The request code set here matches the DIALOG_UPDATE_MOBILE_DATA case in
        // onActivityResult.
        newFragment.setTargetFragment(this, DIALOG_UPDATE_MOBILE_DATA);
        newFragment.show(mActivity.getFragmentManager().beginTransaction(), "dialog");
    }

    private void saveSettingsAndProgress(boolean useMobileData) {
        // Views are looked up again here; name and email are trimmed, while number and prefix are
        // stored exactly as shown.
        EditText nameField = (EditText) mActivity.findViewById(R.id.nameField);
        EditText emailField = (EditText) mActivity.findViewById(R.id.emailField);
        TextView countryView = (TextView) mActivity.findViewById(R.id.selectCountry);
        EditText mobileNumberField = (EditText) mActivity.findViewById(R.id.mobileNumberField);
        TextView mobilePrefixView = (TextView) mActivity.findViewById(R.id.mobilePrefix);

        // Save Preferences
        String name = nameField.getText().toString().trim();
        String email = emailField.getText().toString().trim();
        String country = countryView.getText().toString();
        String mobileNumber = mobileNumberField.getText().toString();
        String mobilePrefix = mobilePrefixView.getText().toString();

        Preferences.setStringPreference(mActivity, Preferences.PREF_NAME, name);
        Preferences.setStringPreference(mActivity, Preferences.PREF_EMAIL, email);

        // Set the chairperson email
        Preferences.setStringPreference(mActivity, Preferences.PREF_CHAIRPERSON_EMAIL, email);

        // Strip the " (prefix)" suffix; no country was chosen if it is missing
        int prefixStart = country.indexOf("(");
        // The label reads "name (prefix)", so cutting one character before the "(" drops the
        // separating space; for example "Spain (x)" has "(" at index 6 and yields substring(0, 5),
        // "Spain".
        String countryName = prefixStart > 0 ? country.substring(0, prefixStart - 1) : "";
        Preferences.setStringPreference(mActivity, Preferences.PREF_MOBILE_COUNTRY, countryName);
        Preferences.setStringPreference(mActivity, Preferences.PREF_MOBILE_NUMBER, mobileNumber);
        Preferences.setStringPreference(mActivity, Preferences.PREF_MOBILE_COUNTRY_PREFIX, mobilePrefix);
        Preferences.setBooleanPreference(mActivity, Preferences.PREF_USE_MOBILE_DATA, useMobileData);
        // This flag is written after every other value, just before moving on to the chairperson
        // details screen with a null bundle.
        Preferences.setBooleanPreference(mActivity, StartActivity.PREF_USAGE_FIRST, false);

        getActivityCallback().onNextFragmentSelected(FragmentId.FRAGMENT_CHAIRPERSON_DETAILS, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case DIALOG_UPDATE_MOBILE_DATA:
                // Only the second button (Yes) stores mobile data as enabled. Every other answer
                // still saves the settings and moves on.
                saveSettingsAndProgress(resultCode == CustomDialogFragment.DIALOG_BUTTON_TWO_PRESSED);
                break;

            case DIALOG_COUNTRY_PICKER:
                // Only a RESULT_OK answer is used; an empty name is still kept in mCountry but
                // leaves the label unchanged.
                if (resultCode == SelectCountryActivity.RESULT_OK) {
                    mCountry = data.getStringExtra(SelectCountryActivity.COUNTRY_SET);
                    if (!mCountry.equals("")) {
                        setCountry(mCountry);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Looks the name up through DataManager. A match shows "name (prefix)" with its icon and fills
     * the prefix field; no match shows the choose-country text and clears the prefix, which
     * saveSettingsAndProgress then stores as an empty country.
     */
    private void setCountry(String country) {
        TextView countryView = (TextView) mActivity.findViewById(R.id.selectCountry);
        TextView mobilePrefix = (TextView) mActivity.findViewById(R.id.mobilePrefix);
        Country c = ((DolbyApplication) getActivity().getApplication()).getDataManager().getCountryByName(country);
        if (c != null) {
            countryView.setText(c.getName() + " (" + c.getPrefix() + ")");
            // getIdentifier returns 0 when no drawable has that name, and 0 here means no left
            // icon; the right-hand arrow is set in both branches.
            int iconID = mActivity.getResources().getIdentifier(c.getIconName(), "drawable", mActivity.getPackageName());
            countryView.setCompoundDrawablesWithIntrinsicBounds(iconID, 0, R.drawable.ic_navigation_right, 0);
            mobilePrefix.setText(c.getPrefix());
        } else {
            countryView.setText(mActivity.getString(R.string.country_choose));
            countryView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_navigation_right, 0);
            mobilePrefix.setText("");
        }
    }
}
