package com.bt.voiceapps.dolby.database;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.bt.voiceapps.dolby.DolbyApplication;

/**
 * Loads a database cursor off the main thread. The query is chosen by the DB_OPERATION stored in
 * the arguments under EXTRA_DB_LOADER_OPERATION.
 */
public class DatabaseLoader extends AsyncTaskLoader<Cursor> {

    public static final String EXTRA_DB_LOADER_OPERATION = "com.bt.voiceapps.dolby.database.EXTRA_DB_LOADER_OPERATION";

    /**
     * The queries this loader can run.
     */
    public enum DB_OPERATION {
        FAVORITES
    }

    private final DB_OPERATION mOperation;
    private final DataManager mDataManager;
    private Cursor mCursor;

    /**
     * @param context Calling Context.
     * @param args    Holds the DB_OPERATION under EXTRA_DB_LOADER_OPERATION.
     */
    public DatabaseLoader(Context context, Bundle args) {
        super(context);
        mOperation = (DB_OPERATION) args.getSerializable(EXTRA_DB_LOADER_OPERATION);
        mDataManager = ((DolbyApplication) context.getApplicationContext()).getDataManager();
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public Cursor loadInBackground() {
        switch (mOperation) {
            case FAVORITES:
                // Columns _id, name, passcode
                return mDataManager.getFavoritesCursor();
            default:
                return null;
        }
    }

    @Override
    public void deliverResult(Cursor cursor) {
        mCursor = cursor;
        super.deliverResult(cursor);
    }

    @Override
    protected void onReset() {
        // Callers swap the cursor out in onLoaderReset, so it can be closed here.
        if (mCursor != null) {
            mCursor.close();
        }
        mCursor = null;
    }
}
