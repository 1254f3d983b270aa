package com.bt.voiceapps.dolby.btconferencing.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bt.voiceapps.dolby.DolbyApplication;
import com.bt.voiceapps.dolby.activity.Preferences;
import com.bt.voiceapps.dolby.btconferencing.api.domain.BrandingResponse;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Meeting;
import com.bt.voiceapps.dolby.database.DataManager;
import com.bt.voiceapps.dolby.util.LogUtil;

import java.util.List;

import org.slf4j.Logger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Helper functions for finding meetings / accounts in the conferencing back end
 *
 */

public class BTConferencingAuthHelper {

    private final static String PREF_AUTH_TOKEN = "com.bt.voiceapps.dolby.btconferencing.api.BTConferencingAuthHelper.PREF_AUTH_TOKEN";
    private final static String DUMMY_EMAIL_ADDRESS = "dummyaccount@vendor.example";

    DolbyApplication mApp;
    BTConferencingAPI mConfApi;
    DataManager mDb;
    Context mCtx;
    Logger mLog;

    /**
     * The activity's Application must be a DolbyApplication, or the cast throws
     * ClassCastException.
     */
    public BTConferencingAuthHelper(Activity activity){
        mApp = (DolbyApplication)activity.getApplication();
        mConfApi = mApp.getBTConferencingAPI();
        mDb = mApp.getDataManager();
        mCtx = activity.getBaseContext();
        mLog = LogUtil.getLogger();
    }

    /**
     * Finds the meeting details associated to the given chair passcode
     * @param chairpasscode
     * @param email to match, if null then a dummy value will be used
     * @param cb Success will return the MeetingResultResponse. If the meeting matches an account in the system it will be on a linked meeting. If a failure occurs check for response 404
     */
    public void findMeeting(final String chairpasscode, String email, String meetingId, final Callback<MeetingResultResponse> cb){

        // A null or empty email is replaced with the fixed placeholder, so the request always
        // carries an email.
        if(email==null || email.length()<1)
            email =DUMMY_EMAIL_ADDRESS;

        // Gives an empty string when no token has been saved, and that is sent as is.
        final String authToken = Preferences.getStringPreference(mCtx, PREF_AUTH_TOKEN,"");

        mLog.info("BTConferencingAuthHelper::findMeeting");

        mConfApi.findMeeting(chairpasscode, email, meetingId, authToken, new Callback<MeetingResultResponse>() {

            @Override
            public void success(MeetingResultResponse mtgResultResponse, Response response) {
                cb.success(mtgResultResponse, response);
            }

            @Override
            public void failure(RetrofitError error) {

                //on a 404 for the saved chair pin, clear the saved records
                String currentChairPin = Preferences.getStringPreference(mCtx, Preferences.PREF_CHAIRPERSON_PIN, "");
                Response res = error.getResponse();
                // Saved credentials are cleared only for a 404 on the chair pin currently stored.
                // A 404 for another pin, or a failure with no HTTP response (res is null), leaves
                // the stored pin and token alone.
                if(res!=null && res.getStatus() == 404 && currentChairPin.equals(chairpasscode)) {
                    // Clearing the chair pin is what makes hasAuthExpired report true from now on.
                    Preferences.setStringPreference(mCtx, Preferences.PREF_CHAIRPERSON_PIN, null);
                    Preferences.setStringPreference(mCtx, PREF_AUTH_TOKEN, null);
                }
                cb.failure(error);
            }
        });

    }

    /**
     * Finds the meeting details associated to the given chair passcode
     * @param chairpasscode
     * @param email to match, if null then a dummy value will be used
     * @param cb Success will return the MeetingResultResponse. If the meeting matches an account in the system it will be on a linked meeting. If a failure occurs check for response 404
     */
    public void checkPasscode(final String chairpasscode, String email, String meetingId, final Callback<MeetingResultResponse> cb){

        if(email==null || email.length()<1)
            email =DUMMY_EMAIL_ADDRESS;

        final String authToken = Preferences.getStringPreference(mCtx, PREF_AUTH_TOKEN,"");

        mLog.info("BTConferencingAuthHelper::findMeeting");

        // Same request as findMeeting, but a failure here never clears the saved pin or token, so
        // a mistyped passcode cannot end the stored session.
        mConfApi.findMeeting(chairpasscode, email, meetingId, authToken, new Callback<MeetingResultResponse>() {

            @Override
            public void success(MeetingResultResponse mtgResultResponse, Response response) {
                cb.success(mtgResultResponse, response);
            }

            @Override
            public void failure(RetrofitError error) {
                cb.failure(error);
            }
        });

    }

    /**
     * Login with a SSO token to determine the account
     * @param chairpin
     * @param authToken
     * @param cb Success - authenticated, failure - invalid token
     */
    public void ssoLogin(final String chairpin, final String authToken, final Callback<MeetingResultResponse> cb){

        // The pin and token are stored only after the server accepts the token. A rejected token
        // also wipes any earlier pin and token.
        mConfApi.ssoLogin(authToken, new Callback<MeetingResultResponse>() {
            @Override
            public void success(MeetingResultResponse response, Response response2) {
                Preferences.setStringPreference(mCtx, Preferences.PREF_CHAIRPERSON_PIN, chairpin);
                Preferences.setStringPreference(mCtx, PREF_AUTH_TOKEN, authToken);
                cb.success(response, response2);
            }

            @Override
            public void failure(RetrofitError error) {
                Preferences.setStringPreference(mCtx, PREF_AUTH_TOKEN, null);
                Preferences.setStringPreference(mCtx, Preferences.PREF_CHAIRPERSON_PIN, null);
                cb.failure(error);
            }
        });

    }

    /**
     * Finds all meetings linked to the account, and populates the local database with them.
     * @param email
     * @param cb Success, returns the MeetingAllResultResponse. Failure - the meetings could not be loaded
     */
    public void findAll(String passcode, final String email, final Meeting primaryMtg, final Callback<MeetingAllResultResponse> cb){

        mLog.info("BTConferencingAuthHelper::findAll");

        mConfApi.findAll(passcode, email, new Callback<MeetingAllResultResponse>() {

            @Override
            public void success(MeetingAllResultResponse mtgAllResponse, Response response) {
                List<Meeting> mtgs = mtgAllResponse.getMeetingAllResult().getMeetings();
                mDb.saveMeetings(mtgs);
                cb.success(mtgAllResponse, response);
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure the local meeting list is reduced to primaryMtg alone, so the
                // database still holds the primary meeting.
                mDb.deleteAllMeetings();
                mDb.saveMeeting(primaryMtg);

                cb.failure(error);
            }
        });
    }

    public static boolean hasAuthExpired(Context ctx){
        String currentChairPin = Preferences.getStringPreference(ctx, Preferences.PREF_CHAIRPERSON_PIN, "");
        // Expiry is judged only by whether a chair pin is stored; the token is not checked. The
        // pin is cleared by a 404 in findMeeting, a failed ssoLogin and clearChairDetails.
        return currentChairPin.length()<1;
    }

    public void saveChairDetails(String brandingKey, String chairPin, String chairEmail, String name, String userPin){
        Preferences.setStringPreference(mCtx, Preferences.PREF_CHAIRPERSON_PIN, chairPin);
        Preferences.setStringPreference(mCtx, Preferences.PREF_PARTICIPANT_PIN, userPin);
        Preferences.setStringPreference(mCtx, Preferences.PREF_CHAIRPERSON_EMAIL, chairEmail);
        // Records the base URL that is current when the details are saved.
        Preferences.setStringPreference(mCtx, Preferences.PREF_REDIRECT_BASE, mApp.getBTCurrentConferenceBaseUrl());

        if(name!=null)
            Preferences.setStringPreference(mCtx, Preferences.PREF_NAME, name);

        // With a null callback the branding results are only written to preferences, and failures
        // are logged.
        refreshBrandingKeys(brandingKey, null);
    }

    /**
     * Refreshes the shared preferences with the branding keys for the account.
     * @param accountKey the account key to use to query with
     * @param cb Callback invoked for each branding lookup, may be null
     */
    public void refreshBrandingKeys(final String accountKey, Callback<BrandingResponse> cb){
        // A null key sends no lookups and keeps any branding values already stored.
        if(accountKey!=null) {
            // Six separate requests. Each stores its own key when it completes, and a non-null cb
            // is called once per request, up to six times.
            updateBrandingBooleanPreference(accountKey, Preferences.PREF_SUPRESS_INVITE, cb);
            updateBrandingBooleanPreference(accountKey, Preferences.PREF_SUPRESS_LEAVE_OPTIONS, cb);
            updateBrandingBooleanPreference(accountKey, Preferences.PREF_SHOW_DTMF_KEYPAD, cb);
            updateBrandingBooleanPreference(accountKey, Preferences.PREF_SUPRESS_SCREEN_SHARE, cb);
            updateBrandingBooleanPreference(accountKey, Preferences.PREF_SUPRESS_DOLBY, cb);
            updateBrandingStringPreference(accountKey, Preferences.PREF_TSM_BEHAVIOUR, cb);
        }
    }

    /**
     * Gets the details of the branding. if a (non network error) response occurs, the details will be saved to settings
     * Returns the request to the provided callback
     * @param accountKey the account key for the branding
     * @param brandingKey the branding key to lookup and populate the details from
     * @param cb callback to report the results to
     */
    public void updateBrandingBooleanPreference(String accountKey, final String brandingKey, final Callback<BrandingResponse> cb){
        mConfApi.getBranding(accountKey, brandingKey, new Callback<BrandingResponse>() {
            @Override
            public void success(BrandingResponse brandingResponse, Response response) {

                String val = null;
                // A missing result or branding leaves val null, and Boolean.parseBoolean(null) is
                // false. So an absent value overwrites any earlier setting with false rather than
                // keeping it.
                if(brandingResponse.getBrandingResult()!=null && brandingResponse.getBrandingResult().getBranding()!=null)
                    val = brandingResponse.getBrandingResult().getBranding().getBrandedValue();


                mLog.info(String.format("BTConferencingAuthHelper::updateBrandingPreference success %s=%s %b", brandingKey, val, Boolean.parseBoolean(val)));
                Preferences.setBooleanPreference(mCtx, brandingKey, Boolean.parseBoolean(val));

                if(cb!=null)
                    cb.success(brandingResponse, response);
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure nothing is written, so the previously stored value for this key stays
                // in effect.
                mLog.warn(String.format("BTConferencingAuthHelper::updateBrandingPreference failed %s %s", brandingKey, error));
                if(cb!=null)
                    cb.failure(error);
            }
        });
    }

    /**
     * Gets the details of the branding. if a (non network error) response occurs, the details will be saved to settings
     * Returns the request to the provided callback
     * @param accountKey the account key for the branding
     * @param brandingKey the branding key to lookup and populate the details from
     * @param cb callback to report the results to
     */
    public void updateBrandingStringPreference(String accountKey, final String brandingKey, final Callback<BrandingResponse> cb){
        mConfApi.getBranding(accountKey, brandingKey, new Callback<BrandingResponse>() {
            @Override
            public void success(BrandingResponse brandingResponse, Response response) {

                String val = null;
                if(brandingResponse.getBrandingResult()!=null && brandingResponse.getBrandingResult().getBranding()!=null)
                    val = brandingResponse.getBrandingResult().getBranding().getBrandedValue();


                mLog.info(String.format("BTConferencingAuthHelper::updateBrandingStringPreference success %s=%s %b", brandingKey, val, Boolean.parseBoolean(val)));
                // A missing branding value is passed on as null rather than skipped.
                Preferences.setStringPreference(mCtx, brandingKey, val);

                if(cb!=null)
                    cb.success(brandingResponse, response);
            }

            @Override
            public void failure(RetrofitError error) {
                mLog.warn(String.format("BTConferencingAuthHelper::updateBrandingStringPreference failed %s %s", brandingKey, error));
                if(cb!=null)
                    cb.failure(error);
            }
        });
    }

    public void clearChairDetails(boolean isUserInitiated){
        // All removals go into one editor and are written together by the single commit below.
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(mCtx).edit();
        prefs.remove(Preferences.PREF_CHAIRPERSON_PIN);
        prefs.remove(Preferences.PREF_PARTICIPANT_PIN);

        //only remove the chair email if the user is initiating the change
        if(isUserInitiated)
            prefs.remove(Preferences.PREF_CHAIRPERSON_EMAIL);

        // PREF_AUTH_TOKEN is removed from the default shared preferences, so it must be stored
        // there, as the chair pin is.
        prefs.remove(PREF_AUTH_TOKEN);
        prefs.remove(Preferences.PREF_REDIRECT_BASE);

        // These keys must match those written by refreshBrandingKeys, or stale branding survives a
        // clear. Keep both lists in step when adding a key.
        prefs.remove(Preferences.PREF_SUPRESS_INVITE);
        prefs.remove(Preferences.PREF_SUPRESS_LEAVE_OPTIONS);
        prefs.remove(Preferences.PREF_SHOW_DTMF_KEYPAD);
        prefs.remove(Preferences.PREF_SUPRESS_SCREEN_SHARE);
        prefs.remove(Preferences.PREF_SUPRESS_DOLBY);
        prefs.remove(Preferences.PREF_TSM_BEHAVIOUR);

        prefs.commit();

        //remove the local database meeting items
        mDb.deleteAllHints();
        mDb.deleteAllMeetings();


    }

    /**
     * Enables or disables debug mode for the specified conference id
     * @param conferenceId
     */
    public void setDebugMode(final String conferenceId, final boolean debugMode){
        mLog.debug("BTConferencingAuthHelper::enableDebugMode");


        // Fire and forget: success is ignored, and failure is only logged, never reported to the
        // caller.
        mConfApi.setConferenceDebugMode(conferenceId, debugMode, new Callback<ConferenceControlResponse>() {
            @Override
            public void success(ConferenceControlResponse conferenceControlResponse, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
                mLog.info("BTConferencingAuthHelper::failed " + error.getMessage());
            }
        });
    }

}
