/*
 * Wraps the reply to a conference control request. Gson fills the ControlResult field from the
 * JSON member of the same name, because the field is marked @Expose.
 */
package com.bt.voiceapps.dolby.btconferencing.api;

import com.bt.voiceapps.dolby.btconferencing.api.domain.ControlResult;
import com.google.gson.annotations.Expose;

public class ConferenceControlResponse {

    @Expose
    private ControlResult ControlResult;


    public ControlResult getControlResult() {
        return ControlResult;
    }

    public void setControlResult(ControlResult controlResult) {
        ControlResult = controlResult;
    }

    @Override
    public String toString() {
        return String.format("{ ControlResult:[%s] }", ControlResult);
    }
}
