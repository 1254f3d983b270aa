/*
 * Creates the favorites table and rebuilds it on upgrades from versions before 10.
 */
package com.bt.voiceapps.dolby.database.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class FavoritesTable {
	
    public static final String TABLE_NAME = "favorites";
    
    public static void onCreate(SQLiteDatabase db) {
    	
		StringBuilder s = new StringBuilder();
		s.append("CREATE TABLE ").append(TABLE_NAME).append(" (");
		s.append(FavoritesColumns._ID).append(" INTEGER PRIMARY KEY, ");
		s.append(FavoritesColumns.NAME).append(" TEXT NOT NULL, ");
		// UNIQUE makes a second favorite with the same passcode fail, and FavoritesDao.save turns
		// that failure into -1.
		s.append(FavoritesColumns.PASSCODE).append(" TEXT NOT NULL UNIQUE");
		s.append(");");
		db.execSQL(s.toString());
    }
    
    public static class FavoritesColumns implements BaseColumns {
        public static final String NAME = "name";
        public static final String PASSCODE = "passcode";
    }
    
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Upgrading from version 9 or lower drops all saved favorites and recreates the table
		// empty; from version 10 upward the rows stay.
		if (oldVersion < 10) {
	    	db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);	      	
	    	onCreate(db);
		}
    }
}
