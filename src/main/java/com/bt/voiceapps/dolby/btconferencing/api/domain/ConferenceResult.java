package com.bt.voiceapps.dolby.btconferencing.api.domain;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class ConferenceResult {
    @Expose
    private String txnid;
    @Expose
    private String complete;
    /**
     * Me and Conference keep their capitals because, with no SerializedName, the field names are
     * the JSON keys.
     */
    @Expose
    private User Me;
    @Expose
    private Conference Conference;
    /**
     * Unlike its neighbours, speaker has no Expose. A Gson instance that requires Expose never
     * fills it, and it stays empty unless setSpeaker is called.
     */
    private List<String> speaker = new ArrayList<String>();

    /**
     * @return The txnid
     */
    public String getTxnid() {
        return txnid;
    }

    /**
     * @param txnId The txnid
     */
    public void setTxnid(String txnId) {
        this.txnid = txnId;
    }

    /**
     * @return The complete
     */
    public String getComplete() {
        return complete;
    }

    /**
     * @param complete The complete
     */
    public void setComplete(String complete) {
        this.complete = complete;
    }

    /**
     * @return The Me
     */
    public User getMe() {
        return Me;
    }

    /**
     * @param me The Me
     */
    public void setMe(User me) {
        this.Me = me;
    }

    /**
     * @return The Conference
     */
    public Conference getConference() {
        return Conference;
    }

    /**
     * @param conference The Conference
     */
    public void setConference(Conference conference) {
        this.Conference = conference;
    }

    public List<String> getSpeaker() {
        return speaker;
    }

    public void setSpeaker(List<String> speakerList) {
        this.speaker = speakerList;
    }
}
