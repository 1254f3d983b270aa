/*
 * Gson envelope for a reply that carries one MeetingResult object under the key MeetingResult,
 * exposed for serialization through @Expose.
 */
package com.bt.voiceapps.dolby.btconferencing.api;

import com.bt.voiceapps.dolby.btconferencing.api.domain.MeetingResult;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MeetingResultResponse {

    /**
     * SerializedName maps the capitalized JSON key onto the lower-case field.
     */
    @Expose
    @SerializedName("MeetingResult")
    private MeetingResult meetingResult;

    /**
     * Null when the reply has no MeetingResult key.
     */
    public MeetingResult getMeetingResult() {
        return meetingResult;
    }

    @Override
    public String toString() {
        return String.format("{ MeetingResult:%s }", meetingResult);
    }
}
