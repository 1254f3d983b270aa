package com.bt.voiceapps.dolby.database;

import android.app.Activity;
import android.content.Context;

import com.bt.voiceapps.dolby.DolbyApplication;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Country;
import com.bt.voiceapps.dolby.util.LogUtil;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Loads countries from the bundled locales.json asset and refreshes each country's dial-in and
 * helpdesk numbers from JSON, all through the application's DataManager.
 */
public class CountryUpdate {
    /**
     * Utility method for parsing locales information to locales table.
     *
     * @param activity Activity used to retrieve application context and associated database.
     * @return True if the country table was empty and the locales file was processed, false otherwise.
     */
    public static boolean storeFlagsInDB(Activity activity) {

        Logger logger = LogUtil.getLogger();
        // The activity's application must be a DolbyApplication, or this cast throws.
        DataManager dataManager = ((DolbyApplication) activity.getApplication()).getDataManager();

        // Load locale info from asset data file if the country table is empty
        if (dataManager.getCountryCount() <= 0) {
            // Load the locale information from file
            StringBuffer localesBuffer = readFile(activity, "locales.json");

            // Check for stuff to work with and start processing
            if (localesBuffer != null && localesBuffer.length() > 1) {
                // Any buffer of two or more characters is parsed, so "[]" passes and stores no
                // countries. Every entry is parsed before the first save, so one bad entry stores
                // nothing at all.
                try {
                    JSONArray localesArray = new JSONArray(localesBuffer.toString());
                    // List of locales built from the data file
                    List<Country> countries = new ArrayList<Country>();
                    // Loop through each country object in the file and parse and persist its details
                    for (int i = 0; i < localesArray.length(); i++) {
                        Country country = new Country();
                        JSONObject countryJson = localesArray.getJSONObject(i);

                        // Now extract the details
                        country.setCountryCode(countryJson.getString("iso-3166-1-alpha3"));
                        country.setName(countryJson.getString("friendly"));
                        // An idd of "44" becomes the prefix "+44".
                        country.setPrefix("+" + countryJson.getString("idd"));

                        // Set the icon. It names are simply the lower case country names
                        // Some of the names contains spaces or single quotes which need to be
                        // replaced. Single quotes and spaces are replaced with an underscore "_"
                        String iconName = countryJson.getString("friendly").toLowerCase();
                        // Each single quote or whitespace character becomes one underscore, so
                        // "Cote d'Ivoire" becomes "cote_d_ivoire". This must match the drawable
                        // names that CountryCursorAdapter looks up.
                        iconName = iconName.replaceAll("'|\\s", "_");
                        country.setIconName(iconName);

                        // This is the file position only; it is replaced by the sorted position
                        // before saving.
                        country.setIndex(i);

                        // Now add to collection
                        countries.add(country);
                    }

                    // sort the locales by name ascending order
                    Collections.sort(countries, new Comparator<Country>() {
                        public int compare(Country country1, Country country2) {
                            // The comparison ignores case, so the stored index follows
                            // alphabetical order regardless of capitals.
                            return country1.getName().compareToIgnoreCase(country2.getName());
                        }
                    });

                    // Now persist the items to the database, resetting each index to its sorted position
                    for (int i = 0; i < countries.size(); i++) {
                        countries.get(i).setIndex(i);
                        dataManager.saveCountry(countries.get(i));
                    }
                    return true;
                } catch (Exception e) {
                    logger.error("Could not parse json array.", e);
                }
            }
        }
        else {
        	return false;
        }
		// Reached when the table was empty but the file was too short or could not be parsed. Only
		// a non-empty table yields false.
		return true;
    }
    
    /**
     * @param context
     * @param jsonArray The help desk JsonArray.
     */
    public static void updateNumbersInDB(Context context, JSONArray jsonArray) {
        // This cast runs outside the try. The context must be the DolbyApplication instance
        // itself, and anything else throws to the caller.
        DataManager dataManager = ((DolbyApplication) context).getDataManager();

        Logger logger = LogUtil.getLogger();
        try {
            // Now clear the last set of helpdesk and dialin numbers first
            dataManager.clearHelpDeskNumbers();
            // Both clears run before any country is rewritten, so an exception part way through
            // leaves the remaining countries without numbers.
            dataManager.clearDialInNumbers();

            // Loop through the json items and extract the helpdesk, meetme and global access numbers
            for (int i = 0; i < jsonArray.length(); i++) {
                // Extract the json object and extract its name and code
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if(!jsonObject.has("code"))
                {
                    // getString throws if "name" is also missing, and the outer catch then ends
                    // the whole loop.
                    logger.debug("Country in helpdesk file: " + jsonObject.getString("name") + " does not have a country code");
                    continue;
                }
                String code = jsonObject.getString("code");

                if(jsonObject.has("Phone")){
                    JSONArray phoneList;

                    Object phoneAll = jsonObject.get("Phone");
                    // A single phone object is wrapped as a one-element array so both shapes share
                    // one path. Any other type fails the cast below and ends the loop.
                    if (phoneAll instanceof JSONObject) {
                        // if only one number is given in the helpdesk, put them into a json array
                        phoneList = new JSONArray("[" + jsonObject.getString("Phone") + "]");
                    }
                    else {
                        phoneList = (JSONArray)phoneAll;
                    }

                    // The same list is scanned twice, once for each kind of number.
                    HashMap<String, List<String>> helpdeskNumbers = parseNumbers(phoneList, true);
                    HashMap<String, List<String>> dialInNumbers = parseNumbers(phoneList, false);

                    dataManager.updateCountryDialInNumbers(code, dialInNumbers);
                    dataManager.updateCountryHelpdeskNumbers(code, helpdeskNumbers);
                }
            }
        } catch(Exception e) {
            logger.error("Could not parse help desk numbers json array.", e);
        }
    }


    /**
     * Utility method for reading a file located in the assets directory
     * @param filename Name of the file to read
     * @return StringBuffer
     * 		The buffer containing the file text. Returns an empty buffer if the file isn't found
     */
    public static StringBuffer readFile(Context context, String filename) {
    	Logger logger = LogUtil.getLogger();
        logger.info("Attempting to open " + filename);

        // 2048 is an initial capacity only; the buffer grows as needed.
        StringBuffer content = new StringBuffer(2048);
        char[] buffer;

        InputStream is = null;
        try {
            is = context.getAssets().open(filename);
            // Decoded as characters, so a character split across two chunks stays whole.
            InputStreamReader reader = new InputStreamReader(new BufferedInputStream(is));
            buffer = new char[2048];

            int charsRead;
            while ((charsRead = reader.read(buffer)) != -1) {
                content.append(new String(buffer, 0, charsRead));
            }

        } catch (FileNotFoundException e) {
            logger.error("File not found: ", e);
        } catch (Exception e) {
            logger.error("Error reading file:" + filename, e);
        } finally {
            try {
                is.close();
            } catch (Throwable ign) {
                // fall through.
            }
        }
        // Empty, never null, when the asset cannot be opened. A read error keeps the chunks
        // appended before it.
        return content;
    }

    /**
     * Parse the phone numbers returned in the json.
     *
     * @param json The phone array json object.
     * @param helpdeskNumbers True when looking for help desk numbers.
     * @return Returns a hash map of a list phone numbers per phone number type.
     */
    public static HashMap<String, List<String>> parseNumbers(JSONArray json, boolean helpdeskNumbers) {
        Logger logger = LogUtil.getLogger();
        HashMap<String, List<String>> phoneNumbers = new HashMap<String, List<String>>();

        try {
            // Loop through all the array objects and extract the phone numbers
            for (int i = 0; i < json.length(); i++) {
                JSONObject jsonObject = json.getJSONObject(i);
                String type = jsonObject.getString("type");

                // When helpdeskNumbers is true, only HELPDESK entries pass. When it is false, only
                // MEETME, GLOBAL_ACCESS and GLOBAL_ACCESS_MEETME pass.
                if (!(lookingForHelpdeskAndIsHelpdeskNumber(helpdeskNumbers, type) || lookingForDialinAndIsDialInNumber(helpdeskNumbers, type))) {
                    continue;
                }

                // Get the raw json object
                JSONObject rawNumber = jsonObject.getJSONObject("Raw");

                // Now get the phone type
                String phoneType = rawNumber.getString("phoneType");

                // Now get the number
                String number = jsonObject.getJSONObject("Formatted").getString("number");

                // List to contain the phone numbers for the current phone type
                List<String> numbers = phoneNumbers.get(phoneType);

                // Only create a new list if the current list is null
                if (numbers == null) {
                    numbers = new ArrayList<String>();
                    numbers.add(number);
                    phoneNumbers.put(phoneType, numbers);
                }
                else {
                    // Later numbers of one phoneType go to the front, so A, B, C in the file give
                    // [C, B, A].
                    numbers.add(0, number);
                }
            }
        }
        catch (Exception e) {
            logger.error("Could not parse phone numbers json array.", e);
            // Any failure discards every number gathered so far and returns an empty map, never
            // partial results or null.
            phoneNumbers = new HashMap<String, List<String>>();
        }

        return phoneNumbers;
    }

    /**
     * Names must equal the JSON "type" strings exactly, because valueOf is case-sensitive.
     */
    public enum PhoneNumberType {
        MEETME, GLOBAL_ACCESS, GLOBAL_ACCESS_MEETME, HELPDESK
    }

    private static boolean lookingForHelpdeskAndIsHelpdeskNumber(boolean helpdeskNumbers, String type) {
        return helpdeskNumbers && type.equals("HELPDESK");
    }

    private static boolean lookingForDialinAndIsDialInNumber(boolean helpdeskNumbers, String type) {
        // A type outside this enum is no dial-in number, so only its own entry is skipped.
        PhoneNumberType phoneNumberType;
        try {
            phoneNumberType = PhoneNumberType.valueOf(type);
        } catch (IllegalArgumentException e) {
            return false;
        }
        if (helpdeskNumbers) {
            return false;
        }
        switch (phoneNumberType) {
            case MEETME:
            case GLOBAL_ACCESS_MEETME:
            case GLOBAL_ACCESS:
                return true;
            default:
                return false;
        }
    }
}
