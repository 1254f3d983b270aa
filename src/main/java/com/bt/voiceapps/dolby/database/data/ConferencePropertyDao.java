/*
 * Keeps conference settings as name/value rows in the properties table, where name is the primary
 * key. update(String, String) compares the new value against the stored one via get(String),
 * replaces the row by delete then save, and then broadcasts the new pair through
 * LocalBroadcastManager to in-process receivers registered for LOCAL_BROADCAST_FILTER. A null
 * value removes the row without a broadcast. The remaining methods are single-statement reads and
 * writes on the same table.
 */
package com.bt.voiceapps.dolby.database.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bt.voiceapps.dolby.btconferencing.api.domain.ConferenceProperty;
import com.bt.voiceapps.dolby.database.data.ConferencePropertyTable.ConferencePropertyColumns;
import com.bt.voiceapps.dolby.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class ConferencePropertyDao implements Dao<ConferenceProperty> {
	private SQLiteDatabase mDb;
	private Context mContext;
	private SQLiteStatement mInsertStatement;

	private static final String INSERT = "insert into " + ConferencePropertyTable.TABLE_NAME + "(" + ConferencePropertyColumns.NAME + ", " + ConferencePropertyColumns.VALUE + ") values (?,?)";

	public static final String LOCAL_BROADCAST_FILTER = "com.bt.voiceapps.dolby.database.data.LOCAL_BROADCAST_FILTER"; 
	public static final String EXTRA_PROPERTY_NAME = "com.bt.voiceapps.dolby.database.data.EXTRA_PROPERTY_NAME";
	public static final String EXTRA_PROPERTY_VALUE = "com.bt.voiceapps.dolby.database.data.EXTRA_PROPERTY_VALUE";

	public ConferencePropertyDao(Context pContext, SQLiteDatabase pDb) {
		this.mContext = pContext;
		this.mDb = pDb;
		this.mInsertStatement = mDb.compileStatement(INSERT);
	}

	@Override
	public long save(ConferenceProperty pProperty) {
		// Plain insert: because name is the primary key, inserting a name that already exists
		// fails, so overwrites go through update(String, String), which deletes first. bindString
		// throws IllegalArgumentException on a null name or value.
		mInsertStatement.clearBindings();

		mInsertStatement.bindString(1, pProperty.getName());
		mInsertStatement.bindString(2, pProperty.getValue());

		return mInsertStatement.executeInsert();
	}

	@Override
	public int update(ConferenceProperty pProperty) {

		ContentValues values = new ContentValues();
		// Only the value column is written; the name just selects the row, and the returned count
		// is 0 when no row has that name.
		values.put(ConferencePropertyColumns.VALUE, pProperty.getValue());

		return mDb.update(ConferencePropertyTable.TABLE_NAME, 
						  values, 
						  ConferencePropertyColumns.NAME + " =?", 
						  new String[] { String.valueOf(pProperty.getName()) } );

	}

	public ConferenceProperty update(String propertyName, String propertyValue) {

		Logger log = LogUtil.getLogger();
		ConferenceProperty conferenceProperty = null;
		
		if (propertyValue != null) {
			// protect against needless updation of DB
			if (!propertyValue.equals(get(propertyName))) {

				conferenceProperty = new ConferenceProperty(propertyName, propertyValue);
				
				log.debug("updateProperty" + propertyName + "=" + propertyValue);
				// Delete must come before save because name is the primary key, and inserting
				// while the old row exists would break that key.
				delete(conferenceProperty);
				save(conferenceProperty);
				
				notifyPropertyUpdate(conferenceProperty);
				
			}
		} else {
			log.debug("removingProperty" + propertyName);
			conferenceProperty = new ConferenceProperty(propertyName, null);
			delete(conferenceProperty);
		}

		return conferenceProperty;
	}
	
    private void notifyPropertyUpdate(ConferenceProperty pProperty) {
        Intent intent = new Intent(LOCAL_BROADCAST_FILTER);
        intent.putExtra(EXTRA_PROPERTY_NAME, pProperty.getName());
        intent.putExtra(EXTRA_PROPERTY_VALUE, pProperty.getValue());

        // Delivered only inside this app's process; receivers read the pair from the
        // EXTRA_PROPERTY_NAME and EXTRA_PROPERTY_VALUE extras.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

	@Override
	public void delete(ConferenceProperty pProperty) {
		mDb.delete(ConferencePropertyTable.TABLE_NAME, 
						  ConferencePropertyColumns.NAME + " =?", 
						  new String[] { String.valueOf(pProperty.getName()) } );
	}

	@Override
	public ConferenceProperty get(long pId) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Get the value associated with the named property
	 * 
	 * @param pName name of the property in question
	 * @return value of the property or null if not set in database
	 */
	public String get(String pName) {
		
		String value = null;
		Cursor cursor = mDb.query( ConferencePropertyTable.TABLE_NAME,
								   new String[]{ConferencePropertyColumns.NAME, ConferencePropertyColumns.VALUE},
								   ConferencePropertyColumns.NAME + " =?",
								   new String[] { String.valueOf(pName) },
								   null, null, null, "1" );

		if (cursor.moveToFirst()) {
			// Index 1 is the value column of the two-column projection; the limit "1" stops after
			// the first match, and with name as the primary key there is at most one.
			value = cursor.getString(1);
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return value;
	}
	
	@Override
	public List<ConferenceProperty> getAll() {
		List<ConferenceProperty> list = new ArrayList<ConferenceProperty>();
		Cursor cursor = mDb.query( ConferencePropertyTable.TABLE_NAME,
   				   new String[]{ConferencePropertyColumns.NAME, ConferencePropertyColumns.VALUE},
   				   null, null, null, null, null, null );
    	
    	if (cursor.moveToFirst()) {
    		do {
    			list.add(new ConferenceProperty(cursor.getString(0), cursor.getString(1)));
    		} while (cursor.moveToNext());
    	}
		if (!cursor.isClosed()) {
			cursor.close();
		}
    	return list;		
	}


	@Override
	public void deleteAll() {
		mDb.execSQL("delete from " + ConferencePropertyTable.TABLE_NAME);
	}
}
