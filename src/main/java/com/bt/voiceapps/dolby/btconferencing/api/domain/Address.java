package com.bt.voiceapps.dolby.btconferencing.api.domain;

import com.google.gson.annotations.Expose;

/**
 * A SIP address and the phone number dialled for the VoIP call.
 */
public class Address {

    @Expose
    private String uri;

    @Expose
    private String phoneNumber;

    public String getUri() {
        return uri;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public String toString() {
        return String.format("{ uri:%s, phoneNumber:%s }", uri, phoneNumber);
    }
}
