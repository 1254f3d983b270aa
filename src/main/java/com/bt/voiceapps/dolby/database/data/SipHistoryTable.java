/*
 * Defines the SIP history table, keyed by name, and creates or upgrades it; SipHistoryDao reads
 * and writes it through these names.
 */
package com.bt.voiceapps.dolby.database.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.bt.voiceapps.dolby.util.LogUtil;

import org.slf4j.Logger;

public class SipHistoryTable {
    private static Logger mLog = LogUtil.getLogger();
    public static class SipHistoryColumns implements BaseColumns{
        public static final String NAME = "name";

        public static final String URI = "uri";

        public static final String CREATED = "created";

    }

    public static final String TABLE_NAME = "SipHistoryTable";

    public static void onCreate(SQLiteDatabase db) {
        // Making name the primary key allows at most one row per name.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + SipHistoryColumns.NAME + " TEXT NOT NULL, "
                + SipHistoryColumns.URI + " TEXT NOT NULL, "
                + SipHistoryColumns.CREATED + " INTEGER, "
                + "PRIMARY KEY (" + SipHistoryColumns.NAME + ")"
                + ");");
    }

    /**
     * Only an upgrade from exactly version 22 adds the created column. Existing rows get 0, so
     * they sort after any entry that has a timestamp. If the ALTER fails, the failure is logged
     * and the table is dropped and recreated empty.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == 22) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + SipHistoryColumns.CREATED + " INTEGER DEFAULT 0;");
            } catch (Exception e) {
                mLog.warn(String.format("SipHistoryTable::Exception attempting to update from %d to %d %s", oldVersion, newVersion, e.getMessage()));
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
                onCreate(db);
            }
        }
    }
}
