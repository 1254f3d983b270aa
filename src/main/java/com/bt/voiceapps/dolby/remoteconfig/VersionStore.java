package com.bt.voiceapps.dolby.remoteconfig;

import android.content.Context;
import android.util.Log;

import com.bt.voiceapps.dolby.util.StorageUtils;
import com.google.common.base.Optional;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Used to persist the version configuration when we have collected it from remote config or used the
 * cached version or used the local version
 */
public class VersionStore {

    /**
     * Shared instance, created on the first getInstance call and reused by RemoteConfig.
     */
    private static VersionStore _instance;

    /**
     * Version config read from the cache; absent when none could be loaded
     */
    private Optional<VersionConfig> versionConfig;

    /**
     * Private constructor to set up this VersionStore instance. Initially has been created as an
     * absent so to have an empty cache. When cache isn't empty, it will have the values assigned
     */
    private VersionStore() {
        // Stays absent until load has run at least once.
        versionConfig = Optional.absent();
    }

    /**
     * Check if the instance has been set. If not then initialise it.
     *
     * @return the cached instance or a newly created one.
     */
    public static VersionStore getInstance() {
        if (_instance == null) {
            _instance = new VersionStore();
        }
        return _instance;
    }

    /**
     * @return this is the classname used for logging in the class
     */
    public String getLogTag() {
        return VersionStore.class.getSimpleName();
    }

    /**
     * Performs the retrieval of the version config from the cache file, if it exists, and then
     * fires the callback
     *
     * @param context Current android context
     */
    public void load(Context context, CallBack callBack) {
        Log.d(getLogTag(), "Loading versions");
        String cachedVersionFile = null;
        // When the file is missing, cachedVersionFile stays null. Gson then returns null, so the
        // config becomes absent instead of throwing.
        if (StorageUtils.exists(context, RemoteConfig.cachedVersionsFile)) {
            cachedVersionFile = StorageUtils.readFromFile(context, RemoteConfig.cachedVersionsFile);
        }
        try {
            VersionConfig jsonConfig = new Gson().fromJson(cachedVersionFile, VersionConfig.class);
            if (jsonConfig != null) {
                // An empty file also parses to null and ends up absent.
                versionConfig = Optional.of(jsonConfig);
            } else {
                versionConfig = Optional.absent();
            }
        } catch (JsonParseException exception) {
            // A parse failure clears any config loaded earlier rather than keeping it.
            versionConfig = Optional.absent();
        }
        // Fires after both a successful parse and a parse failure, so the caller always gets its
        // callback whether or not a config exists.
        callBack.onFinish();
    }

    /**
     * Return the version config that was last loaded from the cache
     *
     * @return the cached version config properties object
     */
    public Optional<VersionConfig> getVersionConfig() {
        return versionConfig;
    }
}
