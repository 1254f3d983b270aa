// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig (Firebase is not served
// here). There is no remote: every fetch fails, so the app falls back to its bundled config.
package com.google.firebase.remoteconfig;

import android.util.Log;

import com.google.android.gms.tasks.Task;

public class FirebaseRemoteConfig {

    private static final String TAG = "FirebaseRemoteConfig";
    private static final FirebaseRemoteConfig sInstance = new FirebaseRemoteConfig();

    /**
     * @return the single instance; needs no set-up
     */
    public static FirebaseRemoteConfig getInstance() {
        return sInstance;
    }

    /**
     * @return a task that completes unsuccessfully on the main looper
     */
    public Task<Boolean> fetchAndActivate() {
        Log.d(TAG, "fetchAndActivate: no remote config available");
        return new Task<>(false);
    }

    /**
     * @param key config key
     * @return "", as for any key without a remote value
     */
    public String getString(String key) {
        return "";
    }
}
