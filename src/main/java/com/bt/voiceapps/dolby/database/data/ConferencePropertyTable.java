package com.bt.voiceapps.dolby.database.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

/**
 * Store properties that affect the operation of a conference as name/value pairs.
 * 
 * If the property is sent with a null value it is used to remove the property
 *
 */
public final class ConferencePropertyTable {

    public static final String TABLE_NAME = "properties";
	
	public static void onCreate(SQLiteDatabase db) {
		StringBuilder s = new StringBuilder();
		s.append("CREATE TABLE ").append(TABLE_NAME).append(" (");
		// One row per name. value is NOT NULL, so a removed property has no row at all rather than
		// a null value.
		s.append(ConferencePropertyColumns.NAME).append(" TEXT PRIMARY KEY, "); 
		s.append(ConferencePropertyColumns.VALUE).append(" TEXT NOT NULL ");
		s.append(");");
		db.execSQL(s.toString());
	}

	/**
	 * Any version change drops the table and recreates it empty, discarding every stored property.
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
	}

	public static class ConferencePropertyColumns implements BaseColumns{
		public static final String NAME = "name";
		public static final String VALUE = "value";
	}
}
