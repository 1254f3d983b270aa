/*
 * Sends each message to a remote log endpoint through the Retrofit service client, wrapping it in
 * a LogEntry with level INFO and a fixed client label. The call is asynchronous, so log returns at
 * once. The callback only writes the outcome to the local logger, so a failed remote write never
 * reaches the caller. getInstance must supply the API client, because the constructor is private.
 */
package com.bt.voiceapps.dolby.logger;

import com.bt.voiceapps.dolby.btconferencing.api.BTConferencingAPI;
import com.bt.voiceapps.dolby.btconferencing.api.ConferenceControlResponse;
import com.bt.voiceapps.dolby.btconferencing.api.LogEntryRequest;
import com.bt.voiceapps.dolby.btconferencing.api.domain.LogEntry;
import com.bt.voiceapps.dolby.util.LogUtil;

import org.slf4j.Logger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Logger that prints log records to Splunk via Rest endpoint
 */
public class SplunkLogger implements RemoteLogger {

    private BTConferencingAPI mBTConfAPI;

    private static SplunkLogger splunkLogger;

    /**
     * Returns a Splunk logger
     *
     * @param btConfAPI the Retrofit service client
     * @return Splunk Logger
     */
    public static SplunkLogger getInstance(BTConferencingAPI btConfAPI) {
        // Each call builds a new logger and replaces the stored one, so callers that hold an
        // earlier instance keep using their own API client.
        splunkLogger = new SplunkLogger(btConfAPI);
        return splunkLogger;
    }

    /**
     * Private constructor
     *
     * @param btConfAPI the Retrofit service client
     */
    private SplunkLogger(BTConferencingAPI btConfAPI) {
        this.mBTConfAPI = btConfAPI;
    }

    @Override
    public void log(String msg) {
        // Fetched into a final local so the anonymous callback can still use it after log has
        // returned.
        final Logger log = LogUtil.getLogger();

        LogEntry entry = new LogEntry();
        entry.setLevel("INFO");
        entry.setClient("[mobile][android][plugin]");
        entry.setMessage(msg);
        LogEntryRequest request = new LogEntryRequest(entry);
        // Both outcomes only write to the local logger, and the response body is never read.
        mBTConfAPI.log(request, new Callback<ConferenceControlResponse>() {
            @Override
            public void success(ConferenceControlResponse conferenceControlResponse, Response response) {
                log.info("Splunk msg logged successfully");
            }

            @Override
            public void failure(RetrofitError error) {
                // Gathers the error's message, network flag, URL and cause into one line, so a
                // failed remote write can be traced from the local log.
                String errorMsg = "Splunk msg failed. ";
                errorMsg += "Error: " + error.getMessage() + ". ";
                errorMsg += "Network error: " + error.isNetworkError() + ", ";
                errorMsg += "at URL: " + error.getUrl() + ", ";
                errorMsg += "with cause: " + error.getCause();
                log.error(errorMsg);
            }
        });
    }

}
