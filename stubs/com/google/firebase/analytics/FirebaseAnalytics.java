// Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Firebase is not served here).
// Events are written to the log only.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static final FirebaseAnalytics sInstance = new FirebaseAnalytics();

    /**
     * Standard event names.
     */
    public static class Event {
        public static final String SELECT_CONTENT = "select_content";
    }

    /**
     * @param context any context
     * @return the single instance, never null
     */
    public static FirebaseAnalytics getInstance(Context context) {
        return sInstance;
    }

    /**
     * Logs the event name and its parameters.
     */
    public void logEvent(String name, Bundle params) {
        Log.i(TAG, "logEvent " + name + " " + params);
    }
}
