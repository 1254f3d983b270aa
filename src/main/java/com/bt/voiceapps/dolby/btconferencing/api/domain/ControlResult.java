package com.bt.voiceapps.dolby.btconferencing.api.domain;

import com.google.gson.annotations.Expose;

/**
 * Reply to a conference control request. After a dial-out, userId is the new line.
 */
public class ControlResult {

    @Expose
    private String txnid;

    @Expose
    private String userId;

    public String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return String.format("{ txnid:%s, userId:%s }", txnid, userId);
    }
}
