/*
 * Holds the conference state reply. Its @Expose field takes the ConferenceResult JSON member,
 * which the client's ConferenceResultDeserializer turns into a ConferenceResult.
 */
package com.bt.voiceapps.dolby.btconferencing.api;

import com.bt.voiceapps.dolby.btconferencing.api.domain.ConferenceResult;
import com.google.gson.annotations.Expose;

public class ConferenceStateResponse {

    @Expose
    private ConferenceResult ConferenceResult;

    public ConferenceStateResponse() {

    }

    public ConferenceResult getConferenceResult() {
        return ConferenceResult;
    }

    public void setConferenceResult(ConferenceResult conferenceResult) {
        ConferenceResult = conferenceResult;
    }
}
