/*
 * Stores Meeting objects in the meeting table of a SQLite database and reads them back. The
 * constructor compiles one insert statement, and save reuses it by rebinding all seventeen
 * parameters on each call. update goes through ContentValues. The read paths run queries whose
 * column order buildMeeting depends on by index. Booleans are stored as 1 or 0 and read back as
 * true only for 1. Table and column names come from MeetingTable, so a new column has to be added
 * to the insert, update, both projections and buildMeeting together.
 */
package com.bt.voiceapps.dolby.database.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.bt.voiceapps.dolby.btconferencing.api.domain.Meeting;
import com.bt.voiceapps.dolby.database.data.MeetingTable.MeetingColumns;

import java.util.ArrayList;
import java.util.List;

public class MeetingDao implements Dao<Meeting> {

    private SQLiteStatement mInsertStatement;

    /**
     * The seventeen placeholders bind by position, so the column order here fixes the index each
     * bind call in save uses: topic is 1, conference id 2, and video chair pin 17. _id is not
     * listed, so SQLite assigns it as the INTEGER PRIMARY KEY on insert.
     */
    private static final String INSERT = "insert into " + MeetingTable.TABLE_NAME +
            "(" + MeetingColumns.TOPIC + ", " +
            MeetingColumns.CONFERENCE_ID + ", " +
            MeetingColumns.IS_CHAIR + ", " +
            MeetingColumns.CHAIR_PASSCODE + ", " +
            MeetingColumns.PART_PASSCODE + ", " +
            MeetingColumns.BILLING_REF + ", " +
            MeetingColumns.ACCESS_URL + ", " +
            MeetingColumns.DIALOUT_SUPPORT + ", " +
            MeetingColumns.INTERNATIONAL_ENABLED + ", " +
            MeetingColumns.RECORDING_ENABLED + ", " +
            MeetingColumns.WEBEX_ENABLED + ", " +
            MeetingColumns.DOLBY_ENABLED + " ," +
            MeetingColumns.BILLING_CODE_ENABLED + " ," +
            MeetingColumns.VIDEO_BRIDGE_TYPE + " ," +
            MeetingColumns.MIN_PARTICIPANT_EXTENDABLE + " ," +
            MeetingColumns.GUEST_MUTE_OVERRIDE_ENABLED + " ," +
            MeetingColumns.VIDEO_CHAIR_PIN + ") values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    private static SQLiteDatabase mDb;

    /**
     * If the meeting table does not exist yet, compileStatement throws here rather than in save.
     * The one compiled statement is then shared by every save on this instance.
     */
    public MeetingDao(SQLiteDatabase db){
        mDb = db;
        mInsertStatement = mDb.compileStatement(INSERT);
    }

    @Override
    public long save(Meeting meeting) {
        try {
            // The compiled statement keeps its bindings between calls, so they are cleared before
            // this meeting's values go in.
            mInsertStatement.clearBindings();
            // Text goes through bindObjectToProgram, which binds a null field as NULL (bindString
            // would throw). A null conference id then fails its NOT NULL with an SQLException.
            DatabaseUtils.bindObjectToProgram(mInsertStatement, 1, meeting.getTopic());
            DatabaseUtils.bindObjectToProgram(mInsertStatement, 2, meeting.getConferenceid());
            // Booleans go in as 1 or 0, the same encoding buildMeeting reads back with == 1.
            mInsertStatement.bindLong(3, meeting.getChairperson() ? 1 : 0);
            DatabaseUtils.bindObjectToProgram(mInsertStatement, 4, meeting.getChairPasscode());
            DatabaseUtils.bindObjectToProgram(mInsertStatement, 5, meeting.getParticipantPasscode());
            DatabaseUtils.bindObjectToProgram(mInsertStatement, 6, meeting.getBillingReference());
            DatabaseUtils.bindObjectToProgram(mInsertStatement, 7, meeting.getGlobalAccessUrl());
            DatabaseUtils.bindObjectToProgram(mInsertStatement, 8, meeting.getDialoutSupport());
            mInsertStatement.bindLong(9, meeting.getInternationalDialoutEnabled() ? 1 : 0);
            mInsertStatement.bindLong(10, meeting.getRecordingEnabled() ? 1 : 0);
            mInsertStatement.bindLong(11, meeting.getWebexEnabled() ? 1 : 0);
            mInsertStatement.bindLong(12, meeting.getDolbyEnabled() ? 1 : 0);
            mInsertStatement.bindLong(13, meeting.getCustomerReferenceEnabled() ? 1 : 0);
            DatabaseUtils.bindObjectToProgram(mInsertStatement, 14, meeting.getVideoBridgeType());
            mInsertStatement.bindLong(15, meeting.getMinPartThresholdExtendable() ? 1 : 0);
            mInsertStatement.bindLong(16, meeting.isGuestMuteOverrideEnabled() ? 1 : 0);
            DatabaseUtils.bindObjectToProgram(mInsertStatement, 17, meeting.getVideoChairPin());
            return mInsertStatement.executeInsert();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int update(Meeting meeting) {
        ContentValues values = new ContentValues();
        values.put(MeetingColumns.TOPIC, meeting.getTopic());
        values.put(MeetingColumns.CONFERENCE_ID, meeting.getConferenceid());
        values.put(MeetingColumns.IS_CHAIR, meeting.getChairperson() ? 1 : 0);
        values.put(MeetingColumns.CHAIR_PASSCODE, meeting.getChairPasscode());
        values.put(MeetingColumns.PART_PASSCODE, meeting.getParticipantPasscode());
        values.put(MeetingColumns.BILLING_REF, meeting.getBillingReference());
        values.put(MeetingColumns.ACCESS_URL, meeting.getGlobalAccessUrl());
        values.put(MeetingColumns.DIALOUT_SUPPORT, meeting.getDialoutSupport());
        values.put(MeetingColumns.INTERNATIONAL_ENABLED, meeting.getInternationalDialoutEnabled() ? 1 : 0);
        values.put(MeetingColumns.RECORDING_ENABLED, meeting.getRecordingEnabled() ? 1 : 0);
        values.put(MeetingColumns.WEBEX_ENABLED, meeting.getWebexEnabled() ? 1 : 0);
        values.put(MeetingColumns.DOLBY_ENABLED, meeting.getDolbyEnabled() ? 1 : 0);
        values.put(MeetingColumns.BILLING_CODE_ENABLED, meeting.getCustomerReferenceEnabled() ? 1 : 0);
        values.put(MeetingColumns.VIDEO_BRIDGE_TYPE, meeting.getVideoBridgeType());
        values.put(MeetingColumns.MIN_PARTICIPANT_EXTENDABLE, meeting.getMinPartThresholdExtendable() ? 1 : 0);
        values.put(MeetingColumns.GUEST_MUTE_OVERRIDE_ENABLED, meeting.isGuestMuteOverrideEnabled() ? 1 : 0);
        values.put(MeetingColumns.VIDEO_CHAIR_PIN, meeting.getVideoChairPin());

        return mDb.update(MeetingTable.TABLE_NAME, values, "_id =?", new String[]{String.valueOf(meeting.getId())});
    }

    @Override
    public void delete(Meeting meeting) {
        // The id is concatenated into the SQL as a number; an id that matches no row deletes
        // nothing.
        mDb.execSQL("delete from " + MeetingTable.TABLE_NAME + " where _id=" + meeting.getId());
    }

    @Override
    public Meeting get(long id) {
        Meeting meeting = null;
        Cursor c = mDb.query(MeetingTable.TABLE_NAME, new String[]{MeetingColumns._ID, MeetingColumns.TOPIC,
                        MeetingColumns.CONFERENCE_ID, MeetingColumns.IS_CHAIR, MeetingColumns.CHAIR_PASSCODE,
                        MeetingColumns.PART_PASSCODE, MeetingColumns.BILLING_REF, MeetingColumns.ACCESS_URL, MeetingColumns.DIALOUT_SUPPORT,
                        MeetingColumns.INTERNATIONAL_ENABLED,
                        MeetingColumns.RECORDING_ENABLED,
                        MeetingColumns.WEBEX_ENABLED,
                        MeetingColumns.DOLBY_ENABLED,
                        MeetingColumns.BILLING_CODE_ENABLED,
                        MeetingColumns.VIDEO_BRIDGE_TYPE,
                        MeetingColumns.MIN_PARTICIPANT_EXTENDABLE,
                        MeetingColumns.GUEST_MUTE_OVERRIDE_ENABLED,
                        MeetingColumns.VIDEO_CHAIR_PIN
                },
                MeetingColumns._ID + " =?",
                new String[]{String.valueOf(id)},
                null, null, null, "1");

        if(c.moveToFirst()){
            meeting = buildMeeting(c);
        }
        if(!c.isClosed()){
            c.close();
        }
        return meeting;
    }

    @Override
    public List<Meeting> getAll() {
        List<Meeting> meetingList = new ArrayList<>();
        Cursor c = getCursor();
        if (c.moveToFirst()) {
            do {
                Meeting meeting = buildMeeting(c);
                if (meeting != null) {
                    meetingList.add(meeting);
                }
            } while (c.moveToNext());
        }
        if(!c.isClosed()){
            c.close();
        }
        return meetingList;
    }

    @Override
    public void deleteAll() {
        // Removes every meeting row; the table and its schema remain.
        mDb.execSQL("delete from " + MeetingTable.TABLE_NAME);
    }

    /**
     * Returns an open cursor over all meetings ordered by _id, and the caller must close it. Its
     * column order matches get and the indices buildMeeting reads.
     */
    public Cursor getCursor() {
        return mDb.query(MeetingTable.TABLE_NAME,
                new String[]{MeetingColumns._ID,
                        MeetingColumns.TOPIC,
                        MeetingColumns.CONFERENCE_ID,
                        MeetingColumns.IS_CHAIR,
                        MeetingColumns.CHAIR_PASSCODE,
                        MeetingColumns.PART_PASSCODE,
                        MeetingColumns.BILLING_REF,
                        MeetingColumns.ACCESS_URL,
                        MeetingColumns.DIALOUT_SUPPORT,
                        MeetingColumns.INTERNATIONAL_ENABLED,
                        MeetingColumns.RECORDING_ENABLED,
                        MeetingColumns.WEBEX_ENABLED,
                        MeetingColumns.DOLBY_ENABLED,
                        MeetingColumns.BILLING_CODE_ENABLED,
                        MeetingColumns.VIDEO_BRIDGE_TYPE,
                        MeetingColumns.MIN_PARTICIPANT_EXTENDABLE,
                        MeetingColumns.GUEST_MUTE_OVERRIDE_ENABLED,
                        MeetingColumns.VIDEO_CHAIR_PIN
                }, null, null, null, null, MeetingColumns._ID, null);
    }

    /**
     * Reads the cursor's current row by column index, so it works only for cursors whose
     * projection follows the order in get and getCursor: _id at 0, topic at 1, through video chair
     * pin at 17. Integer flags become true only when exactly 1, so a NULL (read as 0) or any other
     * value gives false. A null cursor yields null.
     */
    public static Meeting buildMeeting(Cursor c) {
        Meeting meeting;
        if (c != null) {
            meeting = new Meeting();
            meeting.setId(c.getLong(0));
            meeting.setTopic(c.getString(1));
            meeting.setConferenceid(c.getString(2));
            meeting.setChairperson(c.getInt(3) == 1);
            meeting.setChairPasscode(c.getString(4));
            meeting.setParticipantPasscode(c.getString(5));
            meeting.setBillingReference(c.getString(6));
            meeting.setGlobalAccessUrl(c.getString(7));
            meeting.setDialoutSupport(c.getString(8));
            meeting.setInternationalDialoutEnabled(c.getInt(9) == 1);
            meeting.setRecordingEnabled(c.getInt(10) == 1);
            meeting.setWebexEnabled(c.getInt(11) == 1);
            meeting.setDolbyEnabled(c.getInt(12) == 1);
            meeting.setCustomerReferenceEnabled(c.getInt(13) == 1);
            meeting.setVideoBridgeType(c.getString(14));
            meeting.setMinPartThresholdExtendable(c.getInt(15) == 1);
            meeting.setGuestMuteOverrideEnabled(c.getInt(16) == 1);
            meeting.setVideoChairPin(c.getString(17));
        } else {
            meeting = null;
        }
        return meeting;
    }

}
