/*
 * Holds the SIP join reply. The SIPJoinResult JSON member fills the @Expose field of that name,
 * while the accessors reach it under the shorter name SIPResult.
 */
package com.bt.voiceapps.dolby.btconferencing.api;

import com.bt.voiceapps.dolby.btconferencing.api.domain.SIPJoinResult;
import com.google.gson.annotations.Expose;

public class SIPJoinResponse {
    @Expose
    private SIPJoinResult SIPJoinResult;

    public SIPJoinResponse() {
    }

    public SIPJoinResult getSIPResult() {
        return SIPJoinResult;
    }

    public void setSIPResult(SIPJoinResult sipResult) {
        SIPJoinResult = sipResult;
    }

    @Override
    public String toString() {
        return String.format("{ SIPJoinResult: %s }", SIPJoinResult);
    }
}
