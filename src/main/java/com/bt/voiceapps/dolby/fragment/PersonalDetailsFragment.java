/*
 * Edits the user's stored name, mobile number and mobile country, and writes them to Preferences
 * when Save is pressed. The name is checked on every edit, and Save is enabled only for a
 * non-empty name that has no characters reported by ValidationUtil. The country is chosen in
 * SelectCountryActivity, started for a result. setCountry looks it up through DataManager and
 * shows "Name (prefix)" with an icon and the prefix, and the save handler later parses the country
 * name back out of that label. After saving, a one-button dialog targets this fragment, and its
 * result moves the activity on to the join meeting fragment.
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.bt.voiceapps.dolby.DolbyApplication;
import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.activity.Preferences;
import com.bt.voiceapps.dolby.activity.SelectCountryActivity;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Country;
import com.bt.voiceapps.dolby.database.DataManager;
import com.bt.voiceapps.dolby.util.ValidationUtil;

public class PersonalDetailsFragment extends GroupFragment {

    /**
     * Request codes that onActivityResult uses to tell the saved dialog's result apart from the
     * country picker's.
     */
    private static final int DIALOG_SAVE_CONF = 100;
    private static final int DIALOG_COUNTRY_PICKER = 101;

    private Activity mActivity;
    private Button btnSave;
    private EditText mMobileField ;
    /**
     * Stays null until a country comes back from the picker. After that it is what the picker
     * reopens with, in place of the saved preference.
     */
    private String mCountry;



    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.setup_user_info, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mActivity = getActivity();
        // ADJUST_PAN pans the window so the focused field stays visible when the soft keyboard
        // opens.
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        final TextView name = (TextView) mActivity.findViewById(R.id.nameText);
        TextView emailText = (TextView) mActivity.findViewById(R.id.emailText);
        EditText nameField = (EditText) mActivity.findViewById(R.id.nameField);
        mMobileField = (EditText) mActivity.findViewById(R.id.mobileNumberField);
        TextView selectCountry = (TextView)mActivity.findViewById(R.id.selectCountry);
        View emailField = mActivity.findViewById(R.id.emailField);
        final Switch mobileDataCheckBox = (Switch)mActivity.findViewById(R.id.mobileDataCheckBox);

        // The usage switch is hidden but still loaded from PREF_INCLUDE_APP_USAGE_DATA and saved
        // back. Saving therefore rewrites the stored value unchanged, or true if it was never set.
        emailText.setVisibility(View.GONE);
        emailField.setVisibility(View.GONE);
        mobileDataCheckBox.setVisibility(View.GONE);

        mobileDataCheckBox.setChecked(Preferences.getBooleanPreference(mActivity, Preferences.PREF_INCLUDE_APP_USAGE_DATA, true));


        String nameString = Preferences.getStringPreference(mActivity, Preferences.PREF_NAME, "");
        nameField.setText(nameString);
        mMobileField.setText(Preferences.getStringPreference(mActivity, Preferences.PREF_MOBILE_NUMBER, ""));

        mobileDataCheckBox.setText(getString(R.string.user_info_app_usage));

        setStyles(false, name, null, getString(R.string.setup_name), getString(R.string.setup_email),
                getString(R.string.setup_name_error), getString(R.string.setup_email_error));



        // The watcher is added after nameField.setText, so loading the stored name does not
        // trigger it. Save's first enabled state comes from the layout, and btnSave is assigned
        // below before any user edit can reach this code.
        nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Holds the unsupported characters found in the name; it is empty when every
                // character is accepted.
                String unsupportedChars = ValidationUtil.getInvalidNameChars(s.toString());
                // The name label switches to the error text, listing the offending characters,
                // whenever any were found.
                setStyles(unsupportedChars.length() > 0, name, null,
                        getString(R.string.multiAccountNickname), "",
                        String.format(getString(R.string.signinNameUnsupported), unsupportedChars), "");

                if (!s.toString().equals("") && unsupportedChars.length() == 0)
                    enableView(btnSave);
                else
                    disableView(btnSave);
            }
        });


        btnSave = (Button)mActivity.findViewById(R.id.btnSave);
        btnSave.setText(getString(R.string.btn_save));
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The click handler looks the views up again instead of using locals from
                // onActivityCreated.
                EditText nameField = (EditText) mActivity.findViewById(R.id.nameField);
                EditText mobileField = (EditText) mActivity.findViewById(R.id.mobileNumberField);
                TextView selectCountry = (TextView)mActivity.findViewById(R.id.selectCountry);
                TextView mobilePrefix = (TextView)mActivity.findViewById(R.id.mobilePrefix);
                Switch mobileDataCheckBox = (Switch)mActivity.findViewById(R.id.mobileDataCheckBox);


                Preferences.setStringPreference(mActivity, Preferences.PREF_NAME, nameField.getText().toString());
                // Keeps only the country name from the "Name (prefix)" label written by
                // setCountry. For example, "United Kingdom (P)" is cut one character before "(",
                // which drops the space and stores "United Kingdom". The choose prompt has no "("
                // and stores an empty country.
                int prefixStart = selectCountry.getText().toString().indexOf("(");
                Preferences.setStringPreference(mActivity, Preferences.PREF_MOBILE_COUNTRY, prefixStart > 0 ? selectCountry.getText().toString().substring(0, prefixStart - 1) : "");
                Preferences.setStringPreference(mActivity, Preferences.PREF_MOBILE_NUMBER, mobileField.getText().toString());
                // The prefix is taken from the mobilePrefix label that setCountry fills, so it is
                // empty when no country matched.
                Preferences.setStringPreference(mActivity, Preferences.PREF_MOBILE_COUNTRY_PREFIX, mobilePrefix.getText().toString());
                Preferences.setBooleanPreference(mActivity, Preferences.PREF_INCLUDE_APP_USAGE_DATA, mobileDataCheckBox.isChecked());


                showSavedDialog();
            }
        });

        selectCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //get current country if there is one set in the Preferences
                Intent intent = new Intent(mActivity, SelectCountryActivity.class);
                Bundle bundle = new Bundle();
                // The picker opens on the country chosen in this session if there is one,
                // otherwise on the saved country, and falls back to "United Kingdom" when neither
                // exists.
                bundle.putString(SelectCountryActivity.CURRENT_COUNTRY,
                        mCountry != null?mCountry: Preferences.getStringPreference(mActivity, Preferences.PREF_MOBILE_COUNTRY, "United Kingdom"));

                intent.putExtras(bundle);


                startActivityForResult(intent, DIALOG_COUNTRY_PICKER);
            }
        });

        // Shows the stored country on first display, with the same "United Kingdom" default used
        // by the picker.
        setCountry(Preferences.getStringPreference(mActivity, Preferences.PREF_MOBILE_COUNTRY, "United Kingdom"));


    }

    /**
     * The dialog uses this fragment as its target, so its result comes back to onActivityResult
     * under DIALOG_SAVE_CONF. It is shown through the activity's platform fragment manager.
     */
    protected void showSavedDialog() {
        final DialogFragment dialogFragment = CustomDialogFragment.newInstance(
                CustomDialogFragment.ONE_BUTTON_DIALOG, DIALOG_SAVE_CONF,
                null, mActivity.getString(R.string.setup_save_msg),
                mActivity.getString(R.string.btn_ok));
        dialogFragment.setTargetFragment(this, DIALOG_SAVE_CONF);
        dialogFragment.show(mActivity.getFragmentManager().beginTransaction(),
                "dialog");

    }

    @Override
    public void onActivityResult(final int requestCode,
                                 final int resultCode,
                                 final Intent intent) {
        switch (requestCode) {
            // Any result from the saved dialog navigates to the join meeting fragment, passing the
            // boolean extra in the bundle.
            case DIALOG_SAVE_CONF:
                final Bundle bundle = new Bundle();
                bundle.putBoolean("com.bt.voiceapps.dolby.activity.EXTRA_OPEN_MENU_DRAWER", true);
                getActivityCallback().onNextFragmentSelected(FragmentId.FRAGMENT_JOIN_MEETING, bundle);
                break;

            case DIALOG_COUNTRY_PICKER:
                // A result other than RESULT_OK, or an empty country string, leaves both the field
                // and the label unchanged.
                if (resultCode == SelectCountryActivity.RESULT_OK) {
                    mCountry = intent.getStringExtra(SelectCountryActivity.COUNTRY_SET);
                    if (!mCountry.equals("")) {
                        // A newly chosen country clears the mobile number field before the label
                        // and prefix are rewritten.
                        mMobileField.setText("");
                        setCountry(mCountry);
                    }
                }
                break;
            default:
                break;

        }
    }


    /**
     * Builds the country row from the name. A match shows "Name (prefix)", the country's drawable
     * and the prefix; a name DataManager does not know shows the choose prompt with no icon and an
     * empty prefix.
     */
    private void setCountry(String name) {
        TextView selectCountry = (TextView)mActivity.findViewById(R.id.selectCountry);
        TextView mobilePrefix = (TextView)mActivity.findViewById(R.id.mobilePrefix);

        DataManager dataManager = ((DolbyApplication) this.getActivity()
                .getApplication()).getDataManager();

        Country c = dataManager.getCountryByName(name);
        if (c != null) {
            selectCountry.setText(c.getName() + " (" + c.getPrefix() + ")");
            // getIdentifier returns 0 when no drawable has that icon name, and passing 0 here
            // leaves the row without an icon.
            selectCountry.setCompoundDrawablesWithIntrinsicBounds(mActivity.getResources().getIdentifier(c.getIconName(), "drawable", mActivity.getPackageName()), 0, 0, 0);
            mobilePrefix.setText(c.getPrefix());
        } else {
            selectCountry.setText(mActivity.getString(R.string.country_choose));
            selectCountry.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            mobilePrefix.setText("");
        }
    }

    @Override
    public void onResume() {
        // Sets the activity title each time this screen resumes.
        mActivity.setTitle(this.getString(R.string.drawer_item_personal_details));
        super.onResume();
    }
}
