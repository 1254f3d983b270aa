// Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (Firebase is not served
// here). The user id is written to the log only.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics sInstance = new FirebaseCrashlytics();

    /**
     * @return the single instance, never null
     */
    public static FirebaseCrashlytics getInstance() {
        return sInstance;
    }

    /**
     * Logs the user id crash reports would carry.
     */
    public void setUserId(String id) {
        Log.i(TAG, "setUserId " + id);
    }
}
