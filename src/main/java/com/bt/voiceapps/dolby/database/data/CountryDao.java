/*
 * Reads and writes country rows in the country table and their phone numbers in the phonenumbers
 * table, where each number row carries a country code, the number, a phone type and a number type
 * of DIALIN or HELPDESK. save inserts countries; the update...Numbers methods insert number rows
 * without removing existing ones, and clearDialInNumbers and clearHelpdeskNumbers delete the rows
 * of one kind. Reads build Country objects through buildCountry, which runs a further query per
 * country in getNumbers, so listing n countries issues n+1 queries. The cursor methods return open
 * cursors that the caller must close. The database handle is static so the static builders can
 * reach it, and each new instance replaces it for all instances.
 */
package com.bt.voiceapps.dolby.database.data;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.bt.voiceapps.dolby.btconferencing.api.domain.Country;
import com.bt.voiceapps.dolby.database.data.CountryTable.CountryColumns;
import com.bt.voiceapps.dolby.util.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CountryDao implements Dao<Country> {
	private static final String DIALIN = "DIALIN";
	private static final String HELPDESK = "HELPDESK";

	/**
	 * Phone-type keys in this list are skipped by both update...Numbers methods, so numbers filed
	 * under them are never stored.
	 */
	private final List<String> IGNORE_TYPES = new ArrayList<String>(Arrays.asList("K", "INFR", "BTM"));

	private static SQLiteDatabase mDb;
	private SQLiteStatement mInsertStatement;
	private SQLiteStatement mInsertIntoNumbersStatement;

	private static final String INSERT = "insert into " + CountryTable.TABLE_NAME + "(" + CountryColumns.COUNTRY_CODE + ", " + CountryColumns.NAME + ", "
			+ CountryColumns.PREFIX + ", " + CountryColumns.ICON_NAME + ", " + CountryColumns.INDEX + ") values (?,?,?,?,?)";

	/**
	 * Shared by both number-writing methods; the fourth parameter sets number_type, which
	 * getNumbers and the country filters later use to tell dial-in rows from helpdesk rows.
	 */
	private static final String INSERT_INTO_NUMBERS = "insert into phonenumbers(country_code, phone_number, phone_type, number_type) values (?,?,?,?)";

	public CountryDao(SQLiteDatabase pDb) {
		mDb = pDb;
		mInsertStatement = mDb.compileStatement(INSERT);
		mInsertIntoNumbersStatement = mDb.compileStatement(INSERT_INTO_NUMBERS);
	}

	@Override
	public long save(Country pCountry) {
		mInsertStatement.clearBindings();
		// bindString throws IllegalArgumentException on null, so the code, name, prefix and icon
		// name must all be set before save; the index is bound as an integer.
		mInsertStatement.bindString(1, pCountry.getCountryCode());
		mInsertStatement.bindString(2, pCountry.getName());
		mInsertStatement.bindString(3, pCountry.getPrefix() );
		mInsertStatement.bindString(4, pCountry.getIconName() );
		mInsertStatement.bindLong(5, pCountry.getIndex() );

		return mInsertStatement.executeInsert();
	}

	@Override
	public Country get(long pId) {
		// The projection order _ID, code, name, prefix, icon, index is what buildCountry reads by
		// position, and every country query here uses the same order.
		Cursor cursor = mDb.query(CountryTable.TABLE_NAME, new String[] { CountryColumns._ID,
				CountryColumns.COUNTRY_CODE, CountryColumns.NAME, CountryColumns.PREFIX, CountryColumns.ICON_NAME, CountryColumns.INDEX }, CountryColumns._ID
				+ " =?", new String[] { String.valueOf(pId) }, null, null, null, "1");
		
		Country country = null;

		if (cursor.moveToFirst()) {
			country = buildCountry(cursor);
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return country;
	}

	/**
	 * Get countries with details and dial ins, 
	 * This can be a large data set so use with caution
	 */
	@Override
	public List<Country> getAll() {

		List<Country> list = new ArrayList<Country>();

		// false selects every country, whether or not it has any numbers.
		Cursor cursor = getCursor(false);

		if (cursor.moveToFirst()) {
			do {
				Country country = buildCountry(cursor);

				if (country != null) {
					list.add(country);
				}
			} while (cursor.moveToNext());
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return list;
	}

	public Cursor getCursor(boolean isDialIn) {
		if (isDialIn) {

			Cursor allDialIn = getAllCountryCodesWithNumberType(DIALIN);
			String queryString = "";

			if (allDialIn.moveToFirst()) {
				do {
					// Appends one equality clause per distinct dial-in country code, each one
					// ending in " or ".
					queryString += CountryColumns.COUNTRY_CODE + " = '" + allDialIn.getString(allDialIn.getColumnIndex(CountryColumns.COUNTRY_CODE)) + "' or ";
				} while (allDialIn.moveToNext());
			}

			if (queryString.length() > 0) {
				// Drops the trailing " or " (4 characters). Example: codes GB and US give
				// "country_code = 'GB' or country_code = 'US' or ", which becomes "country_code =
				// 'GB' or country_code = 'US'".
				queryString = queryString.substring(0, queryString.length() - 4);
			} else {
				// A null selection means no WHERE clause, so when no dial-in numbers exist this
				// returns every country rather than none.
				queryString = null;
			}

			if (!allDialIn.isClosed()) {
				allDialIn.close();
			}

			return mDb.query(CountryTable.TABLE_NAME, new String[] { CountryColumns._ID, CountryColumns.COUNTRY_CODE,
					CountryColumns.NAME, CountryColumns.PREFIX, CountryColumns.ICON_NAME, CountryColumns.INDEX }, queryString, null, null, null, null, null);
		} else {

			return mDb.query(CountryTable.TABLE_NAME, new String[] { CountryColumns._ID, CountryColumns.COUNTRY_CODE,
					CountryColumns.NAME, CountryColumns.PREFIX, CountryColumns.ICON_NAME, CountryColumns.INDEX }, null, null, null, null, null, null);
		}
	}

	public Cursor getCountriesWithHelpdeskCursor() {
		// Builds its selection the same way getCursor(true) does, but from HELPDESK rows; here
		// too, having no helpdesk numbers gives a null selection and so returns all countries.
		Cursor allHelpdesk = getAllCountryCodesWithNumberType(HELPDESK);
		String queryString = "";

		if (allHelpdesk.moveToFirst()) {
			do {
				queryString += CountryColumns.COUNTRY_CODE + " = '" + allHelpdesk.getString(allHelpdesk.getColumnIndex(CountryColumns.COUNTRY_CODE)) + "' or ";
			} while (allHelpdesk.moveToNext());
		}

		if (queryString.length() > 0) {
			queryString = queryString.substring(0, queryString.length() - 4).trim();
		} else {
			queryString = null;
		}

		if (!allHelpdesk.isClosed()) {
			allHelpdesk.close();
		}
		return mDb.query(CountryTable.TABLE_NAME, new String[] { CountryColumns._ID, CountryColumns.COUNTRY_CODE,
				CountryColumns.NAME, CountryColumns.PREFIX, CountryColumns.ICON_NAME, CountryColumns.INDEX }, queryString, null, null, null, null, null);
	}

	/**
	 * Get country details for a given country name or null
	 * 
	 * @param name name of the country to match
	 * @return Country for the specified country or null if no match
	 */
	public Country getCountryByName(String name) {
		Cursor cursor = mDb.query(CountryTable.TABLE_NAME, new String[] { CountryColumns._ID,
				CountryColumns.COUNTRY_CODE, CountryColumns.NAME, CountryColumns.PREFIX, CountryColumns.ICON_NAME, CountryColumns.INDEX }, CountryColumns.NAME
				+ " =?", new String[] { name }, null, null, null, "1");

		Country country = null;

		if (cursor.moveToFirst()) {
			country = buildCountry(cursor);
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}

		return country;
	}

	/**
	 * Reads columns by position 1 to 5, skipping _ID at 0, so the cursor must use the standard
	 * projection and already sit on a row. It returns the country after getNumbers has filled its
	 * number maps, or null for a null cursor.
	 */
	public static Country buildCountry(Cursor c) {

		if (c != null) {
			Country country = new Country();
			country.setCountryCode(c.getString(1));
			country.setName(c.getString(2));
			country.setPrefix(c.getString(3));
			country.setIconName(c.getString(4));
			country.setIndex(c.getInt(5));

			return getNumbers(country);
		}
		return null;
	}

	@Override
	public void delete(Country pCountry) {}

	@Override
	public int update(Country pCountry) {
		return 0;
	}

	@Override
	public void deleteAll() {
		mDb.execSQL("delete from " + CountryTable.TABLE_NAME);
	}

	public long getCount() {
		// queryNumEntries runs a count over the whole table, so this is the number of country
		// rows.
		return DatabaseUtils.queryNumEntries(mDb, CountryTable.TABLE_NAME);
	}

	public void clearHelpdeskNumbers() {
		LogUtil.getLogger().info("Clearing Helpdesk numbers");
		// Removes only helpdesk rows; dial-in rows and the country table stay as they are.
		mDb.execSQL("delete from phonenumbers where number_type = 'HELPDESK'");
	}

	public void clearDialInNumbers() {
		LogUtil.getLogger().info("Clearing Dial-in numbers");
		mDb.execSQL("delete from phonenumbers where number_type = 'DIALIN'");
	}

	public int updateCountryDialInNumbers(String pCountryCode, HashMap<String, List<String>> pNumbers) {
		// For each phone type not in IGNORE_TYPES, inserts one row per number tagged DIALIN.
		// Example: {"L":["111","222"], "K":["333"]} adds two rows with phone_type L and skips K.
		// Existing rows are not removed first.
		Iterator<Map.Entry<String, List<String>>> iterator = pNumbers.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, List<String>> entry = iterator.next();
			String phoneType = entry.getKey();
			if (!IGNORE_TYPES.contains(phoneType)) {
				Iterator<String> numbers = entry.getValue().iterator();
				while (numbers.hasNext()) {
					mInsertIntoNumbersStatement.clearBindings();
					mInsertIntoNumbersStatement.bindString(1, pCountryCode);
					mInsertIntoNumbersStatement.bindString(2, numbers.next());
					mInsertIntoNumbersStatement.bindString(3, phoneType);
					mInsertIntoNumbersStatement.bindString(4, DIALIN);
					mInsertIntoNumbersStatement.executeInsert();
				}
			}
		}
		return 0;
	}

	public int updateCountryHelpdeskNumbers(String pCountryCode, HashMap<String, List<String>> pNumbers) {
		// Same loop as updateCountryDialInNumbers, but each row is tagged HELPDESK.
		Iterator<Map.Entry<String, List<String>>> iterator = pNumbers.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, List<String>> entry = iterator.next();
			String phoneType = entry.getKey();
			if (!IGNORE_TYPES.contains(phoneType)) {
				Iterator<String> numbers = entry.getValue().iterator();
				while (numbers.hasNext()) {
					mInsertIntoNumbersStatement.clearBindings();
					mInsertIntoNumbersStatement.bindString(1, pCountryCode);
					mInsertIntoNumbersStatement.bindString(2, numbers.next());
					mInsertIntoNumbersStatement.bindString(3, phoneType);
					mInsertIntoNumbersStatement.bindString(4, HELPDESK);
					mInsertIntoNumbersStatement.executeInsert();
				}
			}
		}
		return 0;
	}

	/**
	 * Looks up all number rows for the country's code and groups them into two maps keyed by phone
	 * type, each list in cursor order. Both maps are set on the country even when they are empty.
	 */
	private static Country getNumbers(Country country) {
		String queryString = "Select phone_number,phone_type,number_type from phonenumbers where country_code = ?";

		Cursor cursor = mDb.rawQuery(queryString, new String[] { String.valueOf(country.getCountryCode()) });
		HashMap<String, List<String>> helpdeskNumbers = new HashMap<String, List<String>>();
		HashMap<String, List<String>> dialInNumbers = new HashMap<String, List<String>>();

		// build maps of lists keyed by the phone type, each list containing all the numbers
		// of that type for this country, split into helpdesk and dial-in numbers

		if (cursor.moveToFirst()) {
			do {
				String type = cursor.getString(cursor.getColumnIndex("number_type"));
				String number = cursor.getString(cursor.getColumnIndex("phone_number"));
				String phoneType = cursor.getString(cursor.getColumnIndex("phone_type"));

				// A row whose number_type is anything other than HELPDESK goes into the dial-in
				// map.
				if (type.equals(HELPDESK)) {
					// The first number of a phone type creates its list, and later numbers of that
					// type are appended to it.
					if (helpdeskNumbers.get(phoneType) == null) {
						List<String> list = new ArrayList<String>();
						list.add(number);
						helpdeskNumbers.put(phoneType, list);
					} else {
						helpdeskNumbers.get(phoneType).add(number);
					}
				} else {
					if (dialInNumbers.get(phoneType) == null) {
						List<String> list = new ArrayList<String>();
						list.add(number);
						dialInNumbers.put(phoneType, list);
					} else {
						dialInNumbers.get(phoneType).add(number);
					}
				}
			} while (cursor.moveToNext());
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}

		country.setDialInNumbers(dialInNumbers);
		country.setHelpDeskNumbers(helpdeskNumbers);
		return country;
	}

	private Cursor getAllCountryCodesWithNumberType(String pType) {
		// distinct returns each country code once, even when it has several numbers of this kind;
		// the caller closes the cursor.
		String queryString = "Select distinct country_code from phonenumbers where number_type = '" + pType + "'";
		return mDb.rawQuery(queryString, null);
	}

	public Cursor getCountriesStartingWith(String pSearchPattern) {
		// LIKE with pattern + "%" matches names that begin with the pattern; SQLite's LIKE ignores
		// case for ASCII letters, so "ge" matches "Germany".
		String selection = CountryColumns.NAME + " LIKE ?";
		return mDb.query(CountryTable.TABLE_NAME, new String[] { CountryColumns._ID, CountryColumns.COUNTRY_CODE,
				CountryColumns.NAME, CountryColumns.PREFIX, CountryColumns.ICON_NAME, CountryColumns.INDEX }, selection,
				new String[] { pSearchPattern + "%" }, null, null, null, null);
	}

	/**
	 * As getCountriesStartingWith, but only the countries with at least one DIALIN number.
	 */
	public Cursor getCountriesWithDialInStartingWith(String pSearchPattern) {
		// The IN subquery keeps only countries with at least one DIALIN row, and it binds the type
		// as a parameter instead of pasting it into the SQL.
		String selection = CountryColumns.NAME + " LIKE ? AND " + CountryColumns.COUNTRY_CODE
				+ " IN (select country_code from phonenumbers where number_type = ?)";
		return mDb.query(CountryTable.TABLE_NAME, new String[] { CountryColumns._ID, CountryColumns.COUNTRY_CODE,
				CountryColumns.NAME, CountryColumns.PREFIX, CountryColumns.ICON_NAME, CountryColumns.INDEX }, selection,
				new String[] { pSearchPattern + "%", DIALIN }, null, null, null, null);
	}
}
