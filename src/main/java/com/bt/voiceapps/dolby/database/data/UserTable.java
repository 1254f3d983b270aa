/*
 * Defines the SQLite table that stores conference participants: the table name, the column-name
 * constants, and static create and upgrade methods that take an open SQLiteDatabase. onCreate
 * builds the table from those constants, and onUpgrade throws the table away and builds it again.
 */
package com.bt.voiceapps.dolby.database.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public final class UserTable {
    public static final String TABLE_NAME = "participant";


    /**
     * _ID comes from BaseColumns and becomes the integer primary key. MUTED and TALKING are
     * INTEGER columns, and every other column is TEXT.
     */
    public static class UserColumns implements BaseColumns {
        public static final String NAME = "name";
        public static final String USER_ID = "userid";
        public static final String PHONE = "phone";
        public static final String ROLE = "role";
        public static final String STATE = "state";
        public static final String DIRECTION = "direction";
        public static final String MUTED = "muted";
        public static final String TALKING = "talking";
        public static final String DEVICE = "device";
        public static final String LINE_TYPE = "lineType";
        public static final String LOCAL_NAME = "localName";
    }

    public static void onCreate(SQLiteDatabase db) {
        // Only NAME and USER_ID are NOT NULL, so an insert that leaves either of them out fails.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + UserColumns._ID + " INTEGER PRIMARY KEY, "
                + UserColumns.NAME + " TEXT NOT NULL, "
                + UserColumns.USER_ID + " TEXT NOT NULL, "
                + UserColumns.PHONE + " TEXT, "
                + UserColumns.ROLE + " TEXT, "
                + UserColumns.STATE + " TEXT, "
                + UserColumns.DIRECTION + " TEXT, "
                + UserColumns.MUTED + " INTEGER, "
                + UserColumns.TALKING + " INTEGER, "
                + UserColumns.DEVICE + " TEXT, "
                + UserColumns.LINE_TYPE + " TEXT, "
                + UserColumns.LOCAL_NAME + " TEXT "
                + ");");
    }

    /**
     * from and to are ignored. Every upgrade drops the table and all its rows and recreates it
     * empty, so participant rows never survive a version change.
     */
    public static void onUpgrade(SQLiteDatabase db, int from, int to) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }
}
