/*
 * Stores conference participants as User rows in the participant table and reads them back singly,
 * as lists, as open cursors or as counts. Every query uses the same twelve-column projection
 * starting with _id, which buildUser reads by index. save binds eleven values in the column order
 * of its compiled insert. State filters compare the state column with the string form of
 * User.State constants, and the chair lookup compares role with User.Role.CHAIR. Table and column
 * names are literal strings, so a renamed column must change in the insert, update, every
 * projection and buildUser.
 */
package com.bt.voiceapps.dolby.database.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.bt.voiceapps.dolby.btconferencing.api.domain.User;
import com.bt.voiceapps.dolby.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class UserDao implements Dao<User> {

    private SQLiteStatement mInsertStatement;

    /**
     * Placeholders bind by position in save: name is 1 through localName at 11. _id is not listed.
     */
    private static final String INSERT = "insert into participant"
            + "(name"
            + ", userid"
            + ", phone"
            + ", role"
            + ", state"
            + ", direction"
            + ", muted"
            + ", talking"
            + ", device"
            + ", lineType"
            + ", localName"
            + ") values (?,?,?,?,?,?,?,?,?,?,?)";

    private SQLiteDatabase mDb;

    public UserDao(SQLiteDatabase db){
        mDb = db;
        mInsertStatement = mDb.compileStatement(INSERT);
    }

    @Override
    public long save(User user) {
        Logger log = LogUtil.getLogger();
        try {
            mInsertStatement.clearBindings();
            mInsertStatement.bindString(1, user.getName());
            mInsertStatement.bindString(2, user.getUserId());
            mInsertStatement.bindString(3, user.getPhone());
            mInsertStatement.bindString(4, user.getRole());
            mInsertStatement.bindString(5, user.getState());
            mInsertStatement.bindString(6, user.getDirection());
            mInsertStatement.bindLong(7, user.getMuted() ? 1 : 0);
            mInsertStatement.bindLong(8, user.getTalking() ? 1 : 0);
            mInsertStatement.bindString(9, user.getClientDevice());
            mInsertStatement.bindString(10, user.getLineType());
            mInsertStatement.bindString(11, user.getLocalName());
            return mInsertStatement.executeInsert();
        } catch (Exception e) {
            log.warn("UserDao::save Failed to save user", e);
        }
        return -1;
    }

    @Override
    public int update(User user) {
        ContentValues values = new ContentValues();
        values.put("name", user.getName());
        values.put("userid", user.getUserId());
        values.put("phone", user.getPhone());
        values.put("role", user.getRole());
        values.put("state", user.getState());
        values.put("direction", user.getDirection());
        values.put("muted", user.getMuted() ? 1 : 0);
        values.put("talking", user.getTalking() ? 1 : 0);
        values.put("device", user.getClientDevice());
        values.put("lineType", user.getLineType());
        values.put("localName", user.getLocalName());


        return mDb.update("participant", values, "_id =?", new String[]{String.valueOf(user.getId())});
    }

    @Override
    public void delete(User user) {
    }

    @Override
    public User get(long id) {
        User user = null;
        Cursor c = mDb.query("participant", new String[]{"_id",
                        "name",
                        "userid",
                        "phone",
                        "role",
                        "state",
                        "direction",
                        "muted",
                        "talking",
                        "device",
                        "lineType",
                        "localName",
                },
                "_id =?",
                new String[]{String.valueOf(id)},
                null, null, null, "1");

        if(c.moveToFirst()){
            user = buildUser(c);
        }
        if(!c.isClosed()){
            c.close();
        }
        return user;
    }

    /**
     * Looks up by the userid column instead of _id. If several rows share a userid, the limit of 1
     * returns just one of them, and no ordering decides which.
     */
    public User get(String userId) {
        User user = null;
        Cursor c = mDb.query("participant", new String[]{"_id",
                        "name",
                        "userid",
                        "phone",
                        "role",
                        "state",
                        "direction",
                        "muted",
                        "talking",
                        "device",
                        "lineType",
                        "localName",
                },
                "userid=?",
                new String[]{userId},
                null, null, null, "1");

        if(c.moveToFirst()){
            user = buildUser(c);
        }
        if(!c.isClosed()){
            c.close();
        }
        return user;
    }

    /**
     * Returns one participant whose role equals the string of the CHAIR constant, or null when no
     * participant has it.
     */
    public User getChairUser() {
        User user = null;
        Cursor c = mDb.query("participant", new String[]{"_id",
                        "name",
                        "userid",
                        "phone",
                        "role",
                        "state",
                        "direction",
                        "muted",
                        "talking",
                        "device",
                        "lineType",
                        "localName",
                },
                "role=?",
                new String[]{User.Role.CHAIR.toString()},
                null, null, null, "1");

        if(c.moveToFirst()){
            user = buildUser(c);
        }
        if(!c.isClosed()){
            c.close();
        }
        return user;
    }

    @Override
    public List<User> getAll() {
        List<User> userList = new ArrayList<>();
        Cursor c = getCursor();
        if (c.moveToFirst()) {
            do {
                User user = buildUser(c);
                if (user != null) {
                    userList.add(user);
                }
            } while (c.moveToNext());
        }
        if(!c.isClosed()){
            c.close();
        }
        return userList;
    }

    public Cursor getCursor() {
        return getCursor(null, "_id");
    }

    public Cursor getConnectedCursor() {
        return getCursor("state= '" + User.State.CONNECTED + "'", "_id");
    }

    public Cursor getDisconnectedCursor() {
        return getCursor("state= '" + User.State.DISCONNECTED + "'", "_id");
    }

    /**
     * Sorting by state groups the rows by their state text; within each state the order is not
     * specified.
     */
    public Cursor getConnectedAndDisconnectedCursor() {
        return getCursor("state= '" + User.State.CONNECTED + "' OR " +
                        "state= '" + User.State.DISCONNECTED + "'",
                "state");
    }

    /**
     * Common query behind the public cursor methods. selection is raw SQL with no arguments, so
     * callers write literal comparisons, and a null selection returns every row. The returned
     * cursor stays open for the caller to close.
     */
    private Cursor getCursor(String selection, String sortOrder) {
        return mDb.query("participant",
                new String[]{"_id",
                        "name",
                        "userid",
                        "phone",
                        "role",
                        "state",
                        "direction",
                        "muted",
                        "talking",
                        "device",
                        "lineType",
                        "localName",
                }, selection, null, null, null, sortOrder, null);
    }

    /**
     * Maps the cursor's current row by index in the shared projection order, _id at 0 through
     * localName at 11. muted and talking are true only when stored as exactly 1. A null cursor
     * returns null.
     */
    public static User buildUser(Cursor c) {
        User user;
        if (c != null) {
            user = new User();
            user.setId(c.getLong(0));
            user.setName(c.getString(1));
            user.setUserId(c.getString(2));
            user.setPhone(c.getString(3));
            user.setRole(c.getString(4));
            user.setState(c.getString(5));
            user.setDirection(c.getString(6));
            user.setMuted(c.getInt(7) == 1);
            user.setTalking(c.getInt(8) == 1);
            user.setClientDevice(c.getString(9));
            user.setLineType(c.getString(10));
            user.setLocalName(c.getString(11));
        } else {
            user = null;
        }
        return user;
    }

    @Override
    public void deleteAll() {
        mDb.execSQL("delete from participant");
    }

    public long getCount() {
        return DatabaseUtils.queryNumEntries(mDb, "participant");
    }

    /**
     * Counts only rows whose state text equals the CONNECTED constant, while getCount counts every
     * row.
     */
    public long getConnectedCount() {
        return DatabaseUtils.queryNumEntries(mDb, "participant", "state= '" + User.State.CONNECTED + "'");
    }

    /**
     * Changes only localName on the row with this _id and returns the number of rows updated. A
     * null name is stored as an empty string, so this method never writes NULL there.
     */
    public int updateLocalName(long id, String localName) {
        if(localName == null) localName = "";
        ContentValues values = new ContentValues();
        values.put("localName", localName);

        return mDb.update("participant", values, "_id =?", new String[]{String.valueOf(id)});
    }

}
