/*
 * Stores saved conferences as name and passcode rows in the favorites table, where passcode is
 * unique and _ID identifies each row. Rows go in through save and are changed or removed by _ID or
 * by passcode. Reads come back as Favorite objects that buildFavorite builds from cursors ordered
 * by name. The database handle is static, so each new instance replaces it for all instances.
 */
package com.bt.voiceapps.dolby.database.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.bt.voiceapps.dolby.btconferencing.api.domain.Favorite;
import com.bt.voiceapps.dolby.database.data.FavoritesTable.FavoritesColumns;

import java.util.ArrayList;
import java.util.List;

public class FavoritesDao implements Dao<Favorite> {
	private static SQLiteDatabase mDb;
	private SQLiteStatement mInsertStatement;

	private static final String INSERT = "insert into " + FavoritesTable.TABLE_NAME + "(" + FavoritesColumns.NAME + ", " + FavoritesColumns.PASSCODE + ") values (?,?)";

	public FavoritesDao(SQLiteDatabase pDb) {
		mDb = pDb;
		mInsertStatement = mDb.compileStatement(INSERT);
	}

	@Override
	public long save(Favorite pFavorite) {
		try {
			mInsertStatement.clearBindings();

			mInsertStatement.bindString(1, pFavorite.getName());
			mInsertStatement.bindString(2, pFavorite.getPasscode());

			// A duplicate passcode breaks the UNIQUE constraint; the SQLException is caught and -1
			// is returned instead of a row id.
			return mInsertStatement.executeInsert();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return -1;
	}

	@Override
	public int update(Favorite pFavorite) {
		ContentValues values = new ContentValues();
		values.put(FavoritesColumns.NAME, pFavorite.getName());
		values.put(FavoritesColumns.PASSCODE, pFavorite.getPasscode());

		// Rewrites both columns of the row with the Favorite's id. It returns 0 when no row has
		// that id, and it throws if the passcode already belongs to another row.
		return mDb.update(FavoritesTable.TABLE_NAME, values, FavoritesColumns._ID
				+ " =?", new String[] { String.valueOf(pFavorite.getId()) });

	}

	@Override
	public void delete(Favorite pFavorite) {
		mDb.execSQL("delete from " + FavoritesTable.TABLE_NAME + " where " + FavoritesColumns._ID + "=" + pFavorite.getId());
	}

	@Override
	public Favorite get(long pId) {
		Favorite favorite = null;
		Cursor cursor = mDb.query(FavoritesTable.TABLE_NAME,
				new String[] { FavoritesColumns._ID, FavoritesColumns.NAME, FavoritesColumns.PASSCODE },
				FavoritesColumns._ID + " =?", new String[] { String.valueOf(pId) }, null, null, null, "1");

		if (cursor.moveToFirst()) {
			favorite = buildFavorite(cursor);
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return favorite;
	}

	@Override
	public List<Favorite> getAll() {

		List<Favorite> list = new ArrayList<Favorite>();
		Cursor cursor = getCursor();

		if (cursor.moveToFirst()) {
			do {
				Favorite favorite = buildFavorite(cursor);

				if (favorite != null) {
					list.add(favorite);
				}
			} while (cursor.moveToNext());
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return list;
	}

	public Cursor getCursor() {

		// Sorts case-insensitively by LOWER(name), then by exact name to break ties: "beta",
		// "Alpha", "Beta" come out as "Alpha", "Beta", "beta".
		return mDb.query(FavoritesTable.TABLE_NAME,
				new String[] { FavoritesColumns._ID, FavoritesColumns.NAME, FavoritesColumns.PASSCODE },
				null, null, null, null, "LOWER(" + FavoritesColumns.NAME + ")" + ", " + FavoritesColumns.NAME, null);
	}
	@Override
	public void deleteAll() {
		mDb.execSQL("delete from " + FavoritesTable.TABLE_NAME);
	}

	/**
	 * Remove a favorite that matches the <code>passcode</code>
	 * @param passcode passcode of favorite to be removed
	 */
	public void removeFavoriteByPasscode(String passcode) {

		// A null or empty passcode deletes nothing.
		if (passcode != null && !passcode.isEmpty()) {
			mDb.delete(FavoritesTable.TABLE_NAME, FavoritesColumns.PASSCODE + " =?", new String[] { passcode });
		}
	}

	/**
	 * Get a cursor to a favorite that matches the <code>passcode</code>
	 * @param passcode of the favorite being sought
	 * @return a cursor to the favorite
	 */
	public Cursor getCursorForPasscode(String passcode) {

		// Projects only _ID and NAME, so this cursor lacks the passcode at index 2 that
		// buildFavorite reads.
		return mDb.query(FavoritesTable.TABLE_NAME,
				new String[]{FavoritesColumns._ID, FavoritesColumns.NAME},
				FavoritesColumns.PASSCODE + " =?",
				new String[]{ passcode },
				null,
				null,
				null,
				null);
	}

	/**
	 * Expects the columns in the order _ID, NAME, PASSCODE, as getCursor and get supply them, with
	 * the cursor already on a row.
	 */
	public static Favorite buildFavorite(Cursor c) {

		if (c != null) {
			Favorite favorite = new Favorite(c.getString(1), c.getString(2));
			favorite.setId(c.getLong(0));
			return favorite;
		}
		return null;
	}
}
