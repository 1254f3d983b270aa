/*
 * Android application object that owns the app-wide services: a conferencing REST client whose
 * base URL can be switched and reset, a remote log sink bound to that client, and lazily built
 * data-manager and analytics objects. onCreate builds the default URL from string resources and
 * creates the client before enabling remote logging, because the log sink is obtained from the
 * client's API. Every URL change rebuilds both the client and the sink. Crash reporting is set up
 * earlier, in attachBaseContext.
 */
package com.bt.voiceapps.dolby;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import com.bt.voiceapps.dolby.analytics.Analytics;
import com.bt.voiceapps.dolby.btconferencing.api.BTConferencingAPI;
import com.bt.voiceapps.dolby.btconferencing.api.BTConferencingClient;
import com.bt.voiceapps.dolby.database.DataManager;
import com.bt.voiceapps.dolby.database.DataManagerImpl;
import com.bt.voiceapps.dolby.logger.SplunkLogger;
import com.bt.voiceapps.dolby.util.CrashReporterHandlerFactory;
import com.bt.voiceapps.dolby.util.LogUtil;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.config.ConfigurationBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ReportsCrashes(mode = ReportingInteractionMode.SILENT)
public class DolbyApplication extends Application implements Analytics.Provider {
    private String defaultConfBaseUrl;
    private String currentConfBaseUrl;
    private BTConferencingClient btConferencingClient;
    private static Logger logger;
    private DataManager mDataManager;
    private SplunkLogger splunkLogger;
    private boolean splunkLoggingEnabled = true;

    protected volatile Analytics mAnalytics;

    @Override
    public void onCreate() {
        logger = LoggerFactory.getLogger("BTMeetMe");
        LogUtil.setContext(getApplicationContext());
        // defaultConfBaseUrl must be set first, because resetBTConferenceUrlToDefault copies it
        // into the current URL and builds the client from it.
        defaultConfBaseUrl = getString(R.string.apiHost) + getString(R.string.apiPath);
        resetBTConferenceUrlToDefault();
        // Runs only after the client exists, since enableSplunkLogging calls getBTConferencingAPI,
        // which dereferences btConferencingClient.
        enableSplunkLogging(true);
        getAnalytics();
        super.onCreate();
    }



    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Any failure during crash-reporter setup is swallowed, so startup continues without crash
        // reports.
        try {
            ACRA.init(this,
                      new ConfigurationBuilder(this)
                              .setReportingInteractionMode(ReportingInteractionMode.SILENT)
                              .setReportSenderFactoryClasses(CrashReporterHandlerFactory.class).build());
        }catch(Exception ex){
            //fail silently
        }
    }

    public DataManager getDataManager() {
        // Lazy creation here takes no lock, unlike getAnalytics.
        if (mDataManager == null) {
            mDataManager = new DataManagerImpl(this);
        }
        return mDataManager;
    }

    public BTConferencingAPI getBTConferencingAPI() {
        return btConferencingClient.api;
    }

    public void updateBTConferenceUrl(String url) {
        logger.info("DolbyApplication::updateBTConferenceUrl before " + url);
        currentConfBaseUrl = getBaseUrl(url) + getString(R.string.apiPath);
        logger.info("DolbyApplication::updateBTConferenceUrl after " + currentConfBaseUrl);
        btConferencingClient = new BTConferencingClient(this, currentConfBaseUrl, getString(R.string.rest_loglevel));
        // The log sink is re-obtained from the new client's API, so later log calls use the new
        // host.
        splunkLogger = SplunkLogger.getInstance(getBTConferencingAPI());
    }

    public void resetBTConferenceUrlToDefault() {
        currentConfBaseUrl = defaultConfBaseUrl;
        logger.info("DolbyApplication::resetBTConferenceUrlToDefault " + currentConfBaseUrl);
        btConferencingClient = new BTConferencingClient(this, currentConfBaseUrl, getString(R.string.rest_loglevel));
        splunkLogger = SplunkLogger.getInstance(getBTConferencingAPI());
    }

    public String getBTConferenceUrl() {
        return currentConfBaseUrl;
    }

    public String getBTCurrentConferenceBaseUrl() {
        return getBaseUrl(currentConfBaseUrl);
    }

    private String getBaseUrl(String url) {
        // Stays null if parsing or reading the URI throws.
        String baseUrl = null;
        try {
            Uri uri = Uri.parse(url);
            baseUrl = uri.getScheme() + "://" + uri.getHost();
        } catch (Exception e) { /* NOP. URL was null or invalid */ }
        return baseUrl;
    }


    public void setDefaultBaseUrl(String baseUrl){
        this.defaultConfBaseUrl = baseUrl;
        resetBTConferenceUrlToDefault();
    }

    public void enableSplunkLogging(boolean enable) {
        splunkLoggingEnabled=enable;
        // Disabling only clears the flag and keeps the existing logger; logSplunk checks the flag
        // before each call.
        if (splunkLoggingEnabled) {
            splunkLogger = SplunkLogger.getInstance(getBTConferencingAPI());
        }
    }

    public void logSplunk(String logString) {
        if (splunkLoggingEnabled) {
            splunkLogger.log(logString);
        }
    }

    public Logger getLogger(){
        return logger;
    }

    @Override
    public Analytics getAnalytics() {
        // Uses double-checked locking. The volatile field is read once into a local, and the lock
        // is taken only when that value is null. The field is then rechecked under the lock, so
        // concurrent first callers share one Analytics instance.
        Analytics analytics = mAnalytics;
        if (analytics == null) {
            synchronized (this) {
                analytics = mAnalytics;
                if (analytics == null) {
                    analytics = mAnalytics = new Analytics(this);
                }
            }
        }
        return analytics;

    }

}
