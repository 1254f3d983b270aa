/*
 * Handles requests to refresh the stored PSTN join numbers. onHandleIntent acts only when
 * EXTRA_UPDATE_NUMBERS is true. It records the time of the update, then reads a PSTN join response
 * either from a named file or from a JSON string carried in the intent. Both routes walk
 * PSTNJoinResult, then PSTN, then the Country array, and hand that array to
 * CountryUpdate.updateNumbersInDB. processJoinViaPstnResponse also builds a roster token from the
 * same PSTN object, so a caller can pass updateNumbers false to get the token without writing to
 * the database. JSON errors are logged and not rethrown.
 */
package com.bt.voiceapps.dolby.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.bt.voiceapps.dolby.activity.Preferences;
import com.bt.voiceapps.dolby.database.CountryUpdate;
import com.bt.voiceapps.dolby.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Background service to process PSTN join numbers.
 */
public class NumberUpdateService extends IntentService {

    /**
     * EXTRA_UPDATE_NUMBERS gates all work. When both the filename extra and the JSON string extra
     * are present, the filename is used and the JSON string is ignored.
     */
    public static String EXTRA_UPDATE_NUMBERS = "com.bt.voiceapps.dolby.service.EXTRA_UPDATE_HELP_DESK_NUMBERS";
    public static String EXTRA_UPDATE_NUMBERS_FILENAME = "com.bt.voiceapps.dolby.service.EXTRA_UPDATE_HELP_DESK_NUMBERS_FILENAME";
    public static String EXTRA_UPDATE_NUMBERS_JSON_STRING = "com.bt.voiceapps.dolby.service.EXTRA_UPDATE_HELP_DESK_NUMBERS_JSON_STRING";

    private static final String PSTN_JOIN_RESULT = "PSTNJoinResult";
    private static final String PSTN = "PSTN";
    private static final String COUNTRY = "Country";
    private static final String ROSTER_TOKEN_PREFIX = "rosterTokenPrefix";
    private static final String ROSTER_TOKEN_SUFFIX = "rosterTokenSuffix";
    private static final String ROSTER_TOKEN = "rosterToken";

    /**
     * Fetched once when the class loads, so LogUtil.setContext must already have been called;
     * otherwise LogUtil.getLogger throws a NullPointerException.
     */
    protected static Logger log = LogUtil.getLogger();

    public NumberUpdateService() {
        super(NumberUpdateService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent.getBooleanExtra(EXTRA_UPDATE_NUMBERS, false)) {

            // Written before any parsing, so the timestamp is recorded even when neither source
            // extra is present or the JSON fails to parse.
            Preferences.setLongPreference(getApplicationContext(), Preferences.PREF_LAST_NUMBER_UPDATE, System.currentTimeMillis());

            if (intent.hasExtra(EXTRA_UPDATE_NUMBERS_FILENAME)) {
                String filename = intent.getStringExtra(EXTRA_UPDATE_NUMBERS_FILENAME);
                updateNumbersFromFile(getApplicationContext(), filename);
            } else if (intent.hasExtra(EXTRA_UPDATE_NUMBERS_JSON_STRING)) {
                String jsonString = intent.getStringExtra(EXTRA_UPDATE_NUMBERS_JSON_STRING);
                // The country array is stored here, and the returned roster token is discarded.
                processJoinViaPstnResponse(getApplicationContext(), jsonString, true);
            }
        }
    }

    /**
     * Update the PSTN join numbers stored in the database.
     *
     * @param context
     */
    public static void updateNumbersFromFile(Context context, String filename) {

        log.info("NumberUpdateService::Loading numbers from file " + filename);

        try {
            StringBuffer json = CountryUpdate.readFile(context, filename);

            // Unlike processJoinViaPstnResponse, these getJSONObject and getJSONArray calls throw
            // JSONException when a key is missing, so any absent level ends in the catch and the
            // database is not updated.
            JSONObject jsonObject = new JSONObject(json.toString());

            // Get PSTNJoinResult
            jsonObject = jsonObject.getJSONObject(PSTN_JOIN_RESULT);
            // Get PSTN
            jsonObject = jsonObject.getJSONObject(PSTN);
            // Get Country array
            JSONArray numbers = jsonObject.getJSONArray(COUNTRY);

            CountryUpdate.updateNumbersInDB(context, numbers);
        } catch (JSONException x) {
            log.warn("NumberUpdateService::Error loading numbers from file " + x.getMessage());
        }
    }

    /**
     * Process PSTN join response
     *
     * @param context context
     * @param json    json to parse
     * @return roster token
     */
    public static String processJoinViaPstnResponse(Context context, String json, boolean updateNumbers) {

        log.info("NumberUpdateService::Loading numbers from json");

        // The token is the prefix plus a space, then the token, then the suffix with no separator.
        // For example, prefix "A", token "123" and suffix "#" give "A 123#". With none of the
        // three keys present, the result is "".
        StringBuilder rosterToken = new StringBuilder();
        try {

            JSONObject jsonObject = new JSONObject(json);

            // Get PSTNJoinResult
            if (jsonObject.has(PSTN_JOIN_RESULT)) {
                jsonObject = jsonObject.getJSONObject(PSTN_JOIN_RESULT);
                if (jsonObject != null && jsonObject.has(PSTN)) {

                    // Get PSTN
                    jsonObject = jsonObject.getJSONObject(PSTN);

                    if (jsonObject != null) {

                        // Get Country array
                        if (jsonObject.has(COUNTRY) && updateNumbers) {
                            JSONArray numbers = jsonObject.getJSONArray(COUNTRY);
                            CountryUpdate.updateNumbersInDB(context, numbers);
                        }

                        if (jsonObject.has(ROSTER_TOKEN_PREFIX)) {
                            if (jsonObject.getString(ROSTER_TOKEN_PREFIX) != null) {
                                rosterToken.append(jsonObject.getString(ROSTER_TOKEN_PREFIX));
                                rosterToken.append(" ");
                            }
                        }

                        if (jsonObject.has(ROSTER_TOKEN)) {
                            if (jsonObject.getString(ROSTER_TOKEN) != null) {
                                rosterToken.append(jsonObject.getString(ROSTER_TOKEN));
                            }
                        }

                        if (jsonObject.has(ROSTER_TOKEN_SUFFIX)) {
                            if (jsonObject.getString(ROSTER_TOKEN_SUFFIX) != null) {
                                rosterToken.append(jsonObject.getString(ROSTER_TOKEN_SUFFIX));
                            }
                        }
                    }
                }
            }

        } catch (JSONException x) {
            // Whatever parts were appended before the failure are still returned, so a failed
            // parse can yield a partial token or "".
            log.warn("NumberUpdateService::Error loading numbers from json " + x.getMessage());
        }

        return rosterToken.toString();
    }
}
