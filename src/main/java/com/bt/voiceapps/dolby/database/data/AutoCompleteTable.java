package com.bt.voiceapps.dolby.database.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

/**
 * Stores unique values that we have seen input to the conference hint fields, keyed by hint and type.
 */
public class AutoCompleteTable {
	/** name of this table */
	public static final String TABLE_NAME = "autocomplete";

	/**
	 * The composite primary key lets the same hint be stored once per type. For example, "x" can
	 * appear under two types but not twice under one.
	 */
	public static void onCreate(SQLiteDatabase db) {

		StringBuilder s = new StringBuilder();
		s.append("CREATE TABLE ").append(TABLE_NAME).append(" (");
		s.append(AutoCompleteColumns.HINT).append(" TEXT NOT NULL, ");
		s.append(AutoCompleteColumns.TYPE).append(" TEXT NOT NULL, ");
		s.append("PRIMARY KEY (").append(AutoCompleteColumns.HINT).append(',').append(AutoCompleteColumns.TYPE).append(")");
		s.append(");");
		db.execSQL(s.toString());
	}

	/**
	 * Any version change drops the table and recreates it empty, so all learned hints are lost.
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
	}

	public static class AutoCompleteColumns implements BaseColumns{
		public static final String HINT = "hint";
		public static final String TYPE = "type";
	}
}
