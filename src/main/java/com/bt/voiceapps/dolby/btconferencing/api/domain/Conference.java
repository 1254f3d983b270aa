package com.bt.voiceapps.dolby.btconferencing.api.domain;

import java.util.ArrayList;
import java.util.List;

public class Conference {

    /**
     * autoBreakdown below is kept as a raw String, not as this enum, so no value is checked
     * against these names.
     */
    public enum AutoBreakdownState {
        WARNING,
        EXPIRED,
        RESET
    }

    /**
     * None of these fields carries SerializedName, so each JSON key must match its field name
     * exactly. That is why User keeps its capital.
     */
    private String conferenceId;
    /**
     * The start time is kept as an unparsed string.
     */
    private String started;
    private String sessionId;
    private String entryAnnouncement;
    private String entryMode;
    private String exitAnnouncement;
    private String exitMode;
    private String presentationMode;
    private String recordingState;
    private Boolean muteOnEntry;
    /**
     * active is a primitive and reads false when absent. muteOnEntry and locked are Boolean, so
     * they can be null.
     */
    private boolean active;
    private Boolean locked;
    /**
     * Starts as an empty list, but setUser stores whatever it is given, null included.
     */
    private List<User> User = new ArrayList<User>();
    private String dialoutSupport;
    private String customerReference;
    private String billingReference;
    private String minPartThreshold;
    private String autoBreakdown;

    /**
     * @return The  Conference ID
     */
    public String getConferenceId() {
        return conferenceId;
    }

    /**
     * @param conferenceId The  Conference ID
     */
    public void setConferenceId(String conferenceId) {
        this.conferenceId = conferenceId;
    }

    /**
     * @return The session ID
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * @param sessionId The session ID
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * @return The billingReference
     */
    public String getBillingReference() {
        return billingReference;
    }

    /**
     * @param billingReference The billing reference
     */
    public void setBillingReference(String billingReference) {
        this.billingReference = billingReference;
    }

    /**
     * @return The started
     */
    public String getStarted() {
        return started;
    }

    /**
     * @param started When the conference started
     */
    public void setStarted(String started) {
        this.started = started;
    }

    /**
     * @return The entryAnnouncement
     */
    public String getEntryAnnouncement() {
        return entryAnnouncement;
    }

    /**
     * @param entryAnnouncement The entry announcement
     */
    public void setEntryAnnouncement(String entryAnnouncement) {
        this.entryAnnouncement = entryAnnouncement;
    }

    /**
     * @return The entryMode
     */
    public String getEntryMode() {
        return entryMode;
    }

    /**
     * @param entryMode The  entry mode
     */
    public void setEntryMode(String entryMode) {
        this.entryMode = entryMode;
    }

    /**
     * @return The exitAnnouncement
     */
    public String getExitAnnouncement() {
        return exitAnnouncement;
    }

    /**
     * @param exitAnnouncement The exit announcement
     */
    public void setExitAnnouncement(String exitAnnouncement) {
        this.exitAnnouncement = exitAnnouncement;
    }

    /**
     * @return The exitMode
     */
    public String getExitMode() {
        return exitMode;
    }

    /**
     * @param exitMode the exit mode
     */
    public void setExitMode(String exitMode) {
        this.exitMode = exitMode;
    }

    /**
     * @return The presentationMode
     */
    public String getPresentationMode() {
        return presentationMode;
    }

    /**
     * @param presentationMode The current presentation mode
     */
    public void setPresentationMode(String presentationMode) {
        this.presentationMode = presentationMode;
    }

    /**
     * @return The recordingState
     */
    public String getRecordingState() {
        return recordingState;
    }

    /**
     * @param recordingState The current recording state
     */
    public void setRecordingState(String recordingState) {
        this.recordingState = recordingState;
    }

    /**
     * @return The muteOnEntry
     */
    public Boolean getMuteOnEntry() {
        return muteOnEntry;
    }

    /**
     * @param muteOnEntry Flag indicating if participants are muted on entry
     */
    public void setMuteOnEntry(Boolean muteOnEntry) {
        this.muteOnEntry = muteOnEntry;
    }

    /**
     * @return The  dial out support status
     */
    public String getDialoutSupport() {
        return dialoutSupport;
    }

    /**
     * @param dialoutSupport The  dial out support status
     */
    public void setDialoutSupport(String dialoutSupport) {
        this.dialoutSupport = dialoutSupport;
    }

    /**
     * @return The User
     */
    public List<User> getUser() {
        return User;
    }

    /**
     * @param User The User
     */
    public void setUser(List<User> User) {
        this.User = User;
    }

    /**
     * @return The active
     */
    public boolean isActive() {
        return active;
    }

    /**
     * @param active The active flag
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * @return <code>true</code> if the conference is locked
     */
    public Boolean isLocked() {
        return locked;
    }

    /**
     * @param locked <code>true</code> if the conference is locked
     */
    public void setLocked(Boolean locked) {
        this.locked = locked;
    }

    /**
     * @return The customer reference
     */
    public String getCustomerReference() {
        return customerReference;
    }

    /**
     * @param customerReference The customer reference
     */
    public void setCustomerReference(String customerReference) {
        this.customerReference = customerReference;
    }

    /**
     * The accessor names differ from the field. These read and write autoBreakdown, and the JSON
     * key is that field name, not longDuration.
     */
    public String getLongDuration() {
        return autoBreakdown;
    }

    public void setLongDuration(String longDuration) {
        this.autoBreakdown = longDuration;
    }

    /**
     * Kept as a string; no numeric parsing happens here.
     */
    public String getMinPartThreshold() {
        return minPartThreshold;
    }

    public void setMinPartThreshold(String minPartThreshold) {
        this.minPartThreshold = minPartThreshold;
    }

}
