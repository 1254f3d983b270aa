package com.bt.voiceapps.dolby.logger;

/**
 * Interface for log destinations
 * e.g.: Splunk logger
 */
public interface RemoteLogger {
    /**
     * Returns nothing, so no delivery outcome reaches the caller.
     */
    void log(String msg);
}
