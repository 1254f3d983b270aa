/*
 * Write-only log record, filled through its setters and serialized by Gson. It has no getters, so
 * toString is the only place the fields are read back.
 */
package com.bt.voiceapps.dolby.btconferencing.api.domain;

import com.google.gson.annotations.Expose;

/**
 * Body of POST /log, wrapped by LogEntryRequest.
 */
public class LogEntry {

    @Expose
    private String level;

    @Expose
    private String client;

    @Expose
    private String message;

    public void setLevel(String level) {
        this.level = level;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return String.format("{ level:%s, client:%s, message:%s }", level, client, message);
    }
}
