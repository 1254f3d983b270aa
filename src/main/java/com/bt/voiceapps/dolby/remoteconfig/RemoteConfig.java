package com.bt.voiceapps.dolby.remoteconfig;

import android.content.Context;
import android.util.Log;

import com.bt.voiceapps.dolby.util.StorageUtils;
import com.google.common.base.Optional;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Class used to handle all the functionality for retrieving the remote config along with all backup,
 * caching and failover scenarios.
 */
public class RemoteConfig {

    public static final String localVersionsFile = "localVersions.json";
    public static final String cachedVersionsFile = "cachedVersions.json";

    /**
     * Shared instance, created on the first getInstance call. versionStore is assigned there, not
     * in the constructor.
     */
    private static RemoteConfig _instance;
    private VersionStore versionStore;
    private String VERSION_JSON_KEY = "versions";

    private FirebaseRemoteConfig firebaseRemoteConfig;

    /**
     * Constructor to create the instance variable used when handling calls to the class
     */
    private RemoteConfig() {
        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
    }

    /**
     * Instantiate the VersionStore and RemoteConfig if neither has been already.
     *
     * @return the instance
     */
    public static RemoteConfig getInstance() {
        if (_instance == null) {
            _instance = new RemoteConfig();
            // versionStore is set only here, so the instance must come from getInstance before
            // loadDependencies or getVersionConfig is used.
            _instance.versionStore = VersionStore.getInstance();
        }
        return _instance;
    }

    public void loadDependencies(Context context, CallBack callBack) {
        // The cache file is read twice in this chain. saveRemoteConfig calls versionStore.load
        // with this lambda, and the lambda then runs a second load that fires callBack once.
        getInstance().fetchRemoteConfig(context, () -> versionStore.load(context, callBack));
    }

    /**
     * Used to fetch the remote config object and on success or failure load the cache storing the
     * remote config information to an object.
     *
     * @param context Current android context
     */
    public void fetchRemoteConfig(Context context, CallBack callBack) {
        // Fetch and activate the remote values in a single call
        firebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(task -> {
            // Both outcomes go through saveRemoteConfig, so the local and cached fallback and the
            // final load with its callback run even when the fetch fails.
            if (task.isSuccessful()) {
                Log.d(getLogTag(), "Remote config successfully fetched");
                saveRemoteConfig(context, firebaseRemoteConfig, callBack);
            } else {
                Log.d(getLogTag(), "Unable to load remote config. Should default to using local");
                // Passing null makes handleVersionConfig skip remote parsing, so the remote
                // revision stays at -1 and can never win.
                saveRemoteConfig(context, null, callBack);
            }
        });
    }

    /**
     * Retrieve the VersionConfig that has been set as the cached config.
     *
     * @return the configuration object that stores the various application settings for versioning
     */
    public Optional<VersionConfig> getVersionConfig() {
        return versionStore.getVersionConfig();
    }

    /**
     * The primary configuration handler saving the remote configuration to the cache after
     * validating it
     *
     * @param context Current android context
     * @param config  The FirebaseRemoteConfig object (from Firebase) that is used to get the
     *                configuration object that we use
     */
    private void saveRemoteConfig(Context context, FirebaseRemoteConfig config, CallBack callBack) {
        Log.d(getLogTag(), "Attempting to save remote config");
        // The app version code is compared only with the remote config's supportedFrom.
        handleVersionConfig(context,
                209801, // app version code
                config != null ? config.getString(VERSION_JSON_KEY) : null);
        // Once all updates have occurred, load back out the cached config
        versionStore.load(context, callBack);
    }

    /**
     * Handle the version config, with failover to the cached or packaged config if fetch from
     * remote config fails. Also performs any validation on the version config.
     * As the process continues stepping through the various configurations in the fallback we're
     * constantly serialising to the VersionConfig object and then checking its revision to
     * determine whether this should be stored to the cache. The cache logic overwrites if the
     * current version is newer
     *
     * @param context       Current android context
     * @param appVersion    The version code of the application
     * @param remoteVersion The current remote version config provided by firebase. Could be null
     *                      in failure scenarios
     */
    private void handleVersionConfig(Context context, int appVersion, String remoteVersion) {

        // Load our local version config as the base level fallback.
        String localVersion = StorageUtils.readFromAssets(context, localVersionsFile);
        // Load in the cached config version of the file that exists in physical storage on the phone
        // if it exists there
        String cachedVersion = StorageUtils.readFromFile(context, cachedVersionsFile);
        // The three revisions are ranked below. Any config that is missing or fails to parse keeps
        // revision -1, so it loses to any real revision.
        Log.d(getLogTag(), "Validating version config against local, cached and remote");


        VersionConfig localConfig = new VersionConfig();
        try {
            localConfig = new Gson().fromJson(localVersion, VersionConfig.class);
        } catch (JsonParseException t) {
            // Error occurred while parsing local version config
            Log.d(getLogTag(), "Error occurred while parsing local version config: " + t);
        }

        // Initialise a new versionconfig object for the cached config and try to serialise to object.
        // If this fails, for whatever reason then the object remains for a version -1 and not needed
        // for cache
        VersionConfig cachedConfig = new VersionConfig();
        // The null check matters because Gson returns null for null input, which would replace the
        // -1 default and break the getRevision calls below.
        if (cachedVersion != null) {
            try {
                cachedConfig = new Gson().fromJson(cachedVersion, VersionConfig.class);
            } catch (JsonParseException t) {
                // Error occurred while parsing cached version config, so assume non-existent
                Log.d(getLogTag(), "Error occurred while parsing cached version config: " + t);
            }
        }

        // Initialise a new versionconfig object for the remote config version and try to serialise
        // to object. If it this fails, for whatever reason then the object remains for a version -1
        // where it wouldn't be needed for cache
        VersionConfig remoteConfig = new VersionConfig();
        // Firebase getString yields an empty string when the key has no value, and Gson also
        // returns null for that, so empty input is skipped too.
        if (remoteVersion != null && !remoteVersion.isEmpty()) {
            try {
                remoteConfig = new Gson().fromJson(remoteVersion, VersionConfig.class);
            } catch (JsonParseException t) {
                // Error occurred while parsing remote version config, so assume non-existent
                Log.d(getLogTag(), "Error occurred while parsing remote version config: " + t);
            }
        }

        // Print out debug info on the 3 versions of the config identified above. These are for 3
        // different tiers of the fallback system
        Log.d(getLogTag(),
                String.format("LocalVersion: %d CachedVersion: %d RemoteVersion: %d",
                        localConfig.getRevision(),
                        cachedConfig.getRevision(),
                        remoteConfig.getRevision()));

        // If local version > cached and remote - save to cache
        if (localConfig.getRevision() > cachedConfig.getRevision()
                && localConfig.getRevision() > remoteConfig.getRevision()) {
            // The comparison is strict, so a local revision equal to the cached one never rewrites
            // the cache. The raw asset text is stored, not a re-serialised object.
            Log.d(getLogTag(), "Version config shipped with app is newer, so save it to the cache");
            // Save version config to the cache
            StorageUtils.saveToFile(context, cachedVersionsFile, localVersion);
        }
        // Else If cached >= local and remote - no change
        else if (cachedConfig.getRevision() >= localConfig.getRevision()
                && cachedConfig.getRevision() >= remoteConfig.getRevision()) {
            // The cache wins ties. For example, local 2, cached 5 and remote 5 leave the cache
            // untouched.
            Log.d(getLogTag(), "Cached version config version is already latest. No change needed");
        }
        // Else if remote > local and cached - perform checks and save if supported
        else if (remoteConfig.getRevision() > localConfig.getRevision()
                && remoteConfig.getRevision() > cachedConfig.getRevision()) {
            // Reached only when remote is strictly newest, e.g. local 3, cached 4 and remote 5.
            Log.d(getLogTag(), "Remote version config is newer, perform checks and save if supported");
            // Check if app is compatible with current version
            if (remoteConfig.getSupportedFrom() > appVersion) {
                // An incompatible remote config is not stored, and the cache keeps its current
                // content even if that is older.
                Log.d(getLogTag(), "Remote version config marked as not compatible with this app version");
            } else {
                // Remote version is compatible, so save to the cache file
                Log.d(getLogTag(), "Remote version config compatible, saving to cache");
                // The raw remote string is written, so the next load parses exactly what Firebase
                // returned.
                StorageUtils.saveToFile(context, cachedVersionsFile, remoteVersion);
            }
        }
    }

    public String getLogTag() {
        return "RemoteConfig";
    }
}
