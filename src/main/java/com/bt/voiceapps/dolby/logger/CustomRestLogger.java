package com.bt.voiceapps.dolby.logger;

import com.bt.voiceapps.dolby.util.LogUtil;

import org.slf4j.Logger;

import retrofit.RestAdapter;

/**
 * Provides a simple Logger to be called from the Rest Adapter.
 * Some sensitive details are obfuscated from the logs.
 */
public class CustomRestLogger implements RestAdapter.Log {

    // List the parameters that are liable to contain sensitive data.
    // These parameter values will be replaced by `***` in the logs.
    private static String[] paramsToHide = {"email", "passcode"};
    private RestAdapter.LogLevel mLogLevel = RestAdapter.LogLevel.BASIC;

    private Logger mLog = LogUtil.getLogger();

    public CustomRestLogger(RestAdapter.LogLevel logLevel) {
        mLogLevel = logLevel;
    }

    @Override
    public void log(String message) {
        // Output of every level is masked: HEADERS and FULL repeat the request line that BASIC
        // logs, with the same parameters.
        mLog.info(obfuscate(message));
    }

    /**
     * Remove sensitive data before logging, e.g. passcode.
     * We replace the value of a given sensitive parameter value
     * with `parameter=***`
     *
     * @param message the message to log, which is liable to contain
     *                sensitive details
     * @return the obfuscated message
     */
    private String obfuscate(String message) {

        String result = message;

        // Each name is masked in turn. The replacement adds no '&', so a later pass sees the same
        // parameter boundaries.
        for (String parameter : paramsToHide) {
            result = replaceQueryParameter(result, parameter);
        }

        return result;
    }

    /**
     * Replace the given parameter value with asterisks in the string given.
     *
     * @param content     the string that the given parameter resides in
     * @param queryString the string that will have its value replaced with `***`
     * @return <code>content</code> with the query string parameter replaced.
     * If query string parameter is not present then <code>content</code> is returned
     */
    private String replaceQueryParameter(String content, String queryString) {
        return content.replaceAll(String.format("%s=([^&]*)", queryString), String.format("%s=***", queryString));
    }


}
