/*
 * String constants shared with the polling service: the conference state values that are broadcast
 * when the state changes, and the names under which conference properties are written to the data
 * manager.
 */
package com.bt.voiceapps.dolby.service;

/**
 * Constants for conference states and conference properties.
 */
public class ConferenceHelper {

    // CONFERENCE STATES
    public static final String CONFERENCE_STATE_INACTIVE = "INACTIVE";
    public static final String CONFERENCE_STATE_ACTIVE = "ACTIVE";
    public static final String CONFERENCE_STATE_CONNECTED = "CONNECTED";
    /**
     * A DISCONNECTED or FAILED state ends the polling loop and invalidates the session.
     */
    public static final String CONFERENCE_STATE_ON_HOLD = "ON_HOLD";
    public static final String CONFERENCE_STATE_PENDING = "PENDING";
    /**
     * LOCKED is not taken from the server's user state. The polling service sets it once per run,
     * when it first sees the conference locked and the last state was not CONNECTED.
     */
    public static final String CONFERENCE_STATE_LOCKED = "LOCKED";
    public static final String CONFERENCE_STATE_DISCONNECTED = "DISCONNECTED";
    public static final String CONFERENCE_STATE_FAILED = "FAILED";

    // PROPERTIES
    public static final String PROPERTY_RECORDING_STATE = "PROPERTY_RECORDING_STATE";
    public static final String PROPERTY_MUTE_ALL_STATE = "PROPERTY_MUTE_ALL_STATE";
    public static final String PROPERTY_LOCK_STATE = "PROPERTY_LOCK_STATE";
    public static final String PROPERTY_BILLING_REF = "PROPERTY_BILLING_REF";
    public static final String PROPERTY_LONG_DURATION_WARNING = "PROPERTY_LONG_DURATION_WARNING";
    public static final String PROPERTY_MIN_PART_WARNING = "PROPERTY_MIN_PART_WARNING";
    public static final String PROPERTY_EXIT_MODE = "PROPERTY_EXIT_MODE";
    public static final String PROPERTY_ME_USERID = "PROPERTY_ME_USERID";
    public static final String PROPERTY_ME_MUTED = "PROPERTY_ME_MUTED";

}
