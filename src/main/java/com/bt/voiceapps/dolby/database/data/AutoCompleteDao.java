/*
 * Stores and reads autocomplete hints in the autocomplete table, where each row pairs a hint text
 * with a type and that pair is the primary key. save binds the Pair's first as the hint and second
 * as the type into one precompiled insert, while getAll(type) and getCursor select the hints of
 * one type. The database handle is a static field, so each new instance replaces the handle that
 * all instances use.
 */
package com.bt.voiceapps.dolby.database.data;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Pair;

import com.bt.voiceapps.dolby.database.data.AutoCompleteTable.AutoCompleteColumns;

import java.util.ArrayList;
import java.util.List;

public class AutoCompleteDao implements Dao<Pair<String, String>> {
	private static SQLiteDatabase mDb;
	/**
	 * Compiled once in the constructor and reused by every save; bindings are cleared before each
	 * use so values from an earlier call never carry over.
	 */
	private SQLiteStatement mInsertStatement;

	private static final String INSERT = "insert into " + AutoCompleteTable.TABLE_NAME + "(" + AutoCompleteColumns.HINT + ", " + AutoCompleteColumns.TYPE + ") values (?,?)";

	public AutoCompleteDao(SQLiteDatabase pDb) {
		mDb = pDb;
		mInsertStatement = mDb.compileStatement(INSERT);
	}

	@Override
	public long save(Pair<String, String> pAutocomplete) {
		try {
			mInsertStatement.clearBindings();

			mInsertStatement.bindString(1, pAutocomplete.first);
			mInsertStatement.bindString(2, pAutocomplete.second);

			return mInsertStatement.executeInsert();
		} catch (SQLException e) {
			// insert failed, e.g. the hint is already stored for this type
		}
		return -1;
	}

	/**
	 * Get all the auto complete hints that are of the requested <code>type</code> from the database.
	 * @param type type of the hints to return
	 * @return list of matching auto complete hints
	 */
	public List<String> getAll(String type) {

		List<String> list = new ArrayList<String>();
		Cursor cursor = getCursor(type);

		if (cursor.moveToFirst()) {
			do {
				// Column 0 is the hint, the only column getCursor projects; an empty result leaves
				// the list empty rather than null.
				list.add(cursor.getString(0));
			} while (cursor.moveToNext());
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return list;
	}
	
	@Override
	public void deleteAll() {
		mDb.execSQL("delete from " + AutoCompleteTable.TABLE_NAME);
	}

	public Cursor getCursor(String type) {
		return mDb.query(AutoCompleteTable.TABLE_NAME,
				new String[] {AutoCompleteColumns.HINT},
				AutoCompleteColumns.TYPE + " =?",
				new String[] { type },
				null,
				null,
				null,
				null);
	}

	@Override
	public void delete(Pair<String, String> t) {}

	@Override
	public Pair<String, String> get(long id) {
		return null;
	}

	@Override
	public List<Pair<String, String>> getAll() {
		return null;
	}

	@Override
	public int update(Pair<String, String> t) {
		return 0;
	}
}
