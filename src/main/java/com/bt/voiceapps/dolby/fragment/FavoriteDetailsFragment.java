/*
 * Edits or creates a saved favorite, which is a name plus a meeting passcode. The passcode must
 * pass a remote check before it is stored. Text watchers on both fields enable Clear when either
 * field has text, and Next only when both have text and the passcode has no unsupported
 * characters. Next first rejects a passcode already saved (when adding). It then calls
 * checkPasscode, follows at most one redirect by updating the service URL and retrying, and on
 * success inserts or updates through DataManager. Each failure builds a CustomDialogFragment
 * targeted at this fragment with a request code. If the fragment is paused, the dialog is deferred
 * to onResume. A "try again" from the no-network dialog re-runs the check via onActivityResult.
 */
package com.bt.voiceapps.dolby.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.bt.voiceapps.dolby.DolbyApplication;
import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.activity.Preferences;
import com.bt.voiceapps.dolby.analytics.AnalyticEvent;
import com.bt.voiceapps.dolby.analytics.Analytics;
import com.bt.voiceapps.dolby.btconferencing.api.BTConferencingAuthHelper;
import com.bt.voiceapps.dolby.btconferencing.api.MeetingResultResponse;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Favorite;
import com.bt.voiceapps.dolby.database.DataManager;
import com.bt.voiceapps.dolby.util.LogUtil;
import com.bt.voiceapps.dolby.util.ValidationUtil;
import com.bt.voiceapps.dolby.view.CustomIndeterminateEmptyDialog;

import org.slf4j.Logger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FavoriteDetailsFragment extends GroupFragment {
    /**
     * Request codes tell onActivityResult which dialog reported back; only NO_NETWORK_REQ_CODE is
     * acted on.
     */
    private static final int PASSCODE_NOT_VALID_REQ_CODE    = 100;
    private static final int PASSCODE_EXISTS_REQ_CODE       = 200;
    private static final int NO_NETWORK_REQ_CODE            = 300;
    private static final int SERVER_ERROR_REQ_CODE          = 400;

    private Activity mActivity;
    private Logger log;
    private TextView mNextButton;
    private View mClearButton;
    private DataManager mDataManager;
    private DolbyApplication mApplication;
    /**
     * True from construction and between onResume and onPause; it decides whether a dialog is
     * shown now or deferred.
     */
    private boolean mIsActivityActive = true;
    /**
     * Holds the most recently built error dialog so onResume can show it when it was deferred.
     */
    private DialogFragment mDialogFragment;
    private boolean mShowDialogOnResume = false;

    /**
     * True when the operation argument equals the localized favorite_edit string; edit mode hides
     * Clear and skips the duplicate-passcode check.
     */
    private boolean isInEditMode = false;

    private EditText nameField;
    private EditText passcodeField;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.favorite_details, container, false);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mActivity = getActivity();
        mApplication = (DolbyApplication)mActivity.getApplication();
        log = LogUtil.getLogger();


        // ADJUST_PAN pans the window instead of resizing it, so the focused field stays visible
        // above the keyboard.
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        isInEditMode = getString(R.string.favorite_edit).equals(getArguments().
                                        getString(FavoritesFragment.EXTRA_FAVORITE_OPERATION));

        nameField = (EditText)mActivity.findViewById(R.id.name_field);
        passcodeField = (EditText)mActivity.findViewById(R.id.passcode_field);

        /*
         * The passcode input type depends on the value of the SOEID feature flag.
         */
        final boolean isSOEIDNeeded = getResources().getBoolean(R.bool.enable_soeid);
        // With the SOEID flag on, the passcode takes upper-cased text; otherwise the numeric
        // keypad is used.
        passcodeField.setInputType(isSOEIDNeeded?
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS :
                InputType.TYPE_CLASS_NUMBER);

        mNextButton = (TextView)mActivity.findViewById(R.id.meeting_btn_save);
        mDataManager = ((DolbyApplication)getActivity().getApplication()).getDataManager();
        mClearButton = mActivity.findViewById(R.id.favourites_clear);

        mClearButton.setVisibility(isInEditMode? View.GONE : View.VISIBLE);
        mClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nameField.setText("");
                passcodeField.setText("");
            }
        });


        // With a favorite id argument, Next is passed to enableView and both fields are filled
        // from the stored favorite.
        if (getArguments().containsKey(FavoritesFragment.EXTRA_FAVORITE_ID)) {
            enableView(mNextButton);
            Favorite f = mDataManager.getFavorite(getArguments().
                    getLong(FavoritesFragment.EXTRA_FAVORITE_ID));
            nameField.setText(f.getName());
            passcodeField.setText(f.getPasscode());
        }

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The email sent with the check is the chairperson email preference, falling back
                // to the general email preference, then to an empty string; false marks a first,
                // non-redirected attempt.
                validatePIN(mActivity, passcodeField.getText().toString(),
                        Preferences.getStringPreference(
                                mActivity,
                                Preferences.PREF_CHAIRPERSON_EMAIL,
                                Preferences.getStringPreference(
                                        mActivity,
                                        Preferences.PREF_EMAIL,
                                        "")), false);
            }
        });

        nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clear needs either field non-empty. Next needs both, and a passcode with no
                // unsupported characters.
                boolean clearEnabled    = !( s.toString().equals("") ) ||
                                            !( passcodeField.getText().toString().equals("") );
                // Next needs both fields non-empty and getInvalidPasscodeChars to return an empty
                // string for the passcode.
                boolean nextEnabled     = !( s.toString().equals("") ) &&
                                            !( passcodeField.getText().toString().equals("") ) &&
                                            ValidationUtil.getInvalidPasscodeChars(passcodeField.getText().toString()).length() == 0;

                mNextButton.setEnabled(nextEnabled);
                mClearButton.setEnabled(clearEnabled);
            }
        });

        passcodeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Mirrors the name watcher's rules, and also refreshes the passcode label's error
                // state from the same invalid-character string.
                String invalidChars = ValidationUtil.getInvalidPasscodeChars(s.toString());
                updatePasscodeErrorState(invalidChars);
                boolean clearEnabled    = !s.toString().equals("") ||
                                          !(nameField.getText().toString().equals(""));
                boolean nextEnabled     = !(s.toString().equals(""))
                                          && !(nameField.getText().toString().equals(""))
                                          && invalidChars.length() == 0;
                mNextButton.setEnabled(nextEnabled);
                mClearButton.setEnabled(clearEnabled);
            }
        });
    }

    private void updatePasscodeErrorState(String invalidChars) {
        TextView passcodeLabel = (TextView) mActivity.findViewById(R.id.meeting_passcode);
        // setStyles gets whether any invalid characters were found, the normal label text, and the
        // "unsupported" message formatted with those characters.
        setStyles(invalidChars.length() > 0, passcodeLabel, null,
                  getString(R.string.favorite_meeting_passcode), "",
                  String.format(getString(R.string.join_meeting_passcode_unsupported),
                                invalidChars), "");
    }

    /**
     * Invalid passcode: one-button dialog under PASSCODE_NOT_VALID_REQ_CODE.
     */
    private void handlePasscodeNotValidError() {
        mDialogFragment = CustomDialogFragment.newInstance(CustomDialogFragment.ONE_BUTTON_DIALOG,
                PASSCODE_NOT_VALID_REQ_CODE,
                mActivity.getString(R.string.error_invalid_passcode_title),
                mActivity.getString(R.string.error_invalid_passcode_message),
                mActivity.getString(R.string.btn_ok));

        showDialogFragmentUsingRequestCode(PASSCODE_NOT_VALID_REQ_CODE);
    }


    /**
     * Duplicate passcode, or any failure while saving: one-button dialog.
     */
    private void handlePasscodeAlreadyExistsError() {
        mDialogFragment = CustomDialogFragment.newInstance(CustomDialogFragment.ONE_BUTTON_DIALOG,
                PASSCODE_EXISTS_REQ_CODE,
                mActivity.getString(R.string.favorite_already_exists_title),
                mActivity.getString(R.string.favorite_already_exists_message),
                mActivity.getString(R.string.btn_ok));

        showDialogFragmentUsingRequestCode(PASSCODE_EXISTS_REQ_CODE);
    }

    /**
     * No network: two-button dialog whose second button triggers the retry in onActivityResult.
     */
    private void handleNoNetworkError() {
        mDialogFragment = CustomDialogFragment.newInstance(CustomDialogFragment.TWO_BUTTON_DIALOG,
                NO_NETWORK_REQ_CODE,
                mActivity.getString(R.string.error_no_network_title),
                mActivity.getString(R.string.error_no_network_message),
                mActivity.getString(R.string.btn_close),
                mActivity.getString(R.string.btn_try_again));

        showDialogFragmentUsingRequestCode(NO_NETWORK_REQ_CODE);
    }

    /**
     * Any other failure: one-button server-problem dialog.
     */
    private void handleServerError() {
        mDialogFragment = CustomDialogFragment.newInstance(CustomDialogFragment.ONE_BUTTON_DIALOG,
                SERVER_ERROR_REQ_CODE,
                mActivity.getString(R.string.error_cannot_connect_title),
                mActivity.getString(R.string.error_server_problem_message),
                mActivity.getString(R.string.btn_ok));

        showDialogFragmentUsingRequestCode(SERVER_ERROR_REQ_CODE);
    }



    private void showDialogFragmentUsingRequestCode(int requestCode) {
        // Making this fragment the target with the request code lets the dialog report back under
        // that code.
        mDialogFragment.setTargetFragment(this, requestCode);
        if ( mIsActivityActive ) {
            mDialogFragment.show(mActivity.getFragmentManager().beginTransaction(), "dialog");
        } else {
            // Showing a dialog transaction after onPause risks an IllegalStateException once state
            // is saved, so it is deferred until onResume.
            mShowDialogOnResume = true;
        }
    }


    private void validatePIN(final Activity act, final String pin, final String email,
                             final boolean redirected) {

        // Only when adding is a passcode already stored rejected before any network call; when
        // editing, the favorite's own passcode would otherwise match itself.
        if (!isInEditMode && isPasscodeAlreadySaved(pin)) {
            handlePasscodeAlreadyExistsError();
            return;
        }

        final Dialog spinner = CustomIndeterminateEmptyDialog.show(act, "", "", true);
        spinner.setCancelable(true); // make spinner cancellable

        // A first attempt resets the service URL to the default; a redirected retry keeps the URL
        // set from the redirect.
        if (!redirected) {
            mApplication.resetBTConferenceUrlToDefault();
        }

        BTConferencingAuthHelper helper = new BTConferencingAuthHelper(act);
        // The redirect marker is sent as "true" only on the retry, otherwise as null.
        helper.checkPasscode(pin, email, redirected ? "true" : null, new Callback<MeetingResultResponse>() {
            @Override
            public void success(MeetingResultResponse meetingResultResponse, Response response) {
                cancelSpinner(spinner);
                saveFavorite();
            }

            @SuppressWarnings("unchecked")
            @Override
            public void failure(RetrofitError error) {
                cancelSpinner(spinner);
                Response r = error.getResponse();

                // A 301 or 307 on the first attempt reads the body. SSO for a chairperson passcode
                // means invalid and SSO otherwise saves. Without SSO, the URL is updated and the
                // check runs once more with redirected true. A second redirect is treated as an
                // invalid passcode, so there is at most one retry.
                if (r != null && (r.getStatus() == 301 || r.getStatus() == 307)) {
                    if (!redirected) {

                        try {
                            MeetingResultResponse response = (MeetingResultResponse)
                                    error.getBodyAs(MeetingResultResponse.class);
                            String redirectedUrl = response.getMeetingResult().getRedirectUrl();

                            if(response.getMeetingResult().requiresSSO()){
                                log.debug("SetChairpersonPinFragment::SSO");
                                if (response.getMeetingResult().getMeeting().getChairperson()) {
                                    // don't retry if we have reached SSO for a chairperson pin
                                    handlePasscodeNotValidError();
                                }else{
                                    saveFavorite();
                                }
                            }else{
                                // set BT Conferencing URL to resolved URL and make a recursive call
                                log.debug("SetChairpersonPinFragment::redirectedUrl="+redirectedUrl);
                                mApplication.updateBTConferenceUrl(redirectedUrl);
                                validatePIN(act, pin, email, true);
                            }
                        } catch ( Throwable t ) {
                            // invalid response body, defaulting to invalid pin message
                            handlePasscodeNotValidError();
                        }

                    } else {
                        handlePasscodeNotValidError();
                    }
                } else if (r != null && r.getStatus() == 404) {
                    handlePasscodeNotValidError();
                } else if (error.isNetworkError()) {
                    handleNoNetworkError();
                } else {
                    handleServerError();
                }
            }

            // A dismiss failure, for instance after the window is gone, is only logged.
            private void cancelSpinner(Dialog spinner) {
                try {
                    spinner.dismiss();
                } catch ( Exception e ) {
                    log.debug("Spinner could not be dismissed", e);
                }
            }
        });
    }

    private void saveFavorite() {
        // The favorite is built from the fields as they are now.
        Favorite favorite = new Favorite(nameField.getText().toString(),
                passcodeField.getText().toString());


        try {
            // The FavoritesAdd event is sent for both new and edited favorites, before the write.
            Analytics.from(this).sendEvent(AnalyticEvent.FavoritesAdd);
            // An id argument means update the existing record with that id; otherwise insert a new
            // one. Any exception from either write is shown as the already-exists dialog, and
            // goBack runs only after a successful write.
            if(getArguments().containsKey(FavoritesFragment.EXTRA_FAVORITE_ID)){
                favorite.setId(getArguments().getLong(FavoritesFragment.EXTRA_FAVORITE_ID));
                mDataManager.updateFavorite(favorite);
            }else{
                mDataManager.saveFavorite(favorite);
            }
            goBack();
        } catch (Exception e) {
            handlePasscodeAlreadyExistsError();
        }
    }

    private boolean isPasscodeAlreadySaved(String passcode) {
        // A null passcode counts as not saved and skips the DataManager lookup.
        if (passcode == null) {
            return false;
        }
        return mDataManager.hasFavoriteForPasscode(passcode);
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsActivityActive = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsActivityActive = true;
        // A deferred dialog is shown once and the flag is cleared so the next resume does not show
        // it again.
        if ( mShowDialogOnResume ) {
            mShowDialogOnResume = false;
            mDialogFragment.show(mActivity.getFragmentManager().beginTransaction(), "dialog");
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // retry the passcode check when "try again" was chosen in the no network dialog
        if (requestCode == NO_NETWORK_REQ_CODE && resultCode == CustomDialogFragment.DIALOG_BUTTON_TWO_PRESSED) {
            // The retry uses the same email fallback and redirected false, so the service URL is
            // reset to the default again.
            validatePIN(mActivity,
                    passcodeField.getText().toString(),
                    Preferences.getStringPreference(
                            mActivity,
                            Preferences.PREF_CHAIRPERSON_EMAIL,
                            Preferences.getStringPreference(
                                    mActivity,
                                    Preferences.PREF_EMAIL,
                                    "")), false);
        }
    }

}
