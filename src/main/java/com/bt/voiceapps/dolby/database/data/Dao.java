/*
 * Common contract for the table-specific data access classes, each one bound to a single row type
 * T.
 */
package com.bt.voiceapps.dolby.database.data;

import android.provider.BaseColumns;

import java.util.List;

public interface Dao<T> {

	public final static String UPDATE_CLAUSE = BaseColumns._ID + " =?";
	
	public long save(T t);
	public void delete(T t);
	public T get(long id);
	public List<T> getAll();
	public int update(T t);
	public void deleteAll();
}
