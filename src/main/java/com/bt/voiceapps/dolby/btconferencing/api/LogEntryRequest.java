/*
 * Request body that wraps one LogEntry under a LogEntry member; toString calls the entry's own
 * toString, so it needs a non-null entry.
 */
package com.bt.voiceapps.dolby.btconferencing.api;

import com.bt.voiceapps.dolby.btconferencing.api.domain.LogEntry;
import com.google.gson.annotations.Expose;

public class LogEntryRequest {

    @Expose
    private LogEntry LogEntry;

    public LogEntryRequest(LogEntry logEntry) {
        LogEntry = logEntry;
    }

    @Override
    public String toString() {
        return String.format("{ LogEntry: %s }", LogEntry.toString());
    }
}
