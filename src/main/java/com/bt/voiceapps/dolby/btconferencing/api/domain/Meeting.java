/*
 * Holds one meeting's settings as a Parcelable model whose fields are marked @Expose for Gson.
 * writeToParcel and CREATOR.createFromParcel carry the same twenty-one fields in the same order,
 * each boolean as one byte, so the two must change together. Several getters derive values instead
 * of returning a field: isDialoutEnabled reads dialoutSupport, getAcsEnabled combines acsEnabled
 * with sipEnabled, isSipEnabled builds on that, getVideoBridgeType falls back to NONE, and
 * isPexipEnabled combines videoEnabled with the bridge type.
 */
package com.bt.voiceapps.dolby.btconferencing.api.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.bt.voiceapps.dolby.database.model.ModelBase;
import com.google.gson.annotations.Expose;

public class Meeting extends ModelBase implements Parcelable {

    /**
     * Value of sipEnabled that makes getAcsEnabled true even when acsEnabled is false; the match
     * is exact and case-sensitive.
     */
    private static String ACS_MEETING_TYPE = "microsoft";

    /* PUBLIC STATIC VARIABLES ================================================================= */

    /**
     * Intent extra used to pass a {@link Meeting} between components.
     */
    public static String EXTRA_MEETING = "com.bt.voiceapps.dolby.btconferencing.api.domain.EXTRA_MEETING";

    /* PUBLIC METHODS ========================================================================== */

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order is the parcel layout: createFromParcel reads back in exactly this sequence,
        // so adding, removing or reordering a line needs the same change there, or every later
        // field is read from the wrong bytes.
        out.writeString(conferenceId);
        // Boxed Boolean fields are unboxed by the ternary, so a null stored through a setter such
        // as setChairperson throws NullPointerException here; true is written as 0x01 and false as
        // 0x00.
        out.writeByte((byte) (chairperson ? 0x01 : 0x00));
        out.writeString(billingReference);
        out.writeString(globalAccessUrl);
        out.writeString(dialoutSupport);
        out.writeByte((byte) (internationalDialoutEnabled ? 0x01 : 0x00));
        out.writeByte((byte) (recordingEnabled ? 0x01 : 0x00));
        out.writeByte((byte) (webexEnabled ? 0x01 : 0x00));
        out.writeByte((byte) (dolbyEnabled ? 0x01 : 0x00));
        out.writeByte((byte) (customerReferenceEnabled ? 0x01 : 0x00));
        out.writeString(topic);
        out.writeString(participantPasscode);
        out.writeString(chairPasscode);
        out.writeString(videoBridgeType);
        out.writeByte((byte) (minPartThresholdExtendable ? 0x01 : 0x00));
        out.writeByte((byte) (guestMuteOverrideEnabled ? 0x01 : 0x00));
        out.writeString(videoChairPin);
        out.writeByte((byte) (videoEnabled ? 0x01 : 0x00));
        out.writeByte((byte) (waitingRoomEnabled ? 0x01 : 0x00));
        out.writeByte((byte) (acsEnabled ? 0x01 : 0x00));
        out.writeString(sipEnabled);
    }

    /**
     * Android looks up this static CREATOR field to rebuild a Meeting from a Parcel.
     */
    public static final Parcelable.Creator<Meeting> CREATOR = new Parcelable.Creator<Meeting>() {

        @Override
        public Meeting createFromParcel(Parcel in) {

            // Starts from new Meeting(), whose field initializers run first; every field is then
            // overwritten from the parcel, so those defaults do not survive.
            Meeting meeting = new Meeting();
            meeting.conferenceId = in.readString();
            // Any non-zero byte reads as true, matching the 0x01 or 0x00 written by writeToParcel.
            meeting.chairperson = in.readByte() != 0x00;
            meeting.billingReference = in.readString();
            meeting.globalAccessUrl = in.readString();
            meeting.dialoutSupport = in.readString();
            meeting.internationalDialoutEnabled = in.readByte() != 0x00;
            meeting.recordingEnabled = in.readByte() != 0x00;
            meeting.webexEnabled = in.readByte() != 0x00;
            meeting.dolbyEnabled = in.readByte() != 0x00;
            meeting.customerReferenceEnabled = in.readByte() != 0x00;
            meeting.topic = in.readString();
            meeting.participantPasscode = in.readString();
            meeting.chairPasscode = in.readString();
            meeting.videoBridgeType = in.readString();
            meeting.minPartThresholdExtendable = in.readByte() != 0x00;
            meeting.guestMuteOverrideEnabled = in.readByte() != 0x00;
            meeting.videoChairPin = in.readString();
            meeting.videoEnabled = in.readByte() != 0x00;
            meeting.waitingRoomEnabled = in.readByte() != 0x00;
            meeting.acsEnabled = in.readByte() != 0x00;
            meeting.sipEnabled = in.readString();
            return meeting;
        }

        @Override
        public Meeting[] newArray(int size) {
            // Gives a null-filled array of the requested length, as the Parcelable contract
            // expects when arrays of Meeting are unparcelled.
            return new Meeting[size];
        }

    };

    @Override
    public int describeContents() {
        // Zero says the parcelled form holds no file descriptors; only strings and bytes are
        // written.
        return 0;
    }

    /**
     * Used only through name(), compared against the string field videoBridgeType in
     * getVideoBridgeType and isPexipEnabled.
     */
    private enum VideoBridgeType {

        /** No video bridge */
        NONE,
        /** Acano media conference */
        ACANO,
        /** Pexip media conference */
        PEXIP
    }

    @Expose
    private String conferenceId = "";
    @Expose
    private Boolean chairperson = false;
    @Expose
    private String billingReference = "";
    @Expose
    private String globalAccessUrl = "";
    @Expose
    private String dialoutSupport = "";
    @Expose
    private Boolean internationalDialoutEnabled = false;
    @Expose
    private Boolean recordingEnabled = false;
    @Expose
    private Boolean webexEnabled = false;
    @Expose
    private Boolean dolbyEnabled = false;
    /**
     * Primitive, so it defaults to false and cannot be null, unlike the boxed Boolean fields
     * above.
     */
    @Expose
    private boolean customerReferenceEnabled;
    @Expose
    private String topic = "";
    @Expose
    private String participantPasscode = "";
    @Expose
    private String chairPasscode = "";
    @Expose
    private String videoBridgeType = "";
    @Expose
    private boolean minPartThresholdExtendable;
    @Expose
    private boolean guestMuteOverrideEnabled;
    @Expose
    private String videoChairPin = "";
    @Expose
    private boolean videoEnabled;
    @Expose
    private boolean waitingRoomEnabled;
    @Expose
    private Boolean acsEnabled = false;
    /**
     * Holds a string that getAcsEnabled compares with ACS_MEETING_TYPE.
     */
    @Expose
    private String sipEnabled = "";

    /**
     * @return ID of the conference
     */
    public String getConferenceid() {
        return conferenceId;
    }

    /**
     * @param conferenceid Conference ID
     */
    public void setConferenceid(String conferenceid) {
        this.conferenceId = conferenceid;
    }

    /**
     * @return billingReference
     */
    public String getBillingReference() {
        return billingReference;
    }

    /**
     * @param billingReference the billing reference
     */
    public void setBillingReference(String billingReference) {
        this.billingReference = billingReference;
    }

    /**
     * @return true if user is the conference chairman
     */
    public Boolean getChairperson() {
        return chairperson;
    }

    /**
     * @param chairperson boolean - true in user is the conference chairman.
     */
    public void setChairperson(Boolean chairperson) {
        this.chairperson = chairperson;
    }

    /**
     * @return The globalAccessUrl
     */
    public String getGlobalAccessUrl() {
        return globalAccessUrl;
    }

    /**
     * @param globalAccessUrl The Global Access URL for the conference
     */
    public void setGlobalAccessUrl(String globalAccessUrl) {
        this.globalAccessUrl = globalAccessUrl;
    }

    public String getDialoutSupport() {
        return dialoutSupport;
    }

    /**
     * @return <code>true</code> if the conference supports dial-out
     */
    public boolean isDialoutEnabled() {
        // Null or exactly "NONE" gives false; anything else gives true, including the default
        // empty string and "none" in lower case.
        return (dialoutSupport != null && !dialoutSupport.equals("NONE"));
    }

    /**
     * Storing null makes isDialoutEnabled return false, the same as "NONE".
     */
    public void setDialoutSupport(String dialoutSupport) {
        this.dialoutSupport = dialoutSupport;
    }

    public Boolean getInternationalDialoutEnabled() {
        return internationalDialoutEnabled;
    }

    public void setInternationalDialoutEnabled(Boolean internationalDialoutEnabled) {
        this.internationalDialoutEnabled = internationalDialoutEnabled;
    }

    public Boolean getRecordingEnabled() {
        return recordingEnabled;
    }

    public void setRecordingEnabled(Boolean recordingEnabled) {
        this.recordingEnabled = recordingEnabled;
    }

    public Boolean getWebexEnabled() {
        return webexEnabled;
    }

    public void setWebexEnabled(Boolean webexEnabled) {
        this.webexEnabled = webexEnabled;
    }

    public boolean getCustomerReferenceEnabled() {
        return customerReferenceEnabled;
    }

    public void setCustomerReferenceEnabled(boolean customerReferenceEnabled) {
        this.customerReferenceEnabled = customerReferenceEnabled;
    }

    public Boolean getDolbyEnabled() {
        // Returns false whatever dolbyEnabled holds; the field still travels in the parcel and
        // toString, and isSipEnabled reads it directly.
        return false;
    }

    public void setDolbyEnabled(Boolean dolbyEnabled) {
        this.dolbyEnabled = dolbyEnabled;
    }

    public Boolean getAcsEnabled() {
        // True when acsEnabled is true or sipEnabled equals ACS_MEETING_TYPE; for example
        // acsEnabled false with a matching sipEnabled gives true. A null acsEnabled throws
        // NullPointerException on unboxing, since it is evaluated first.
        return this.acsEnabled || ACS_MEETING_TYPE.equals(this.sipEnabled);
    }

    public boolean isSipEnabled() {
        // Reads the dolbyEnabled field, not getDolbyEnabled, so a true field alone makes this
        // true; otherwise the result is getAcsEnabled. A null dolbyEnabled throws on unboxing.
        return dolbyEnabled || getAcsEnabled();
    }

    public void setAcsEnabled(Boolean acsEnabled) {
        this.acsEnabled = acsEnabled;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getParticipantPasscode() {
        return participantPasscode;
    }

    public void setParticipantPasscode(String participantPasscode) {
        this.participantPasscode = participantPasscode;
    }

    public String getChairPasscode() {
        return chairPasscode;
    }

    public void setChairPasscode(String chairPasscode) {
        this.chairPasscode = chairPasscode;
    }

    public String getVideoBridgeType() {
        // Null maps to "NONE" through the enum name; an empty string, the field's default, is
        // returned unchanged.
        return videoBridgeType == null ? VideoBridgeType.NONE.name() : videoBridgeType;
    }

    /**
     * A null stored here is reported as "NONE" by getVideoBridgeType but makes isPexipEnabled
     * false.
     */
    public void setVideoBridgeType(String videoBridgeType) {
        this.videoBridgeType = videoBridgeType;
    }

    public boolean isPexipEnabled() {
        // Needs videoEnabled true and videoBridgeType exactly "PEXIP"; for example videoEnabled
        // true with "ACANO" gives false. It reads the field, so the NONE fallback of
        // getVideoBridgeType plays no part.
        return videoEnabled && VideoBridgeType.PEXIP.name().equals(videoBridgeType);
    }

    public boolean getMinPartThresholdExtendable() {
        return minPartThresholdExtendable;
    }

    public void setMinPartThresholdExtendable(boolean minPartThresholdExtendable) {
        this.minPartThresholdExtendable = minPartThresholdExtendable;
    }

    public boolean isGuestMuteOverrideEnabled() {
        return guestMuteOverrideEnabled;
    }

    public void setGuestMuteOverrideEnabled(boolean guestMuteOverrideEnabled) {
        this.guestMuteOverrideEnabled = guestMuteOverrideEnabled;
    }

    public String getVideoChairPin() {
        return videoChairPin;
    }

    public void setVideoChairPin(String videoChairPin) {
        this.videoChairPin = videoChairPin;
    }


    public boolean getVideoEnabled() {
        return videoEnabled;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public boolean isWaitingRoomEnabled() {
        return waitingRoomEnabled;
    }

    public void setWaitingRoomEnabled(boolean waitingRoomEnabled) {
        this.waitingRoomEnabled = waitingRoomEnabled;
    }

    @Override
    public String toString() {
        // Prints fifteen fields, leaving out chairPasscode, videoChairPin, sipEnabled and three
        // flags; acsEnabled and dolbyEnabled are the raw fields, not the getter results, and %b
        // prints a null Boolean as false.
        return String.format("{ conferenceId:%s, chairperson:%b, participantPasscode:%s, " +
                        "billingReference:%s, globalAccessUrl:%s, dialoutSupport:%s, " +
                        "internationalDialoutEnabled:%b, recordingEnabled:%b, webexEnabled:%b, " +
                        "dolbyEnabled:%b, acsEnabled:%b, topic:%s, videoBridgeType:%s, videoEnabled:%b, " +
                        "waitingRoomEnabled:%b }",
                conferenceId, chairperson, participantPasscode,
                billingReference, globalAccessUrl, dialoutSupport,
                internationalDialoutEnabled, recordingEnabled, webexEnabled,
                dolbyEnabled, acsEnabled, topic,
                videoBridgeType, videoEnabled, waitingRoomEnabled);
    }
}
