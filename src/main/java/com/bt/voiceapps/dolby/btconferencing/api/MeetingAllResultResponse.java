/*
 * Carries the meeting list reply. @SerializedName binds the MeetingAllResult JSON member to this
 * lowercase field, and MeetingAllResultDeserializer parses it, always setting its meeting list.
 */
package com.bt.voiceapps.dolby.btconferencing.api;

import com.bt.voiceapps.dolby.btconferencing.api.domain.MeetingAllResult;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MeetingAllResultResponse {
    @Expose
    @SerializedName("MeetingAllResult")
    private MeetingAllResult meetingAllResult;

    public MeetingAllResult getMeetingAllResult() {
        return meetingAllResult;
    }

    public void setMeetingAllResult(MeetingAllResult meetingAllResult) {
        this.meetingAllResult = meetingAllResult;
    }

    @Override
    public String toString() {
        return String.format("{ MeetingAllResult:%s }", meetingAllResult);
    }

}
