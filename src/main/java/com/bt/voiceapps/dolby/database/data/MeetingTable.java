/*
 * Holds the meeting table's name and column names and creates or rebuilds that table through
 * onCreate and onUpgrade. MeetingDao builds its insert, update and queries from these constants.
 * Renaming a constant therefore changes that SQL, but an existing table keeps its old column name
 * until it is recreated.
 */
package com.bt.voiceapps.dolby.database.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public final class MeetingTable {

    /**
     * Extends BaseColumns so that _ID is the standard "_id" column used as the row key.
     */
    public static class MeetingColumns implements BaseColumns {

        public static final String TOPIC = "topic";

        public static final String CONFERENCE_ID = "conferenceId";

        public static final String IS_CHAIR = "chairperson";

        public static final String CHAIR_PASSCODE = "chairpersonPasscode";

        public static final String PART_PASSCODE = "participantPasscode";

        public static final String BILLING_REF = "billingReference";

        public static final String ACCESS_URL = "globalAccessUrl";

        public static final String DIALOUT_SUPPORT = "dialoutSupport";

        public static final String INTERNATIONAL_ENABLED = "internationalDialoutEnabled";

        public static final String RECORDING_ENABLED = "recordingEnabled";

        public static final String WEBEX_ENABLED = "webexEnabled";

        public static final String DOLBY_ENABLED = "dolbyEnabled";

        public static final String BILLING_CODE_ENABLED = "billingEnabled";

        public static final String VIDEO_BRIDGE_TYPE = "videoBridgeType";

        public static final String MIN_PARTICIPANT_EXTENDABLE = "minParticipantExtendable";

        public static final String GUEST_MUTE_OVERRIDE_ENABLED = "guestMuteOverrideEnabled";

        public static final String VIDEO_CHAIR_PIN = "videoChairPin";
    }

    public static final String TABLE_NAME = "meeting";

    public static void onCreate(SQLiteDatabase db) {
        // Conference id is the only NOT NULL column besides the key, so a meeting without one
        // cannot be stored. Flag columns are INTEGER and hold 1 or 0 as written by MeetingDao.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + MeetingColumns._ID + " INTEGER PRIMARY KEY, "
                + MeetingColumns.TOPIC + " TEXT, "
                + MeetingColumns.CONFERENCE_ID + " TEXT NOT NULL, "
                + MeetingColumns.IS_CHAIR + " INTEGER, "
                + MeetingColumns.CHAIR_PASSCODE + " TEXT, "
                + MeetingColumns.PART_PASSCODE + " TEXT, "
                + MeetingColumns.BILLING_REF + " TEXT, "
                + MeetingColumns.ACCESS_URL + " TEXT, "
                + MeetingColumns.DIALOUT_SUPPORT + " TEXT, "
                + MeetingColumns.INTERNATIONAL_ENABLED + " INTEGER, "
                + MeetingColumns.RECORDING_ENABLED + " INTEGER, "
                + MeetingColumns.WEBEX_ENABLED + " INTEGER, "
                + MeetingColumns.DOLBY_ENABLED + " INTEGER, "
                + MeetingColumns.BILLING_CODE_ENABLED + " INTEGER, "
                + MeetingColumns.VIDEO_BRIDGE_TYPE + " TEXT, "
                + MeetingColumns.MIN_PARTICIPANT_EXTENDABLE + " INTEGER, "
                + MeetingColumns.GUEST_MUTE_OVERRIDE_ENABLED + " INTEGER, "
                + MeetingColumns.VIDEO_CHAIR_PIN + " TEXT"
                + ");");
    }

    /**
     * An upgrade from any version below 21 drops the table and recreates it empty, discarding
     * stored meetings. For example, 20 to 22 rebuilds the table, while 21 to 22 leaves the table
     * and its rows untouched.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 21) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }
}
