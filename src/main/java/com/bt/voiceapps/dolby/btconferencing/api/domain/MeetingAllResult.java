package com.bt.voiceapps.dolby.btconferencing.api.domain;

import java.util.List;

/**
 * All meetings of an account. Built by MeetingAllResultDeserializer, which unwraps each
 * MeetingResult entry, so the field needs no @Expose.
 */
public class MeetingAllResult {

    private List<Meeting> meetings;

    public List<Meeting> getMeetings() {
        return meetings;
    }

    public void setMeetings(List<Meeting> meetings) {
        this.meetings = meetings;
    }

    @Override
    public String toString() {
        return String.format("{ meetings:%s }", meetings);
    }
}
