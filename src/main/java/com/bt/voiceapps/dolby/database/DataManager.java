package com.bt.voiceapps.dolby.database;

import android.database.Cursor;
import android.util.Pair;

import com.bt.voiceapps.dolby.btconferencing.api.domain.ConferenceProperty;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Country;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Favorite;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Meeting;
import com.bt.voiceapps.dolby.btconferencing.api.domain.User;

import java.util.HashMap;
import java.util.List;

/**
 * Interface for persistence access operations.
 *
 */
public interface DataManager {

    // Users

    /**
     * Gets ALL users.
     *
     * @return All Users from the database.
     */
    public List<User> getAllUsers();

    /**
     * Get a user by id.
     *
     * @param id User id.
     * @return User.
     */
    public User getUser(String id);

    /**
     * Gets the chair user.
     *
     * @return User.
     */
    public User getChairUser();

    /**
     * Save user.
     *
     * @param user User.
     * @return Inserted id.
     */
    public long saveUser(User user);

    /**
     * Delete all users.
     *
     */
    public void deleteAllUsers();

    /**
     * Get count of all users.
     *
     * @return Count.
     */
    public long getUserCount();

    /**
     * Get count of only connected users.
     *
     * @return Count.
     */
    public long getConnectedUserCount();

    /**
     * Gets ALL users cursor.
     *
     * @return All Users cursor from the database.
     */
    public Cursor getUserCursor();

    /**
     * Gets connected users cursor.
     *
     * @return Connected users cursor from the database.
     */
    public Cursor getConnectedUserCursor();

    /**
     * Gets disconnected users cursor.
     *
     * @return Disconnected users cursor from the database.
     */
    public Cursor getDisconnectedUserCursor();

    /**
     * Gets connected and disconnected users cursor.
     *
     * @return Connected and disconnected cursor from the database.
     */
    public Cursor getConnectedAndDisconnectedCursor();

    /**
     * Replaces the cached users with the new list, preserving the local name of
     * users that already exist in the cache.
     * 
     * @param users List<User> The new list of users
     * @param cached List<User> The list of User objects from the database
     */
    public void updateRosterCache(List<User> users, List<User> cached);

    // Country
    /**
     * Gets ALL countries.
     *
     * @return All Countries from the database.
     */
    public List<Country> getAllCountries();

    /**
     * Save country.
     *
     * @param country Country.
     * @return Inserted id.
     */
    public long saveCountry(Country country);

    /**
     * Delete all countries.
     *
     */
    public void deleteAllCountries();

    /**
     * Get count of all countries.
     *
     * @return Count.
     */
    public long getCountryCount();

    /**
     * Gets ALL countries cursor.
     *
     * @return All Countries cursor from the database.
     */
    public Cursor getCountryCursor();

    /**
     * The result depends on what updateCountryHelpdeskNumbers last stored.
     * CountryUpdate.updateNumbersInDB clears all helpdesk numbers before refilling them, so
     * between the clear and the refill this cursor reflects no numbers.
     */
    public Cursor getCountriesWithHelpdeskNumbers();

    /**
     * Called together with clearHelpDeskNumbers both before numbers are rewritten from JSON and in
     * clearAllTables. The numbers then stay empty until updateCountryDialInNumbers runs again.
     */
    public void clearDialInNumbers();

    /**
     * Clears only helpdesk numbers; dial-in numbers need clearDialInNumbers.
     */
    public void clearHelpDeskNumbers();

    /**
     * Gets ALL countries cursor including access numbers.
     *
     * @return All Countries cursor from the database.
     */
    public Cursor getCountryAccessNumbers();

    /**
     * Countries are stored with the "friendly" name from locales.json, without the prefix the
     * country list displays. The name to pass is "United Kingdom", not "United Kingdom (+44)".
     */
    Country getCountryByName(String name);

    // Conference Properties

    /**
     * Save a conference property to the database.
     *
     * @param property ConferenceProperty.
     * @return Inserted id.
     */
    public long saveProperty(ConferenceProperty property);

    /**
     * Updates a conference property to the database.
     *
     * @param property ConferenceProperty.
     * @return Update count.
     */
    public int updateProperty(ConferenceProperty property);

    /**
     * Updates a conference property to the database.
     *
     * @param name Name of conference property.
     * @param value Value of conference property.
     * @return Updated conference property.
     */
    public ConferenceProperty updateProperty(String name, String value);

    /**
     * Gets a conference property from the database.
     *
     * @param property ConferenceProperty name.
     */
    public String getProperty(String property);

    /**
     * Gets a boolean from the conference property as a string.
     *
     * @param property ConferenceProperty name.
     */
    public boolean getBooleanProperty(String property);

    /**
     * Deletes a conference property from the database.
     *
     * @param property ConferenceProperty.
     */
    public void deleteProperty(ConferenceProperty property);

    /**
     * Gets all properties from the database.
     *
     */
    public List<ConferenceProperty> getAllProperties();

    /**
     * Deletes all properties from the database.
     *
     */
    public void deleteAllProperties();

    /**
     * Updates the dial-in numbers of a country.
     *
     * @param countryCode Country code for which to persist dial-in number list.
     * @param dialInNumbers Dialin numbers to persist.
     */
    int updateCountryDialInNumbers(String countryCode, HashMap<String, List<String>> dialInNumbers);

    /**
     * Updates the help desk numbers of a country.
     *
     * @param countryCode Country code for which to persist help desk list.
     * @param helpdeskNumbers Help desk numbers to persist.
     */
    int updateCountryHelpdeskNumbers(String countryCode, HashMap<String, List<String>> helpdeskNumbers);

    /**
     * Get all countries starting with input string.
     *
     * @param alpha Input first character or characters.
     * @return Cursor with countries starting with input character.
     */
    public Cursor getCountriesStartingWith(String alpha);

    /**
     * Get the countries with access numbers starting with input string.
     *
     * @param alpha Input first character or characters.
     * @return Cursor with the countries with access numbers starting with input character.
     */
    public Cursor getCountryAccessNumbersStartingWith(String alpha);

    // Favorites

    /**
     * Gets ALL favorites.
     *
     * @return All favorites from the database.
     */
    public List<Favorite> getAllFavorites();

    /**
     * Attempt to save a favorite to the database.
     *
     * @param fav Favorite.
     * @return Inserted id.
     */
    public long saveFavorite(Favorite fav);

    /**
     * Gets a Favorite from the database.
     *
     * @param id Favorite id.
     * @return Favorite.
     */
    public Favorite getFavorite(long id);

    /**
     * Updates a favorite.
     *
     * @param fav Favorite.
     * @return Update count.
     */
    public int updateFavorite(Favorite fav);

    /**
     * Deletes a favorite
     * 
     * @param fav Favorite.
     */
    public void deleteFavorite(Favorite fav);
    
    /**
     * Deletes all favorites.
     *
     */
    void deleteAllFavorites();

    /**
     * Get a cursor over all favorites.
     *
     */
    Cursor getFavoritesCursor();

    /**
     * Remove all table data.
     *
     */
    void clearAllTables();

    /**
     * Get favorites for a passcode.
     *
     * @param passcode Conference passcode.
     * @return Cursor over the favorites for the input passcode.
     */
    Cursor getFavoriteByPasscode(String passcode);

    /**
     * Whether a favorite is stored for a passcode; the cursor it reads is closed.
     *
     * @param passcode Conference passcode.
     * @return true when at least one favorite has the passcode.
     */
    boolean hasFavoriteForPasscode(String passcode);

    /**
     * Remove all favorites matching provided passcode
     *
     * @param passcode Passcode to remove favorite list by.
     */
    void removeFavoriteByPasscode(String passcode);

    // Meetings

    /** 
     * Delete all Meetings
     */
    public void deleteAllMeetings();

    /**
     * Persist a single meeting.
     *
     */
    public void saveMeeting(Meeting m);

    /**
     * Persist provided meetings after removing old ones. If a meeting with a matching
     * chairPassCode is found, then keep the topic (for caching purposes).
     *
     */
    public void saveMeetings(List<Meeting> meetings);

    /**
     * Retrieve a meeting from the database.
     *
     * @param id Meeting id.
     */
    Meeting getMeeting(long id);

    /**
     * Retrieve meetings from database.
     *
     */
    List<Meeting> getAllMeetings();

    /**
     * Update a meeting.
     *
     * @param m Meeting object to update.
     */
    int updateMeeting(Meeting m);

    /**
     * Get all meetings.
     *
     * @return Cursor over all saved meetings.
     */
    Cursor getMeetingCursor();

    /** Auto Complete functions **/
    long saveBillingCode(String code);

    /**
     * Get all recent billing codes input by user.
     *
     * @return String[] containing billing codes.
     */
    public String[] getAllBillingHints();

    /** Sip History functions **/

    /**
     * Save a name / URI sip details pair.
     *
     * @param sipName The sip name to save.
     * @param sipUri The sip URI to save.
     *
     * @return Long
     *      The id of the inserted value.
     */
    long saveSipDetails(String sipName, String sipUri);

    /**
     * Get all previously input/retrieved sip uris.
     *
     * @return String[]
     *     All previously input sip uris.
     */
    String[] getAllSipUriHints();

    /**
     * Get all previously input sip names.
     *
     * @return String[]
     *     All saved sip names.
     */
    String[] getAllSipNameHints();

    /**
     * Get list of previous Sip URI / name combinations.
     *
     * @param limit Number of records to retrieve (take top N). -1 for all.
     * @return List<Pair<String, String>> List of name / uri string pairs.
     */
    List<Pair<String, String>> getSipHistory(int limit);

    /**
     * Delete all auto complete suggestions.
     */
    void deleteAllHints();

    /**
     * Update a user local name
     * 
     * @param userId long ID
     * @param localName String Local name
     * @return Update count.
     */
    int updateLocalName(long userId, String localName);
}
