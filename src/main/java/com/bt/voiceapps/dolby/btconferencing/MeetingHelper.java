/*
 * Holds the string keys under which meeting details are passed between screens as intent extras:
 * conference ID, name, PINs, time, chairperson, title, state, participants and mute state.
 */
package com.bt.voiceapps.dolby.btconferencing;

public class MeetingHelper {
    // intent extras for meeting selection
    public static String EXTRA_CONFERENCE_ID = "EXTRA_CONFERENCE_ID";
    public static String EXTRA_NAME = "EXTRA_NAME";
    public static String EXTRA_CONFERENCE_PIN = "EXTRA_CONFERENCE_PIN";
    public static String EXTRA_PARTICIPANT_PIN = "EXTRA_PARTICIPANT_PIN";
    public static String EXTRA_CONFERENCE_TIME = "EXTRA_CONFERENCE_TIME";
    public static String EXTRA_CHAIRPERSON = "EXTRA_CHAIRPERSON";
    public static String EXTRA_CONFERENCE_TITLE = "EXTRA_CONFERENCE_TITLE";
    public static String EXTRA_CONFERENCE_STATE = "EXTRA_CONFERENCE_STATE";
    public static String EXTRA_CONFERENCE_PARTICIPANTS = "EXTRA_CONFERENCE_PARTICIPANTS";
    /**
     * Only this key is declared final, so the compiler rejects any reassignment of it; the other
     * keys are non-final statics.
     */
    public static final String EXTRA_MUTEME_STATE = "EXTRA_MUTEME_STATE";
}
