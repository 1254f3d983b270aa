/*
 * Creates the country table, whose column names CountryColumns holds, and leaves it unchanged on
 * upgrade.
 */
package com.bt.voiceapps.dolby.database.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class CountryTable {
	
    public static final String TABLE_NAME = "country";
    
    public static void onCreate(SQLiteDatabase db) {
    	StringBuilder s = new StringBuilder();
    	s.append("CREATE TABLE ").append(TABLE_NAME).append(" (");
    	// An INTEGER PRIMARY KEY _ID aliases SQLite's rowid, so executeInsert in CountryDao
    	// returns this id, which get(long) then looks up.
    	s.append(CountryColumns._ID).append(" INTEGER PRIMARY KEY, ");
    	s.append(CountryColumns.COUNTRY_CODE).append(" TEXT NOT NULL, ");
    	s.append(CountryColumns.NAME).append(" TEXT NOT NULL, ");
    	s.append(CountryColumns.PREFIX).append(" TEXT NOT NULL, ");
    	// Icon name and index are the only nullable columns; the other text columns reject null.
    	s.append(CountryColumns.ICON_NAME).append(" TEXT, ");
    	s.append(CountryColumns.INDEX).append(" INTEGER");
    	s.append(");");
    	db.execSQL(s.toString());
    }

    public static class CountryColumns implements BaseColumns{
    	public static final String COUNTRY_CODE = "country_code";
        public static final String NAME = "name";
        public static final String PREFIX = "prefix";
        public static final String ICON_NAME = "icon_name";
        public static final String INDEX = "country_index";
    }
    
    /**
     * With an empty body, a version change leaves this table and its rows as they are.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
