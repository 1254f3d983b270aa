/*
 * Plain data holder that Gson fills from the versions JSON. RemoteConfig parses the packaged,
 * cached and remote copies into it and reads getRevision and getSupportedFrom to pick which copy
 * goes to the cache. VersionStore then hands out the loaded copy.
 */
package com.bt.voiceapps.dolby.remoteconfig;

/**
 * POJO representation of the remote config key/value
 */
public class VersionConfig {

    /**
     * Gson keeps the initializer value for any key missing from the JSON, and RemoteConfig also
     * leaves an unparsed copy as a fresh object, so -1 loses every revision comparison against a
     * parsed copy with revision 0 or more.
     */
    private Integer revision = -1;
    private Boolean appSupported = true;
    /**
     * RemoteConfig compares this to the app version code and caches a newer remote copy only when
     * it is less than or equal to that code, so -1 accepts any app version.
     */
    private Integer supportedFrom = -1;
    private String appStoreUrl = "";
    private Integer minOsSupported = -1;
    private Integer latestAppVersion = -1;
    private Integer minAppVersionSupported = -1;
    private Integer updateReminderDays = -1;
    private VersionMessage osNotSupported;
    private VersionMessage updateNow;
    private VersionMessage updateAvailable;
    private VersionMessage appDeprecated;

    public Integer getRevision() {
        return revision;
    }

    public Boolean getAppSupported() {
        return appSupported;
    }

    public Integer getSupportedFrom() {
        return supportedFrom;
    }

    public String getAppStoreUrl() {
        return appStoreUrl;
    }

    public Integer getMinOsSupported() {
        return minOsSupported;
    }

    public Integer getLatestAppVersion() {
        return latestAppVersion;
    }

    public Integer getMinAppVersionSupported() {
        return minAppVersionSupported;
    }

    public Integer getUpdateReminderDays() {
        return updateReminderDays;
    }

    public VersionMessage getOsNotSupported() {
        return osNotSupported;
    }

    public VersionMessage getUpdateNow() {
        return updateNow;
    }

    public VersionMessage getUpdateAvailable() {
        return updateAvailable;
    }

    public VersionMessage getAppDeprecated() {
        return appDeprecated;
    }
}
