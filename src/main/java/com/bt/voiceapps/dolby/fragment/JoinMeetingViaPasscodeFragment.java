/*
 * Lets the user join a meeting by passcode, either typed in with a name or picked from saved
 * favourites, and looks the passcode up with the conferencing service before moving on to the join
 * options. Text watchers enable or disable Continue as the fields change. Continue, the keyboard
 * Done action and a favourite tap all lead to getMeetingDetails. That method follows 301/307
 * redirects by updating the application's base URL and calling itself with a higher count, and
 * turns other failures into error dialogs. Dialog results come back through onActivityResult: an
 * invalid-passcode result switches the screen into security check mode with a chairperson email
 * field, and a chairperson found in that mode waits for the save-details dialog before navigating.
 * Favourites load through a loader into an inner CursorAdapter, with a context menu to edit,
 * delete or copy one.
 */
package com.bt.voiceapps.dolby.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bt.voiceapps.dolby.DolbyApplication;
import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.activity.MainActivity;
import com.bt.voiceapps.dolby.activity.Preferences;
import com.bt.voiceapps.dolby.btconferencing.MeetingHelper;
import com.bt.voiceapps.dolby.btconferencing.api.BTConferencingAuthHelper;
import com.bt.voiceapps.dolby.btconferencing.api.MeetingResultResponse;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Favorite;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Meeting;
import com.bt.voiceapps.dolby.database.DataManager;
import com.bt.voiceapps.dolby.database.DatabaseLoader;
import com.bt.voiceapps.dolby.database.data.FavoritesDao;
import com.bt.voiceapps.dolby.omniture.OmnitureBaseTags;
import com.bt.voiceapps.dolby.omniture.OmnitureTag;
import com.bt.voiceapps.dolby.omniture.OmnitureTracker;
import com.bt.voiceapps.dolby.util.LogUtil;
import com.bt.voiceapps.dolby.util.NetworkUtil;
import com.bt.voiceapps.dolby.util.ValidationUtil;
import com.bt.voiceapps.dolby.view.CustomIndeterminateEmptyDialog;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class JoinMeetingViaPasscodeFragment extends MeetingFragment {

    /**
     * Key under which the conference id is put into the save-details dialog's arguments and read
     * back when that dialog's result arrives.
     */
    private static String EXTRA_CONF_ID = "com.bt.voiceapps.dolby.fragment.EXTRA_CONF_ID";
    /**
     * Argument key read at the end of onActivityCreated; a passcode passed under it pre-fills the
     * field, which also runs the passcode watcher.
     */
    public static String PASSCODE = "conf_id";

    private Button mContinueBtn;
    private EditText mPasscodeField;
    private EditText mEmailField;
    private EditText mNameField;
    /**
     * Set by showSecurityCheck and cleared after the save-details dialog result has navigated on;
     * while set, a chairperson success goes to the dialog path and further invalid-passcode
     * results do not switch modes again.
     */
    private boolean atSecurityCheck = false;
    /**
     * Holds the join-options arguments built for a chairperson in security check mode until
     * onActivityResult uses them; the dialog result navigates only when this is non-null.
     */
    private Bundle mSecurityCheckBundle = null;
    private ListView mFavList;
    private CursorAdapter mAdapter;
    private DataManager mDataManager;
    /**
     * Participant passcode from the last chairperson result in security check mode, handed to
     * saveChairDetails.
     */
    private String mParticipantPasscode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.join_meeting_via_passcode, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = (AppCompatActivity) getActivity();
        // ADJUST_RESIZE shrinks the window above the soft keyboard instead of panning the content.
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mDataManager = mApplication.getDataManager();
        mApplication = (DolbyApplication) mActivity.getApplication();
        mFavList = (ListView) mActivity.findViewById(R.id.favouriteList);
        // Starts with no cursor; refreshFavourites in onResume starts the load and onLoadFinished
        // swaps the cursor in.
        mAdapter = new FavoritesCursorAdapter(mActivity, null);
        mFavList.setAdapter(mAdapter);
        mFavList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView passcode = (TextView) view.findViewById(R.id.favorite_passcode);
                // A favourite tap looks up that row's passcode straight away, without the network
                // check or validateFields that Continue goes through. The email is the visible
                // field's text in security check mode, otherwise the chairperson email preference,
                // falling back to the general email preference, then empty.
                getMeetingDetails(mActivity, passcode.getText().toString(), (mEmailField.getVisibility() == View.VISIBLE) ? mEmailField.getText().toString() : Preferences.getStringPreference(mActivity, Preferences.PREF_CHAIRPERSON_EMAIL, Preferences.getStringPreference(mActivity, Preferences.PREF_EMAIL, "")), mNameField.getText().toString(), 0, false);
            }
        });
        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(mFavList);
        log = LogUtil.getLogger();
        mEmailField = (EditText) mActivity.findViewById(R.id.chairEmailField);
        TextView emailHeader = (TextView) mActivity.findViewById(R.id.emailHeader);
        TextView passcodeText = (TextView) mActivity.findViewById(R.id.passcodeText);
        // Starts the passcode label out of error state.
        setStyles(false, passcodeText, null, getString(R.string.join_meeting_passcode), "", "", "");
        mContinueBtn = (Button) mActivity.findViewById(R.id.btnContinue);
        mPasscodeField = (EditText) mActivity.findViewById(R.id.passcodeField);
        boolean enableSoeid = getResources().getBoolean(R.bool.enable_soeid);
        // With enable_soeid the passcode accepts text and the keyboard capitalises it; otherwise a
        // numeric keyboard is used.
        mPasscodeField.setInputType(enableSoeid ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS : InputType.TYPE_CLASS_NUMBER);
        mNameField = (EditText) mActivity.findViewById(R.id.nameField);
        // The name watcher is attached only further down, so this pre-fill does not change the
        // Continue button; onResume sets the button instead.
        mNameField.setText(Preferences.getStringPreference(mActivity, Preferences.PREF_NAME, ""));
        mContinueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tracked before validation, so the click is counted even when the input is then
                // rejected or no network is found.
                OmnitureTag tag = new OmnitureTag.TagBuilder(OmnitureBaseTags.Tags.OMJoinContinueClicked).withUserType("None").build();
                OmnitureTracker.track(tag, mActivity);
                validateEmailAndPasscode();
            }
        });
        mPasscodeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing.
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do nothing.
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty result means every character is allowed; otherwise it holds the
                // rejected characters for the label message.
                String invalidChars = ValidationUtil.getInvalidPasscodeChars(s.toString());
                updateViewErrorState((TextView) mActivity.findViewById(R.id.passcodeText), invalidChars);
                // Continue needs a non-empty passcode with no invalid characters and a non-empty
                // name with none either; for example, passcode 1234 with an empty name leaves it
                // disabled. The name watcher makes the same check from its side, so whichever
                // field changed last sets the button.
                if (s.length() > 0 && invalidChars.length() == 0 && ValidationUtil.getInvalidNameChars(mNameField.getText().toString()).length() == 0 && mNameField.getText().toString().length() > 0) {
                    enableView(mContinueBtn);
                } else {
                    disableView(mContinueBtn);
                }
            }
        });
        mNameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing.
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do nothing.
            }

            @Override
            public void afterTextChanged(Editable s) {
                String invalidChars = ValidationUtil.getInvalidNameChars(s.toString());
                // When the name has rejected characters, the label shows the unsupported-name
                // message with those characters filled in.
                setStyles(invalidChars.length() > 0, (TextView) mActivity.findViewById(R.id.nameLabel), null, getString(R.string.join_meeting_name), "", String.format(getString(R.string.join_meeting_name_unsupported), invalidChars), "");
                if (s.length() > 0 && invalidChars.length() == 0 && ValidationUtil.getInvalidPasscodeChars(mPasscodeField.getText().toString()).length() == 0 && mPasscodeField.getText().toString().length() > 0) {
                    enableView(mContinueBtn);
                } else {
                    disableView(mContinueBtn);
                }
            }
        });
        mPasscodeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the keyboard acts like Continue; returning true consumes it, while other
                // actions return false and get default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    validateEmailAndPasscode();
                    return true;
                }
                return false;
            }
        });
        mEmailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing.
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do nothing.
            }

            @Override
            public void afterTextChanged(Editable s) {
                String input = s.toString();
                // Unlike the other two watchers, this one weighs only the email and the passcode
                // length; it checks neither the name nor the passcode characters.
                if (!ValidationUtil.isValidEmail(input)) {
                    //Don't display validation error if nothing is entered
                    if (mEmailField.getText().length() > 0) {
                        setStyles(true, emailHeader, null, getString(R.string.setup_chairperson_email), "", getString(R.string.setup_email_error), "");
                    }
                    //Disable the continue button still if no valid email
                    disableView(mContinueBtn);
                } else {
                    // Remove error highlight if field is fixed
                    setStyles(false, emailHeader, null, getString(R.string.setup_chairperson_email), "", getString(R.string.setup_email_error), "");
                    // With a valid email, enable continue only if a passcode has been entered
                    if (mPasscodeField.getText().length() > 0) {
                        enableView(mContinueBtn);
                    } else {
                        disableView(mContinueBtn);
                    }
                }
            }
        });
        final Button button = (Button) mActivity.findViewById(R.id.btnAddFavourite);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle arg = new Bundle();
                arg.putString(FavoritesFragment.EXTRA_FAVORITE_OPERATION, getString(R.string.favorite_add));
                // Opens favourite details in add mode; onResume reloads the list when this screen
                // resumes.
                getActivityCallback().onNextFragmentSelected(FragmentId.FRAGMENT_FAVORITE_DETAILS, arg);
            }
        });
        String passcode = null;
        if (getArguments() != null) {
            passcode = getArguments().getString(PASSCODE);
        }
        // Setting the text runs the passcode watcher, so the label and button reflect the passed
        // passcode.
        if (passcode != null) {
            mPasscodeField.setText(passcode);
        }
    }

    /**
     * Shared by Continue and keyboard Done. It does nothing on an empty passcode and shows the
     * no-network error when neither Wi-Fi nor mobile data is available. It validates the email
     * only when the email field is visible, that is in security check mode.
     */
    private void validateEmailAndPasscode() {
        TextView passcodeTextView = (TextView) mActivity.findViewById(R.id.passcodeField);
        if (passcodeTextView.getText().length() > 0) {
            if (!NetworkUtil.isWifiNetworkAvailable(mActivity) && !NetworkUtil.is3GNetworkAvailable(mActivity)) {
                displayError(mActivity, JoinConferenceError.NO_NETWORK);
            } else {
                if (mEmailField.getVisibility() == View.VISIBLE) {
                    // validateFields styles the labels itself, so returning here leaves the errors
                    // on screen.
                    if (!validateFields()) {
                        // Invalid input found
                        return;
                    }
                }
                // A redirect count of 0 starts a fresh lookup from the default base URL.
                getMeetingDetails(mActivity, mPasscodeField.getText().toString(), (mEmailField.getVisibility() == View.VISIBLE) ? mEmailField.getText().toString() : Preferences.getStringPreference(mActivity, Preferences.PREF_CHAIRPERSON_EMAIL, Preferences.getStringPreference(mActivity, Preferences.PREF_EMAIL, "")), mNameField.getText().toString(), 0, false);
            }
        }
    }

    /**
     * Looks pin up with the service, then navigates or shows an error. redirectedCount is 0 for a
     * new lookup and grows by one for each followed redirect. Every call in this class passes
     * false for showLoginIfExpired, directly or by passing it on.
     */
    @Override
    protected void getMeetingDetails(final Activity act, final String pin, final String email, final String name, final int redirectedCount, boolean showLoginIfExpired) {
        // The last attempt is kept so that NO_NETWORK_REQ_CODE in onActivityResult can repeat it
        // with the same passcode, email and name.
        mLastAttemptedEmail = email;
        mLastAttemptedPIN = pin;
        mLastAttemptedName = name;
        // Cancelable, so the user can dismiss it while the request runs; nothing cancels the
        // request, so the callbacks still run afterwards.
        final Dialog spinner = CustomIndeterminateEmptyDialog.show(act, "", "", true);
        spinner.setCancelable(true);
        // Only a fresh lookup resets the base URL and checks sign-in, so a redirected call keeps
        // the URL the redirect set. For example, a 307 at count 0 updates the URL, and the call
        // with count 1 skips the reset and sends "true" as the third argument.
        if (redirectedCount < 1) {
            mApplication.resetBTConferenceUrlToDefault();
            if (showLoginIfExpired && BTConferencingAuthHelper.hasAuthExpired(act)) {
                spinner.dismiss();
                // Sign-in replaces the lookup; no request is sent.
                getActivityCallback().onNextFragmentSelected(FragmentId.FRAGMENT_SIGNIN_MEETME, null);
                return;
            }
        }
        BTConferencingAuthHelper authHelper = new BTConferencingAuthHelper(act);
        authHelper.checkPasscode(pin, email, (redirectedCount > 0) ? "true" : null, new Callback<MeetingResultResponse>() {
            @Override
            public void success(MeetingResultResponse meetingResultResponse, Response response) {
                cancelSpinner(spinner);
                Meeting meeting = meetingResultResponse.getMeetingResult().getMeeting();
                log.info("JoinMeetingViaPasscodeFragment::Find success " + meeting.getConferenceid());
                log.debug("JoinMeetingViaPasscodeFragment::Meeting:" + meeting.toString());
                // In security check mode a chairperson result does not navigate yet. The meeting
                // goes into mBundle itself, not a copy. The participant passcode is kept for
                // saveChairDetails, and navigation continues in onActivityResult once the dialog
                // with request code SAVE_CHAIRPERSON_DETAILS_REQ_CODE returns.
                if (atSecurityCheck && meeting.getChairperson()) {
                    mSecurityCheckBundle = mBundle;
                    mSecurityCheckBundle.putParcelable(Meeting.EXTRA_MEETING, meeting);
                    // The same keys goToNextFragment gives the join options, which start the join.
                    mSecurityCheckBundle.putString(MeetingHelper.EXTRA_CONFERENCE_PIN, pin);
                    mSecurityCheckBundle.putString(MeetingHelper.EXTRA_PARTICIPANT_PIN, meeting.getParticipantPasscode());
                    mSecurityCheckBundle.putBoolean(MeetingHelper.EXTRA_CHAIRPERSON, true);
                    mSecurityCheckBundle.putString(MeetingHelper.EXTRA_CONFERENCE_ID, meeting.getConferenceid());
                    mParticipantPasscode = meeting.getParticipantPasscode();
                    showSaveChairpersonDetailsDialogFragment(meeting.getConferenceid());

                } else {

                    String pinToProceed = pin;
                    // A chairperson proceeds with the passcode just entered,
                    // a participant with the participant passcode returned by the service.
                    if (meeting.getChairperson()) {
                        pinToProceed = pin;
                    } else {
                        pinToProceed = meeting.getParticipantPasscode();
                    }
                    goToNextFragment(FragmentId.FRAGMENT_JOIN_MEETING_OPTIONS, name, email, pinToProceed, meeting, FragmentId.FRAGMENT_JOIN_MEETING);

                }
            }

            @Override
            public void failure(RetrofitError error) {
                cancelSpinner(spinner);
                Response response = error.getResponse();
                if ((response != null) && ((response.getStatus() == 301) || (response.getStatus() == 307))) {
                    // Use a maximum number of 5 redirects
                    if (redirectedCount < MAX_REDIRECTIONS) {
                        try {
                            // retrieve the redirect location from the response body
                            MeetingResultResponse result = (MeetingResultResponse)error.getBodyAs(MeetingResultResponse.class);
                            String redirectedUrl = result.getMeetingResult().getRedirectUrl();
                            log.debug("JoinMeetingViaPasscodeFragment::redirectedUrl=" + redirectedUrl);
                            // Changes the application-wide base URL, so the recursive call and
                            // later requests use the new host until a fresh lookup resets it.
                            mApplication.updateBTConferenceUrl(redirectedUrl);
                            // This attempt's spinner is already dismissed; the recursive call
                            // shows its own.
                            getMeetingDetails(act, pin, email, name, redirectedCount + 1, showLoginIfExpired);
                        } catch (Throwable t) {
                            // catch all, e.g. if the body cannot be deserialized
                            displayError(act, JoinConferenceError.PASSCODE_NOT_VALID);
                        }
                    } else {
                        // Past the redirect limit the passcode is reported as not valid instead of
                        // redirecting again.
                        displayError(act, JoinConferenceError.PASSCODE_NOT_VALID);
                    }
                } else if ((response != null) && (response.getStatus() == 404)) {
                    // passcode not found
                    displayError(act, JoinConferenceError.PASSCODE_NOT_VALID);
                } else {
                    // this is not a redirect so some other error
                    JoinConferenceError errorType = JoinConferenceError.ERROR;
                    // A network-level failure with no usable status is shown as no network, whose
                    // dialog offers the retry handled in onActivityResult; anything else gets the
                    // generic error.
                    if (error.isNetworkError()) {
                        errorType = JoinConferenceError.NO_NETWORK;
                    }
                    displayError(act, errorType);
                }

            }

            // Dismiss can throw once the dialog's window is gone, for example after the activity
            // is destroyed. Catching and logging it lets the result handling that follows still
            // run.
            private void cancelSpinner(Dialog spinner) {
                try {
                    spinner.dismiss();
                } catch (Exception e) {
                    log.warn("JoinMeetingViaPasscodeFragment::Spinner could not be dismissed", e);
                }
            }
        });
    }

    /**
     * The conference id travels in the dialog arguments so it can be read back when the result
     * arrives with request code SAVE_CHAIRPERSON_DETAILS_REQ_CODE.
     */
    private void showSaveChairpersonDetailsDialogFragment(String confId) {
        mDialogFragment = CustomDialogFragment.newInstance(CustomDialogFragment.TWO_BUTTON_DIALOG, SAVE_CHAIRPERSON_DETAILS_REQ_CODE, mActivity.getString(R.string.save_chairperson_details_title), mActivity.getString(R.string.save_chairperson_details_message), mActivity.getString(R.string.btn_save), mActivity.getString(R.string.btn_no_thanks));
        // The extra is added to the arguments newInstance already built, so its title, message and
        // button labels are kept.
        Bundle dialogFragmentArgs = mDialogFragment.getArguments();
        dialogFragmentArgs.putString(EXTRA_CONF_ID, confId);
        mDialogFragment.setArguments(dialogFragmentArgs);
        showDialogFragmentUsingRequestCode(SAVE_CHAIRPERSON_DETAILS_REQ_CODE);
    }

    /**
     * Switches the screen to security check mode: it shows the message, email header and email
     * field, enables up navigation, and changes the title. Its only caller here is the
     * invalid-passcode dialog result, and only while the mode is not already on.
     */
    private void showSecurityCheck() {
        atSecurityCheck = true;
        mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mActivity.getSupportActionBar().setHomeButtonEnabled(true);
        ((MainActivity) mActivity).disableMenuIndicator();
        mActivity.getIntent().putExtra("com.bt.voiceapps.dolby.activity.EXTRA_RESET_FRAGMENTS_ON_BACK", true);

        View secCheckMsgText = mActivity.findViewById(R.id.secCheckMsgText);
        View emailHeader = mActivity.findViewById(R.id.emailHeader);
        EditText chairEmailField = (EditText) mActivity.findViewById(R.id.chairEmailField);
        EditText passcodeField = (EditText) mActivity.findViewById(R.id.passcodeField);

        // Reset passcode and email fields
        setStyles(false, (TextView) emailHeader, null, getString(R.string.setup_chairperson_email), "", "", "");
        // passcodeField comes from the same id as mPasscodeField, so the field gets its own text
        // again; setText runs the passcode watcher, which re-evaluates the label and button.
        passcodeField.setText(mPasscodeField.getText().toString());
        // Setting the email runs the email watcher. An empty preference shows no error but
        // disables Continue, and a valid one enables Continue when a passcode is present.
        chairEmailField.setText(Preferences.getStringPreference(mActivity, Preferences.PREF_CHAIRPERSON_EMAIL, ""));
        secCheckMsgText.setVisibility(View.VISIBLE);
        emailHeader.setVisibility(View.VISIBLE);
        chairEmailField.setVisibility(View.VISIBLE);
        mActivity.setTitle(mActivity.getString(R.string.security_check));
    }

    /**
     * Checks and styles both fields before returning, so both errors can show at once. Returns
     * true only when the passcode is non-empty and the email is valid.
     */
    private boolean validateFields() {
        // Check passcode has been entered.
        TextView passcodeTextView = (TextView) mActivity.findViewById(R.id.passcodeText);
        if (mPasscodeField.getText().toString().equals("")) {
            setStyles(true, passcodeTextView, null, getString(R.string.join_meeting_passcode), getString(R.string.setup_chairperson_email), getString(R.string.setup_chairperson_code_error), getString(R.string.setup_email_error));
        } else {
            setStyles(false, passcodeTextView, null, getString(R.string.join_meeting_passcode), getString(R.string.setup_chairperson_email), getString(R.string.setup_chairperson_code_error), getString(R.string.setup_email_error));
        }

        // Check Email has been entered with a valid structure.
        if (!ValidationUtil.isValidEmail(mEmailField.getText().toString())) {
            setStyles(true, null, null, getString(R.string.join_meeting_passcode), getString(R.string.setup_chairperson_email), getString(R.string.setup_chairperson_code_error), getString(R.string.setup_email_error));
        } else {
            setStyles(false, null, null, getString(R.string.join_meeting_passcode), getString(R.string.setup_chairperson_email), getString(R.string.setup_chairperson_code_error), getString(R.string.setup_email_error));
        }

        return !mPasscodeField.getText().toString().equals("") && (ValidationUtil.isValidEmail(mEmailField.getText().toString()));
    }

    private void updateViewErrorState(TextView textView, String invalidChars) {
        // The passcode label is put in error state when invalidChars is non-empty, with those
        // characters inserted into the unsupported-passcode message.
        boolean error = (invalidChars.length() > 0);
        setStyles(error, textView, null, getString(R.string.join_meeting_passcode), "", String.format(getString(R.string.join_meeting_passcode_unsupported), invalidChars), "");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared while paused; onResume sets it again only on the branch that stays on this
        // screen.
        mIsActivityActive = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pending target in mProceedOnResume is followed with mBundle and then cleared. The rest
        // of resume is skipped because the screen is being left.
        if (mProceedOnResume != null) {
            getActivityCallback().onNextFragmentSelected(mProceedOnResume, mBundle);
            mProceedOnResume = null;
        } else {
            mActivity.getSupportActionBar().setTitle(getString(R.string.enter_passcode_title));
            mIsActivityActive = true;
            // A dialog queued while inactive is shown now, once, through the platform fragment
            // manager.
            if (mShowDialogOnResume) {
                mShowDialogOnResume = false;
                mDialogFragment.show(mActivity.getFragmentManager().beginTransaction(), "dialog");
            }
            // Here only the passcode length decides; the watchers adjust the button when fields
            // change later.
            if (mPasscodeField.getText().length() > 0) {
                enableView(mContinueBtn);
            } else {
                disableView(mContinueBtn);
            }
            // Reloads on every resume, so favourites added, edited or deleted elsewhere show up.
            refreshFavourites();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The request code matches showSaveChairpersonDetailsDialogFragment. Its first button
            // (Save) saves the chairperson details. With or without saving, a pending security
            // check result then moves on to the join options and leaves security check mode.
            case SAVE_CHAIRPERSON_DETAILS_REQ_CODE:
                // Save chairperson details dialog
                if (resultCode == CustomDialogFragment.DIALOG_BUTTON_ONE_PRESSED) {
                    // The conference id is read back from the dialog arguments it was put
                    // into.
                    String confId = mDialogFragment.getArguments().getString(EXTRA_CONF_ID);
                    BTConferencingAuthHelper authHelper = new BTConferencingAuthHelper(mActivity);
                    // Saves the passcode as typed, the email field's text and the participant
                    // passcode kept from the success callback; the fourth argument is null.
                    authHelper.saveChairDetails(confId, mPasscodeField.getText().toString(), mEmailField.getText().toString(), null, mParticipantPasscode);
                }
                // Non-null only after a chairperson result arrived in security check mode;
                // otherwise the dialog result leads nowhere further.
                if (mSecurityCheckBundle != null) {
                    getActivityCallback().onNextFragmentSelected(FragmentId.FRAGMENT_JOIN_MEETING_OPTIONS, mSecurityCheckBundle);
                    atSecurityCheck = false;
                }
                break;
            // The no-network dialog's second button (Try again) repeats the last attempt from a
            // redirect count of 0, which resets the base URL again.
            case NO_NETWORK_REQ_CODE:
                if (resultCode == CustomDialogFragment.DIALOG_BUTTON_TWO_PRESSED) {
                    getMeetingDetails(mActivity, mLastAttemptedPIN, mLastAttemptedEmail, mLastAttemptedName, 0, false);
                }
                break;
            // The invalid-passcode dialog's result switches to security check mode once. Further
            // results with this code are ignored while atSecurityCheck is set.
            case PASSCODE_NOT_VALID_REQ_CODE:
                if (!atSecurityCheck) {
                    showSecurityCheck();
                }
                break;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Each item's id equals its position in fav_context_menu, and onContextItemSelected
        // switches on it: 0 edits, 1 deletes, and any other copies the passcode into the field.
        if (v.getId() == R.id.favouriteList) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            TextView favoriteNameField = (TextView) info.targetView.findViewById(R.id.favorite_name);
            String[] menuItems = getResources().getStringArray(R.array.fav_context_menu);
            for (int i = 0; i < menuItems.length; i++) {
                menu.add(Menu.NONE, i, i, menuItems[i]);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        View view = info.targetView;
        switch (item.getItemId()) {
            case 0:
                Bundle arg = new Bundle();
                // Unboxing the tag relies on bindView having stored the favourite id as a Long.
                arg.putLong(FavoritesFragment.EXTRA_FAVORITE_ID, (Long) view.getTag());
                arg.putString(FavoritesFragment.EXTRA_FAVORITE_OPERATION, getString(R.string.favorite_edit));
                getActivityCallback().onNextFragmentSelected(FragmentId.FRAGMENT_FAVORITE_DETAILS, arg);
                break;
            case 1:
                // Only the id matters for the delete, so the name and passcode are null.
                Favorite fav = new Favorite(null, null);
                fav.setId((Long) view.getTag());
                mDataManager.deleteFavorite(fav);
                // Reloads so the deleted row disappears and the empty-list layout updates.
                refreshFavourites();
                break;
            default:
                TextView passcode = (TextView) view.findViewById(R.id.favorite_passcode);
                // Copying the passcode runs the passcode watcher but starts no lookup.
                mPasscodeField.setText(passcode.getText());
                break;
        }
        // Returns true for every item, which consumes the selection so no other handler gets it.
        return true;
    }

    private void refreshFavourites() {
        Bundle arg = new Bundle();
        arg.putSerializable(DatabaseLoader.EXTRA_DB_LOADER_OPERATION, DatabaseLoader.DB_OPERATION.FAVORITES);
        // restartLoader with id 0 drops the previous query and runs a new one with these
        // arguments; results come back to onLoadFinished through this fragment as the callbacks.
        getLoaderManager().restartLoader(0, arg, this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor gives the adapter the new cursor and returns the old one without closing it.
        mAdapter.swapCursor(data);
        // Runs after the swap, so the count it reads is the new cursor's.
        updateFavouritesList();
    }

    private void updateFavouritesList() {
        View noFavouriteLayout = mActivity.findViewById(R.id.noFavouriteLayout);
        // With no adapter or no rows, the empty-favourites layout shows instead.
        if (mAdapter == null || mAdapter.getCount() < 1) {
            noFavouriteLayout.setVisibility(View.VISIBLE);
        } else {
            noFavouriteLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference so it stops reading a cursor the loader is releasing.
        mAdapter.swapCursor(null);
    }

    /**
     * Class to hold favorites cursor adapter.
     */
    class FavoritesCursorAdapter extends CursorAdapter {
        private final LayoutInflater mInflator;

        public FavoritesCursorAdapter(Context context, Cursor c) {
            // Passing true for autoRequery makes the adapter requery when the cursor's content
            // changes.
            super(context, c, true);
            mInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return mInflator.inflate(R.layout.favorite_list_item_simple, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // CursorAdapter moves the cursor to the row's position before each bind, so
            // buildFavorite reads that row.
            Favorite favorite = FavoritesDao.buildFavorite(cursor);
            //the tag holds the favourite id, read back by the context menu actions
            view.setTag(favorite.getId());
            TextView info = (TextView) view.findViewById(R.id.favorite_name);
            info.setText(favorite.getName());
            info = (TextView) view.findViewById(R.id.favorite_passcode);
            info.setText(favorite.getPasscode());
        }
    }

}
