/*
 * Signs in a chairperson from a name, email and numeric PIN, then stores the account and moves on
 * to the join-meeting screen. Local checks run first; then findMeeting is sent to the conference
 * API. The call follows 301/307 redirects by changing the application's conference URL and calling
 * itself again, and it can hand off to the SSO screen. A confirmed chairperson has their details
 * saved and dial-in numbers fetched, and a branding preference and a findAll lookup are started.
 * Every dialog targets this fragment with a request code, so button presses come back through
 * onActivityResult. The SHOW_CLEAR_BUTTON argument turns Cancel into a clear-data action and puts
 * a confirmation dialog before leaving.
 */
package com.bt.voiceapps.dolby.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bt.voiceapps.dolby.DolbyApplication;
import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.activity.Preferences;
import com.bt.voiceapps.dolby.btconferencing.MeetingHelper;
import com.bt.voiceapps.dolby.btconferencing.api.BTConferencingAuthHelper;
import com.bt.voiceapps.dolby.btconferencing.api.MeetingAllResultResponse;
import com.bt.voiceapps.dolby.btconferencing.api.MeetingResultResponse;
import com.bt.voiceapps.dolby.btconferencing.api.domain.BrandingResponse;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Meeting;
import com.bt.voiceapps.dolby.btconferencing.api.domain.PSTNNumberResponse;
import com.bt.voiceapps.dolby.omniture.OmnitureBaseTags;
import com.bt.voiceapps.dolby.omniture.OmnitureTag;
import com.bt.voiceapps.dolby.omniture.OmnitureTracker;
import com.bt.voiceapps.dolby.service.NumberUpdateService;
import com.bt.voiceapps.dolby.util.LogUtil;
import com.bt.voiceapps.dolby.util.ValidationUtil;
import com.bt.voiceapps.dolby.view.CustomIndeterminateEmptyDialog;

import org.slf4j.Logger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Chairperson pin entry Fragment is used to perform authentication of a chairperson using his/her conference pin
 */

public class SetChairpersonPinFragment extends GroupFragment{

    /**
     * Cached in onActivityCreated and used by every callback for views, strings, preferences and
     * services; it is null before that point.
     */
    private Activity mActivity;
    private EditText mPasscode;
    private EditText mName;
    private EditText mEmail;
    private TextView mNameLabel;
    private TextView mEmailLabel;
    private TextView mPasscodeLabel;
    /**
     * True when opened with SHOW_CLEAR_BUTTON set. It changes what Cancel does and whether a
     * successful save shows a dialog before navigating.
     */
    private boolean showClearBtn = false;
    private Logger log;
    private DolbyApplication mApplication;

    /**
     * Request codes passed to setTargetFragment. onActivityResult acts only on CLEAR_DATA_REQ_CODE
     * and DIALOG_SAVE_CONF; the three error codes just let their dialogs close.
     */
    private static final int CLEAR_DATA_REQ_CODE = 100;
    private static final int CHAIRPERSON_CODE_NOT_VALID_REQ_CODE = 200;
    private static final int NO_NETWORK_REQ_CODE = 300;
    private static final int DIALOG_SAVE_CONF = 400;
    private static final int SERVER_ERROR_REQ_CODE = 500;

    /**
     * Argument key read in onActivityCreated; a missing key and a false value have the same
     * effect.
     */
    public static String SHOW_CLEAR_BUTTON  ="SHOW_CLEAR_BUTTON";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.signin_meetme, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = getActivity();
        mApplication = (DolbyApplication)mActivity.getApplication();
        // Resetting here means a visit never starts on a conference URL that an earlier redirect
        // left behind.
        mApplication.resetBTConferenceUrlToDefault();
        log = LogUtil.getLogger();
        // The flag is set only when arguments exist, hold the key, and the key maps to true.
        showClearBtn = (null != getArguments())
                && getArguments().containsKey(SHOW_CLEAR_BUTTON)
                && getArguments().getBoolean(SHOW_CLEAR_BUTTON);

        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Views are looked up through the activity rather than the fragment's root. This works
        // because the inflated layout is attached to the activity window by the time
        // onActivityCreated runs.
        final Button btnSave = (Button) mActivity.findViewById(R.id.btnSignin);
        Button btnCancel = (Button) mActivity.findViewById(R.id.btnCancel);

        if(showClearBtn)
            btnCancel.setText(mActivity.getText(R.string.btn_clear_data));

        mNameLabel = (TextView) mActivity.findViewById(R.id.signinNameLabel);
        mName = (EditText) mActivity.findViewById(R.id.signinName);
        mEmailLabel = (TextView) mActivity.findViewById(R.id.signinEmailLabel);
        mEmail = (EditText) mActivity.findViewById(R.id.signinEmail);
        mPasscodeLabel = (TextView) mActivity.findViewById(R.id.signinChaircodeLabel);
        mPasscode = (EditText) mActivity.findViewById(R.id.signinChaircode);

        mNameLabel.setText(R.string.signinName);
        mNameLabel.setTextColor(getResources().getColor(R.color.dolbyDarkGrey));
        mEmailLabel.setText(R.string.signinEmail);
        mEmailLabel.setTextColor(getResources().getColor(R.color.dolbyDarkGrey));
        mPasscodeLabel.setText(R.string.signinChairpersonPasscode);
        mPasscodeLabel.setTextColor(getResources().getColor(R.color.dolbyDarkGrey));

        // Name and email are prefilled from saved preferences; each falls back to empty text when
        // nothing is stored.
        mName.setText(Preferences.getStringPreference(mActivity, Preferences.PREF_NAME, ""));
        mEmail.setText(Preferences.getStringPreference(mActivity, Preferences.PREF_CHAIRPERSON_EMAIL, ""));

        //add listener to name field
        mName.addTextChangedListener(new TextWatcher() {
            // Runs after every edit. It keeps Save disabled while the name holds unsupported
            // characters, and re-enables it as soon as they are removed.
            public void afterTextChanged(Editable s) {
                String invalidChars = ValidationUtil.getInvalidNameChars(s.toString());
                String message = String.format(getString(R.string.signinNameUnsupported), invalidChars);
                setStyles(invalidChars.length() > 0, mNameLabel, null, getString(R.string.signinName),"", message,"");
                if (invalidChars.length() > 0) {
                    disableView(btnSave);
                } else {
                    enableView(btnSave);
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        // A stored PIN is shown masked, not in full.
        if (Preferences.isPreferenceSet(Preferences.PREF_CHAIRPERSON_PIN, mActivity)){
            String pin = Preferences.getStringPreference(mActivity, Preferences.PREF_CHAIRPERSON_PIN, "");
            String mask = "";
            // Only the leading part is masked. For example "12345678" becomes "*****678", while a
            // PIN of three or fewer characters is shown unchanged. The masked text fails the
            // digits-only check in validateDataEntry, so the user has to retype the whole PIN
            // before Save will send a request.
            if (pin.length() > 3) {
                // mask all digits except the last three
                mask = pin.substring(0, pin.length() - 3).replaceAll("[0-9]", "*") + pin.substring(pin.length() - 3);
            } else {
                mask = pin;
            }
            mPasscode.setText(mask);
            mPasscode.clearFocus();
        }

        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The click is tracked before validation, so failed attempts are counted too.
                OmnitureTracker.track(new OmnitureTag.TagBuilder(OmnitureBaseTags.Tags.OMSetupAddChairpersonCodeSaveAccountClicked).build(),mActivity);
                if(validateDataEntry()){
                    // Name and PIN are trimmed here, but email is passed as typed; the email check
                    // trims only for validation. A redirect count of 0 marks this as the first
                    // request.
                    validateChairpersonPIN(mActivity, mName.getText().toString().trim(), mPasscode.getText().toString().trim(), mEmail.getText().toString(), 0);
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With the clear button, nothing is cleared until the user confirms. The answer
                // comes back as CLEAR_DATA_REQ_CODE and goes to handleClearDataRequestCode.
                if (showClearBtn) {
                    DialogFragment dialog = CustomDialogFragment.newInstance(
                            CustomDialogFragment.TWO_BUTTON_DIALOG,
                            CLEAR_DATA_REQ_CODE, 
                            mActivity.getString(R.string.btn_clear_data), 
                            mActivity.getString(R.string.clear_data_message), 
                            mActivity.getString(R.string.btn_ok), 
                            mActivity.getString(R.string.cancel));
                    showDialogFragmentUsingRequestCode(dialog, CLEAR_DATA_REQ_CODE);                    
                } else {
                	// Without the clear button, Cancel skips chairperson setup and goes straight
                	// to the join-meeting screen.
                	OmnitureTracker.track(new OmnitureTag.TagBuilder(OmnitureBaseTags.Tags.OMSetupAddChairpersonCodeSkipClicked).build(),mActivity);
                	getActivityCallback().onNextFragmentSelected(FragmentId.FRAGMENT_JOIN_MEETING, null);
                }
            }
        });
    }

    /**
     * All three fields are checked on every call, without stopping at the first failure, so each
     * label shows its own state. Each failing field turns its label red with an error text, each
     * passing field gets the normal grey label back, and the result is true only if all three
     * pass.
     */
    private boolean validateDataEntry(){
        String name = mName.getText().toString();
        String email = mEmail.getText().toString();
        String pin = mPasscode.getText().toString();
        boolean isValid = true;
        // Computed once and used by both name branches below; an empty string means no unsupported
        // characters were found.
        String invalidNameChars = ValidationUtil.getInvalidNameChars(name);

        //name not valid if it contains special chars or is empty
        if (name != null && name.length() >= 1  && invalidNameChars.length() <=0) {
            //name valid
            mNameLabel.setText(R.string.signinName);
            mNameLabel.setTextColor(getResources().getColor(R.color.dolbyDarkGrey));
        }  else if (name != null && name.length() >= 1  && invalidNameChars.length() > 0) {
            // provided name contains invalid chars
            setStyles(true, mNameLabel, null, Preferences.getStringPreference(mActivity, Preferences.PREF_NAME, ""),"",
                    String.format(getString(R.string.signinNameUnsupported), invalidNameChars),"");
            isValid = false;
        } else {
            // empty name!!
            mNameLabel.setText(R.string.signinNameError);
            mNameLabel.setTextColor(Color.RED);
            isValid = false;
        }

        // The address is trimmed before the check, so leading and trailing spaces do not cause a
        // failure.
        if (email == null || !ValidationUtil.isValidEmail(email.trim())) {
            mEmailLabel.setText(R.string.signinEmailError);
            mEmailLabel.setTextColor(Color.RED);
            isValid = false;
        } else {
            mEmailLabel.setText(R.string.signinEmail);
            mEmailLabel.setTextColor(getResources().getColor(R.color.dolbyDarkGrey));
        }

        // The PIN must be one or more ASCII digits with nothing else. Empty text, spaces and the
        // '*' mask characters all fail.
        if (pin == null || !pin.matches("^[0-9]+$")) {
            mPasscodeLabel.setText(R.string.signinChairpersonPasscodeError);
            mPasscodeLabel.setTextColor(Color.RED);
            isValid = false;
        } else {
            mPasscodeLabel.setText(R.string.signinChairpersonPasscode);
            mPasscodeLabel.setTextColor(getResources().getColor(R.color.dolbyDarkGrey));
        }

        return isValid;
    }

    /**
     * Saves the details first and then starts the number download; the download result does not
     * affect the sign-in flow.
     */
    private void saveChairpersonAccountCredentials(String chairPin, String participantPasscode, String email, String conferenceId ){
        //Store the Chair pin and email id to local storage
        BTConferencingAuthHelper authHelper = new BTConferencingAuthHelper(mActivity);
        // The name is read from the field at save time, without trimming, not taken from the
        // trimmed copy used for the lookup.
        authHelper.saveChairDetails(conferenceId, chairPin, email, mName.getText().toString(), participantPasscode);
        
        // get number information from server
        updateNumbers(conferenceId);
    }

    /**
     * Runs asynchronously; the user can move on before it finishes.
     */
    private void updateNumbers(String conferenceId) {
        mApplication.getBTConferencingAPI().getPSTNNumbers(conferenceId, new Callback<PSTNNumberResponse>() {
            @Override
            public void failure(RetrofitError error) {
                // On a network failure there is no HTTP response, so the log says "no response"
                // instead of a status code. Failure is only logged, and no number-update time is
                // recorded.
                Response response = error.getResponse();
                log.error("BTMeetMe: PSTN number response failed: "
                        + (response != null ? String.valueOf(response.getStatus()) : "no response")
                        + " , msg: " + error.getMessage());
            }

            @Override
            public void success(PSTNNumberResponse pstnNumberResponse, Response response) {
                // The time of a successful update is recorded before the numbers themselves are
                // stored.
                Preferences.setLongPreference(mActivity, Preferences.PREF_LAST_NUMBER_UPDATE, System.currentTimeMillis());

                // Store new numbers to storage - in a service
                Intent i = new Intent(mActivity, NumberUpdateService.class);
                i.putExtra(NumberUpdateService.EXTRA_UPDATE_NUMBERS, true);
                i.putExtra(NumberUpdateService.EXTRA_UPDATE_NUMBERS_JSON_STRING, pstnNumberResponse.getPSTNJoinResultJSON());
                mActivity.startService(i);
            }
        });
    }

    /**
     * Called only from the branding callbacks in validateChairpersonPIN, after the spinner has
     * been dismissed.
     */
    private void moveToNextScreen(){
        if (showClearBtn) {
            // In clear-button mode the navigation is delayed until the user presses OK in the
            // saved dialog (DIALOG_SAVE_CONF in onActivityResult).
            showSavedDialog();                              
        } else {
            // navigate to the next screen
            getActivityCallback().onNextFragmentSelected(
                    FragmentId.FRAGMENT_JOIN_MEETING,
                    null);                              

            mPasscode.clearFocus();
            mEmail.clearFocus();                                
        }
    }

    /**
     * Every dialog from this fragment goes through here with the tag "dialog". Setting this
     * fragment as target is what routes the button result to onActivityResult.
     */
    private void showDialogFragmentUsingRequestCode(DialogFragment dialogFragment, int requestCode) {
        dialogFragment.setTargetFragment(this, requestCode);
        // Any failure to show the dialog is logged and dropped, so the user may see no message at
        // all.
        try {
        	FragmentTransaction ft = getFragmentManager().beginTransaction();
        	ft.add(dialogFragment, "dialog");
        	ft.commitAllowingStateLoss();
        } catch (Throwable throwable) {
            log.warn(String.format("SetChairpersonPinFragment::showDialogFragmentUsingRequestCode failed for with error %s",throwable.getMessage()));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // For clear data, resultCode tells which button was pressed.
        case CLEAR_DATA_REQ_CODE:
            handleClearDataRequestCode(resultCode);
            break;
        // The saved dialog has a single button, so any result here navigates. The extra asks the
        // next screen to open its menu drawer.
        case DIALOG_SAVE_CONF:
            //move to join fragment
            Bundle args = new Bundle();
            args.putBoolean("com.bt.voiceapps.dolby.activity.EXTRA_OPEN_MENU_DRAWER", true);
            getActivityCallback().onNextFragmentSelected(FragmentId.FRAGMENT_JOIN_MEETING, args);
            mPasscode.clearFocus();
            mEmail.clearFocus();    
            break;
        }
    }

    /**
     * Clears the stored chairperson details and empties the PIN and email fields. The name field
     * and its stored value are left as they are.
     */
    private void clearChairpersonData() {
        BTConferencingAuthHelper authHelper = new BTConferencingAuthHelper(mActivity);
        authHelper.clearChairDetails(true);        
        mPasscode.setText("");
        mEmail.setText("");
    }

    /**
     * redirectCount is 0 on the first call and goes up by one for each redirect followed.
     */
    private void validateChairpersonPIN(final Activity act, final String name, final String pin, final String email, final int redirectCount){
        // Each call, including each redirected retry, opens its own spinner. Every branch below
        // dismisses that spinner except the pending branding call, whose callbacks dismiss it.
        final Dialog spinner = CustomIndeterminateEmptyDialog.show(act, "", "", true);
        spinner.setCancelable(true);
        // Only the first attempt resets the URL, so retries keep the redirected URL set in the
        // failure handler.
        if (redirectCount < 1) {
            mApplication.resetBTConferenceUrlToDefault();
        }             
        final BTConferencingAuthHelper confApiHelper = new BTConferencingAuthHelper(act);
        // The third argument is "true" on redirected retries and null on the first request.
        confApiHelper.findMeeting(pin, email, (redirectCount>0)?"true":null,new Callback<MeetingResultResponse>() {
            @Override
            public void success(MeetingResultResponse meetingResultResponse, Response response) {
                Meeting meeting = meetingResultResponse.getMeetingResult().getMeeting();
                boolean isChairPerson = meeting.getChairperson();
                // A meeting that is found but not marked as chaired by this user is treated the
                // same as a wrong PIN.
                if (isChairPerson){
                    saveChairpersonAccountCredentials(pin, meeting.getParticipantPasscode(), email, meeting.getConferenceid());
                    // The branding call and findAll below run at the same time. Only the branding
                    // callback controls what happens next: success or failure, it dismisses the
                    // spinner and moves on.
                    confApiHelper.updateBrandingBooleanPreference(meeting.getConferenceid(), Preferences.PREF_SUPRESS_INVITE, new Callback<BrandingResponse>() {
                        @Override
                        public void failure(RetrofitError error) {
                            cancelSpinner(spinner);
                            moveToNextScreen();
                        }

                        @Override
                        public void success(BrandingResponse response, Response r) {
                            cancelSpinner(spinner);
                            moveToNextScreen();
                        }
                    });
                    //call FindAll
                    confApiHelper.findAll(pin, email, meeting, new Callback<MeetingAllResultResponse>() {
                        @Override
                        public void failure(RetrofitError error) {
                            log.error("SetChairpersonPinFragment::FindAll fail");
                        }

                        @Override
                        public void success(MeetingAllResultResponse meetingResponse, Response response) {
                            log.info("SetChairpersonPinFragment::FindAll success");
                        }
                    });
                } else {
                    cancelSpinner(spinner);
                    displayError(MeetingFragment.JoinConferenceError.PASSCODE_NOT_VALID);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // The spinner is dismissed before branching, so a redirected retry replaces it
                // with a new one.
                cancelSpinner(spinner);
                Response apiError = retrofitError.getResponse();
                if(apiError != null && (apiError.getStatus() == 301
                        || apiError.getStatus() == 307)) { 
                	// Calls run with counts 0, 1, and so on; once the count reaches
                	// MeetingFragment.MAX_REDIRECTIONS, a further redirect is reported as an
                	// invalid passcode. For example, with a limit of 2, at most two redirects are
                	// followed.
                	if(redirectCount < MeetingFragment.MAX_REDIRECTIONS) {
                        
                	  try {                            
                          // Any problem reading the redirect body, such as an empty body or
                          // missing result, is caught below and shown as an invalid passcode.
                          MeetingResultResponse response = (MeetingResultResponse)retrofitError.getBodyAs(MeetingResultResponse.class);
                          String redirectedUrl = response.getMeetingResult().getRedirectUrl();                          
                          // An SSO redirect leaves this screen: the URL, name, email and PIN go to
                          // the SSO sign-in fragment, and no retry is made here.
                          if ( response.getMeetingResult().requiresSSO() ){
                              log.debug("SetChairpersonPinFragment::SSO redirectedUrl=" + redirectedUrl);
                              Bundle args = new Bundle();
                              args.putString("com.bt.voiceapps.dolby.fragment.EXTRA_SSO_URL", redirectedUrl);
                              args.putString("com.bt.voiceapps.dolby.fragment.EXTRA_CHAIRPERSON_NAME", name);
                              args.putString("com.bt.voiceapps.dolby.fragment.EXTRA_CHAIRPERSON_EMAIL", email);
                              args.putString(MeetingHelper.EXTRA_CONFERENCE_PIN, pin);
                              getActivityCallback().onNextFragmentSelected(FragmentId.FRAGMENT_SIGIN_SSO, args);
                          } else{
                              log.debug("SetChairpersonPinFragment::redirectedUrl=" + redirectedUrl);
                              // The application URL is changed before the recursive call, so the
                              // retry goes to the redirected server.
                              mApplication.updateBTConferenceUrl(redirectedUrl);
                              validateChairpersonPIN(act, name, pin, email, redirectCount + 1);
                          }
                	  } catch(Throwable t) {
                          displayError(MeetingFragment.JoinConferenceError.PASSCODE_NOT_VALID);
                      }
                	} else {
                     displayError(MeetingFragment.JoinConferenceError.PASSCODE_NOT_VALID);
                    }
                } else if (apiError != null && apiError.getStatus() == 404) {
                    //404
                    displayError(MeetingFragment.JoinConferenceError.PASSCODE_NOT_VALID);
                } else {
                    // This covers every other failure: a missing response or a status other than
                    // 301, 307 or 404. Network errors give the no-network dialog; anything else
                    // gives the generic server-error dialog.
                    displayError((retrofitError.isNetworkError()) ? MeetingFragment.JoinConferenceError.NO_NETWORK : MeetingFragment.JoinConferenceError.ERROR);
                }
            }

            // Dismissing can throw, for example when the window has already gone, so the exception
            // is logged and ignored.
            private void cancelSpinner(Dialog spinner){
                try {
                    spinner.dismiss();
                } catch (Exception e) {
                    log.warn("Spinner could not be dismissed", e);
                }

            }
        });
    }


    /**
     * Maps each error kind to its dialog. Any other value shows nothing.
     */
    private void displayError(MeetingFragment.JoinConferenceError error) {
        switch (error) {
        case PASSCODE_NOT_VALID:
            handleChairPersonCodeNotValidError();
            break;
        case NO_NETWORK:
            handleNoNetworkError();
            break;
        case ERROR:
            handleServerError();
            break;
        default:
            break;
        }
    }  
    
    /**
     * The request code for this dialog and the two below is not handled in onActivityResult, so
     * pressing OK only closes the dialog.
     */
    private void handleServerError() {
        DialogFragment dialog = CustomDialogFragment.newInstance(
                CustomDialogFragment.ONE_BUTTON_DIALOG,
                SERVER_ERROR_REQ_CODE, 
                mActivity.getString(R.string.error_cannot_connect_title), 
                mActivity.getString(R.string.error_server_problem_message), 
                mActivity.getString(R.string.btn_ok));
        showDialogFragmentUsingRequestCode(dialog, SERVER_ERROR_REQ_CODE);        
    }

    private void handleChairPersonCodeNotValidError() {
        DialogFragment dialog = CustomDialogFragment.newInstance(
                CustomDialogFragment.ONE_BUTTON_DIALOG,
                CHAIRPERSON_CODE_NOT_VALID_REQ_CODE, 
                mActivity.getString(R.string.error_invalid_passcode_title), 
                mActivity.getString(R.string.error_invalid_chaircode_message), 
                mActivity.getString(R.string.btn_ok));
        showDialogFragmentUsingRequestCode(dialog, CHAIRPERSON_CODE_NOT_VALID_REQ_CODE);        
    }

    private void handleNoNetworkError() {
        DialogFragment dialog = CustomDialogFragment.newInstance(
                CustomDialogFragment.ONE_BUTTON_DIALOG,
                NO_NETWORK_REQ_CODE, 
                mActivity.getString(R.string.error_no_network_title), 
                mActivity.getString(R.string.error_no_network_message), 
                mActivity.getString(R.string.btn_ok));
        showDialogFragmentUsingRequestCode(dialog, NO_NETWORK_REQ_CODE);        
    }

    /**
     * Per the log lines, the first button is OK and the second is Cancel; any other result is
     * ignored.
     */
    private void handleClearDataRequestCode(int selectedOption) {
        switch (selectedOption) {
        case CustomDialogFragment.DIALOG_BUTTON_ONE_PRESSED:
            log.info("Clear Data: OK button pressed");
            // Only the OK button clears data. The dismissed dialog and the Cancel button leave
            // stored details and fields unchanged.
            clearChairpersonData();
            break;
        case CustomDialogFragment.DIALOG_BUTTON_TWO_PRESSED:
            log.info("Clear Data: Cancel button pressed");
            break;
        }        
    }

    /**
     * Within this class it is reached only from moveToNextScreen when the clear button is shown.
     * The dialog has no title.
     */
    protected void showSavedDialog(){
        DialogFragment dialog;
        dialog = CustomDialogFragment.newInstance(
                CustomDialogFragment.ONE_BUTTON_DIALOG,
                DIALOG_SAVE_CONF, 
                null, 
                mActivity.getString(R.string.setup_save_msg), 
                mActivity.getString(R.string.btn_ok));
        // The target lets the OK press reach onActivityResult under DIALOG_SAVE_CONF, which
        // performs the navigation. The save's answer may arrive after the activity state is saved.
        showDialogFragmentUsingRequestCode(dialog, DIALOG_SAVE_CONF);
    }
}
