/*
 * SQLite-backed store behind the persistence interface. The constructor opens one writable
 * database through the nested helper, creating or upgrading its tables, and hands that single
 * connection to one DAO per table. Most methods just forward to the matching DAO. A few add their
 * own logic: saveMeetings and updateRosterCache replace stored rows while carrying a field over
 * from the old rows, getSipHistory trims the history to a limit, hasFavoriteForPasscode closes the
 * cursor it reads, and clearAllTables wipes several tables in sequence.
 */
package com.bt.voiceapps.dolby.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import com.bt.voiceapps.dolby.btconferencing.api.domain.ConferenceProperty;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Country;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Favorite;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Meeting;
import com.bt.voiceapps.dolby.btconferencing.api.domain.User;
import com.bt.voiceapps.dolby.database.data.AutoCompleteDao;
import com.bt.voiceapps.dolby.database.data.AutoCompleteTable;
import com.bt.voiceapps.dolby.database.data.ConferencePropertyDao;
import com.bt.voiceapps.dolby.database.data.ConferencePropertyTable;
import com.bt.voiceapps.dolby.database.data.CountryDao;
import com.bt.voiceapps.dolby.database.data.CountryTable;
import com.bt.voiceapps.dolby.database.data.FavoritesDao;
import com.bt.voiceapps.dolby.database.data.FavoritesTable;
import com.bt.voiceapps.dolby.database.data.MeetingDao;
import com.bt.voiceapps.dolby.database.data.MeetingTable;
import com.bt.voiceapps.dolby.database.data.PhoneNumbersTable;
import com.bt.voiceapps.dolby.database.data.SipHistoryDao;
import com.bt.voiceapps.dolby.database.data.SipHistoryTable;
import com.bt.voiceapps.dolby.database.data.UserDao;
import com.bt.voiceapps.dolby.database.data.UserTable;

import java.util.HashMap;
import java.util.List;

public class DataManagerImpl implements DataManager {
	
    /**
     * Stored as the second element of every saved billing pair and used as the filter when billing
     * hints are read back, so saving and reading must use this same key or the hints will not
     * match.
     */
    private static final String BILLING_CODE = "BILLING_CODE";
	private static final String SIP_URI = "SIP_URI";
	
	private Context mContext;
	
    /**
     * The single connection shared by every DAO below; it is opened once, in the constructor,
     * before any DAO is built.
     */
    private SQLiteDatabase mDb;
    
    /**
     * Each DAO is built in the constructor over mDb and is not reassigned anywhere else in this
     * class.
     */
    private UserDao mUserDao;
    private CountryDao mCountryDao;
    private ConferencePropertyDao mConferencePropertyDao;
    private FavoritesDao mFavoritesDao;
    private MeetingDao mMeetingDao;
    private AutoCompleteDao mAutoCompleteDao;
    private SipHistoryDao mSipHistoryDao;

    /**
     * Database open helper.
     */
    class OpenHelper extends SQLiteOpenHelper {

        /** Database name. */
        public static final String DB_NAME = "dolbyDB";

        /** Database version. */
        public static final int DB_VERSION = 23;

        /**
         * Constructor.
         *
         * @param context Context.
         */
        OpenHelper(Context context) {
            // A null cursor factory gives default cursors. Raising DB_VERSION makes the next open
            // call onUpgrade with the stored and the new version numbers.
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
    		// Runs only when the database file does not exist yet. A table class listed in
    		// onUpgrade but missing here would leave that table absent on a fresh install.
    		UserTable.onCreate(db);
    		CountryTable.onCreate(db);
    		ConferencePropertyTable.onCreate(db);
    		PhoneNumbersTable.onCreate(db);
            FavoritesTable.onCreate(db);
            MeetingTable.onCreate(db);
            AutoCompleteTable.onCreate(db);
            SipHistoryTable.onCreate(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    		// Each table class receives both version numbers and decides its own migration steps,
    		// so the order here is the order in which the tables are upgraded.
    		UserTable.onUpgrade(db, oldVersion, newVersion);
    		CountryTable.onUpgrade(db, oldVersion, newVersion);
    		ConferencePropertyTable.onUpgrade(db, oldVersion, newVersion);
    		PhoneNumbersTable.onUpgrade(db, oldVersion, newVersion);
            FavoritesTable.onUpgrade(db, oldVersion, newVersion);
            MeetingTable.onUpgrade(db, oldVersion, newVersion);
            AutoCompleteTable.onUpgrade(db, oldVersion, newVersion);
            SipHistoryTable.onUpgrade(db, oldVersion, newVersion);
        }
    }

    /**
     * Constructor.
     *
     * @param context Context.
     */
    public DataManagerImpl(Context context) {
        mContext = context;
        OpenHelper openHelper = new OpenHelper(context);
        // This call is what triggers onCreate or onUpgrade. If the database cannot be opened for
        // writing it throws, so construction fails before any DAO is built.
        mDb = openHelper.getWritableDatabase();
        mUserDao = new UserDao(mDb);           
        mCountryDao = new CountryDao(mDb);      
        // The property DAO is the only one that also receives the context.
        mConferencePropertyDao = new ConferencePropertyDao(context, mDb);
        mFavoritesDao = new FavoritesDao(mDb);
        mMeetingDao = new MeetingDao(mDb);
        mAutoCompleteDao = new AutoCompleteDao(mDb);
        mSipHistoryDao = new SipHistoryDao(mDb);
    }

    /* (non-Javadoc)
     * @see DataManager#getAllUsers()
     */
    @Override
    public List<User> getAllUsers() {
        return mUserDao.getAll();
    }

    /* (non-Javadoc)
     * @see DataManager#getUser(String)
     */
	@Override
	public User getUser(String userId) {
		return mUserDao.get(userId);
    }
    
    /* (non-Javadoc)
     * @see DataManager#saveUser(com.bt.voiceapps.dolby.btconferencing.api.domain.User)
     */
	@Override
	public long saveUser(User user) {
		return mUserDao.save(user);
	}
	
	/* (non-Javadoc)
	 * @see DataManager#deleteAllUsers()
	 */
	@Override
	public void deleteAllUsers() {
		mUserDao.deleteAll();
	}
	
	/* (non-Javadoc)
	 * @see DataManager#getUserCount()
	 */
	@Override
	public long getUserCount() {
		return mUserDao.getCount();
	}
	
	/* (non-Javadoc)
	 * @see DataManager#getConnectedUserCount()
	 */
	@Override
	public long getConnectedUserCount() {
		return mUserDao.getConnectedCount();
	}
	
	/* (non-Javadoc)
	 * @see DataManager#getUserCursor()
	 */
	@Override
	public Cursor getUserCursor() {
		return mUserDao.getCursor();
	}
	
	/* (non-Javadoc)
	 * @see DataManager#getConnectedUserCursor()
	 */
	@Override
	public Cursor getConnectedUserCursor() {
		return mUserDao.getConnectedCursor();
	}
	
	/* (non-Javadoc)
	 * @see DataManager#getDisconnectedUserCursor()
	 */
	@Override
	public Cursor getDisconnectedUserCursor() {
		return mUserDao.getDisconnectedCursor();
	}
	
	/* (non-Javadoc)
	 * @see DataManager#getConnectedAndDisconnectedCursor()
	 */
	@Override
	public Cursor getConnectedAndDisconnectedCursor() {
		return mUserDao.getConnectedAndDisconnectedCursor();
	}

	/* (non-Javadoc)
	 * @see DataManager#getChairUser()
	 */
	@Override
    public User getChairUser() {
    	return mUserDao.getChairUser();
    }

	/* (non-Javadoc)
	 * @see DataManager#getAllCountries()
	 */
	@Override
	public List<Country> getAllCountries() {
		return mCountryDao.getAll();
	}

	/* (non-Javadoc)
	 * @see DataManager#saveCountry(com.bt.voiceapps.dolby.btconferencing.api.domain.Country)
	 */
	@Override
	public long saveCountry(Country country) {
		return mCountryDao.save(country);
	}

	/* (non-Javadoc)
	 * @see DataManager#deleteAllCountries()
	 */
	@Override
	public void deleteAllCountries() {
		mCountryDao.deleteAll();
	}
	
	/* (non-Javadoc)
	 * @see DataManager#getCountryCount()
	 */
	@Override
	public long getCountryCount() {
		return mCountryDao.getCount();
	}
	
	/* (non-Javadoc)
	 * @see DataManager#getCountryCursor()
	 */
	@Override
	public Cursor getCountryCursor() {
		// The false flag selects the plain country cursor; getCountryAccessNumbers passes true to
		// get the cursor that includes access numbers.
		return mCountryDao.getCursor(false);
	}
	
	/* (non-Javadoc)
	 * @see DataManager#getCountryAccessNumbers()
	 */
	@Override
	public Cursor getCountryAccessNumbers() {
		return mCountryDao.getCursor(true);
	}

	@Override
	public Country getCountryByName(String name) {
		return mCountryDao.getCountryByName(name);
	}

	@Override
	public Cursor getCountriesWithHelpdeskNumbers() {
		return mCountryDao.getCountriesWithHelpdeskCursor();
	}

	@Override
	public void clearDialInNumbers() {
		mCountryDao.clearDialInNumbers();
	}

	@Override
	public void clearHelpDeskNumbers() {
		mCountryDao.clearHelpdeskNumbers();
	}

	@Override
	public long saveProperty(ConferenceProperty property) {
		return mConferencePropertyDao.save(property);
	}

	@Override
	public int updateProperty(ConferenceProperty property) {
		return  mConferencePropertyDao.update(property);
	}
	
	@Override
	public ConferenceProperty updateProperty(String name, String value) {
		return  mConferencePropertyDao.update(name, value);
	}

	@Override
	public String getProperty(String property) {
		return mConferencePropertyDao.get(property);
	}

	@Override
	public boolean getBooleanProperty(String property) {
		// parseBoolean is true only for "true" in any letter case, so a missing or null property
		// yields false. For example, "TRUE" gives true, while "yes" and "1" both give false.
		return Boolean.parseBoolean(getProperty(property));
	}

	@Override
	public void deleteProperty(ConferenceProperty property) {
		mConferencePropertyDao.delete(property);
	}

	@Override
	public List<ConferenceProperty> getAllProperties() {
		return mConferencePropertyDao.getAll();
	}

	@Override
	public void deleteAllProperties() {
		mConferencePropertyDao.deleteAll();
	}

	@Override
	public int updateCountryDialInNumbers(String countryCode, HashMap<String,List<String>> dialInNumbers) {
		return mCountryDao.updateCountryDialInNumbers(countryCode, dialInNumbers);
	}

	@Override
	public int updateCountryHelpdeskNumbers(String countryCode, HashMap<String,List<String>> helpdeskNumbers) {
		return mCountryDao.updateCountryHelpdeskNumbers(countryCode, helpdeskNumbers);
	}

	@Override
	public Cursor getCountriesStartingWith(String alpha) {
		return mCountryDao.getCountriesStartingWith(alpha);
	}

	@Override
	public Cursor getCountryAccessNumbersStartingWith(String alpha) {
		// The interface name says access numbers; the DAO query used here is the dial-in one.
		return mCountryDao.getCountriesWithDialInStartingWith(alpha);
	}

    @Override
    public List<Favorite> getAllFavorites() {
        return mFavoritesDao.getAll();
    }

    @Override
    public long saveFavorite(Favorite favorite) {
        return mFavoritesDao.save(favorite);
    }

    @Override
    public int updateFavorite(Favorite favorite) {
        return mFavoritesDao.update(favorite);
    }

    @Override
    public void deleteFavorite(Favorite fav) {
        mFavoritesDao.delete(fav);
    }

	@Override
	public void deleteAllFavorites() {
		mFavoritesDao.deleteAll();
	}

	@Override
	public Cursor getFavoritesCursor() {
		return mFavoritesDao.getCursor();
	}

    @Override
    public Favorite getFavorite(long id) {
        return mFavoritesDao.get(id);
    }

	@Override
	public void clearAllTables() {
		// Removes users, countries, properties, favorites and meetings, then the help-desk and
		// dial-in numbers. Billing and SIP hints are left in place; deleteAllHints removes those.
		mUserDao.deleteAll();
		mCountryDao.deleteAll();
		mConferencePropertyDao.deleteAll();
		mFavoritesDao.deleteAll();
		mMeetingDao.deleteAll();
		clearHelpDeskNumbers(); 
		clearDialInNumbers();
	}

	@Override
	public Cursor getFavoriteByPasscode(String passcode) {
		return mFavoritesDao.getCursorForPasscode(passcode);		
	}

	@Override
	public boolean hasFavoriteForPasscode(String passcode) {
		// Assumes the DAO returns a cursor and never null.
		Cursor favorites = getFavoriteByPasscode(passcode);
		// moveToFirst returns false on an empty cursor, so this is true only when at least one
		// favorite row matches.
		boolean found = favorites.moveToFirst();
		// The cursor is closed here, before returning, so callers get only the boolean and have
		// nothing left to close.
		favorites.close();
		return found;
	}
	
	@Override
	public void removeFavoriteByPasscode(String passcode) {
		mFavoritesDao.removeFavoriteByPasscode(passcode);
	}

    @Override
    public void deleteAllMeetings() {
        mMeetingDao.deleteAll();
    }

    @Override
    public void saveMeeting(Meeting m) {
        mMeetingDao.save(m);
    }

    @Override
    public void saveMeetings(List<Meeting> meetings) {
        // A null or empty list returns before anything is read or deleted, so the stored meetings
        // are kept unchanged.
        if (meetings == null || meetings.size() < 1) {
            // Nothing to persist
            return;
        }

        // Persist meeting values and remove old entries. If matching chair pass codes are found, preserve
        // the topics
        List<Meeting> storedMeetings = mMeetingDao.getAll();
        // The stored list must be read before this delete, because afterwards it is the only
        // remaining copy of the old topics.
        mMeetingDao.deleteAll();

        if (storedMeetings != null && storedMeetings.size() > 0) {
            for (Meeting m : meetings) {
                for (Meeting sm : storedMeetings) {
                    // A null chair passcode never matches. The break makes the first stored
                    // meeting with an equal passcode win. Example: an incoming meeting with
                    // passcode 123 and topic A, and a stored meeting with 123 and topic B, is
                    // saved with topic B. A stored null topic likewise overwrites the incoming
                    // topic.
                    if (m.getChairPasscode() != null && m.getChairPasscode().equals(sm.getChairPasscode())) {
                        m.setTopic(sm.getTopic());
                        break;
                    }
                }
                // Every incoming meeting is saved, whether or not a stored match was found.
                mMeetingDao.save(m);
            }
        } else {
            // Save without doing stored comparison.
            for (Meeting m : meetings) {
                mMeetingDao.save(m);
            }
        }
    }

    @Override
    public Meeting getMeeting(long id) {
        return mMeetingDao.get(id);
    }

    @Override
    public List<Meeting> getAllMeetings() {
        return mMeetingDao.getAll();
    }

    @Override
    public int updateMeeting(Meeting m) {
        return mMeetingDao.update(m);
    }

    @Override
    public Cursor getMeetingCursor() {
        return mMeetingDao.getCursor();
    }

    /** Auto Complete methods **/

    @Override
    public long saveBillingCode(String code) {

        // The first element is the entered code and the second is the hint category.
        return mAutoCompleteDao.save(new Pair<String, String>(code, BILLING_CODE));
    }

    @Override
    public String[] getAllBillingHints() {

        List<String> hints = mAutoCompleteDao.getAll(BILLING_CODE);

        // Sizing the array to the list fills it in place and returns it, so the result has exactly
        // one slot per hint.
        return hints.toArray(new String[hints.size()]);
    }

    @Override
    public long saveSipDetails(String sipName, String sipUri) {

        // The name is the first element of the pair and the URI is the second, matching the
        // separate name and URI hint lookups below.
        return mSipHistoryDao.save(new Pair<String, String>(sipName, sipUri));
    }

    @Override
    public String[] getAllSipUriHints() {

        List<String> uriList = mSipHistoryDao.getAllUris();

        return uriList.toArray(new String[uriList.size()]);
    }

    @Override
    public String[] getAllSipNameHints() {

        List<String> nameList = mSipHistoryDao.getAllNames();

        return nameList.toArray(new String[nameList.size()]);
    }

    @Override
    public List<Pair<String, String>> getSipHistory(int limit) {
        // The list comes back in whatever order the DAO produces, and truncation keeps the front
        // of that order.
        List<Pair<String, String>> fullSipHistory = mSipHistoryDao.getAll();

        // Do Truncation if needed
        if (limit >= 0 && fullSipHistory.size() > limit) {
            // Clearing the sub-list removes the tail from the DAO's list itself. Example: with 5
            // entries and a limit of 3, entries 3 and 4 are removed and 3 are returned. A limit of
            // 0 returns an empty list, and any negative limit, such as -1, skips truncation.
            fullSipHistory.subList(limit, fullSipHistory.size()).clear();
        }

        return fullSipHistory;
    }

    @Override
    public void deleteAllHints() {

        // Both kinds of hint are removed: billing codes from the autocomplete table and all SIP
        // name and URI pairs.
        mAutoCompleteDao.deleteAll();
        mSipHistoryDao.deleteAll();
    }

	@Override
	public int updateLocalName(long userId, String localName) {
		return mUserDao.updateLocalName(userId, localName);
	}

	@Override
	public void updateRosterCache(List<User> users, List<User> cached) {
		// Every incoming user is compared with every cached user. Calling equals on the incoming
		// id means an incoming user with a null id throws. There is no break, so if two cached
		// entries share an id, the last one's local name is the one kept.
		for (User u : users) {
			for (User c : cached) {
				// Keep the cached local name for users that are already known
				if (u.getUserId().equals(c.getUserId())) {
					u.setLocalName(c.getLocalName());
				}
			}
		}
		
		// Done after the local names are copied, which only needs the in-memory cached list.
		// Cached users missing from users are dropped, and the ids returned by saveUser are not
		// used.
		deleteAllUsers();
		for (User u : users) {
			saveUser(u);
		}
	}
	
}
