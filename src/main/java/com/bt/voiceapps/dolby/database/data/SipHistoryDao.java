/*
 * Stores SIP history entries as name and URI pairs in SipHistoryTable, stamping each insert with
 * the current time. It reads them back either as pairs or as single-column lists. save reuses one
 * insert statement compiled in the constructor. Because name is the table's primary key, saving a
 * name that already exists fails and returns -1 instead of replacing the row.
 */
package com.bt.voiceapps.dolby.database.data;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Pair;

import com.bt.voiceapps.dolby.database.data.SipHistoryTable.SipHistoryColumns;
import com.bt.voiceapps.dolby.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class SipHistoryDao implements Dao<Pair<String, String>>{

    private SQLiteStatement mInsertStatement;

    private static final String INSERT = "insert into "
            + SipHistoryTable.TABLE_NAME
            + "(" + SipHistoryColumns.NAME
            + ", " + SipHistoryColumns.URI
            + "," + SipHistoryColumns.CREATED
            + ") values (?,?,?)";

    private static SQLiteDatabase mDb;

    public SipHistoryDao(SQLiteDatabase db){
        mDb = db;
        mInsertStatement = mDb.compileStatement(INSERT);
    }

    @Override
    public long save(Pair<String, String> recentSip) {
        try {
            mInsertStatement.clearBindings();
            mInsertStatement.bindString(1, recentSip.first);
            mInsertStatement.bindString(2, recentSip.second);
            mInsertStatement.bindLong(3, System.currentTimeMillis());
            return mInsertStatement.executeInsert();
        } catch (SQLException e) {
            LogUtil.getLogger().warn("SipHistoryDao::save Failed to save entry", e);
        }
        return -1;
    }

    @Override
    public int update(Pair<String, String> recentSip) {
        return 0;
    }

    @Override
    public void delete(Pair<String, String> recentSip) {

    }

    @Override
    public Pair<String, String> get(long id) {
        return null;
    }

    @Override
    public List<Pair<String, String>> getAll() {
        List<Pair<String, String>> recentSipList = new ArrayList<>();
        Cursor c = getCursor();
        if (c.moveToFirst()) {
            do {
                recentSipList.add(new Pair<>(c.getString(0), c.getString(1)));
            } while (c.moveToNext());
        }
        if(!c.isClosed()){
            c.close();
        }
        return recentSipList;
    }

    public List<String> getAllNames() {
        return getAllValues(SipHistoryColumns.NAME);
    }

    public List<String> getAllUris() {
        return getAllValues(SipHistoryColumns.URI);
    }

    /**
     * Shared by getAllNames and getAllUris. It queries just the one column with no ordering, so
     * unlike getAll the values come in whatever order SQLite returns them.
     */
    private List<String> getAllValues(String column){
        List<String> result = new ArrayList<>();
        Cursor c = getCursorForColumn(column);
        if (c.moveToFirst()) {
            do {
                result.add(c.getString(0));
            } while (c.moveToNext());
        }
        if(!c.isClosed()){
            c.close();
        }
        return result;
    }

    @Override
    public void deleteAll() {
        mDb.execSQL("delete from " + SipHistoryTable.TABLE_NAME);
    }

    private Cursor getCursorForColumn(String column) {
        return mDb.query(SipHistoryTable.TABLE_NAME, new String[]{column}, null, null, null, null, null, null);
    }

    private Cursor getCursor() {
        return mDb.query(SipHistoryTable.TABLE_NAME,
                new String[]{SipHistoryColumns.NAME, SipHistoryColumns.URI},
                null, null, null, null, SipHistoryColumns.CREATED + " DESC", null);
    }

}
