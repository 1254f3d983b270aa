package com.bt.voiceapps.dolby.btconferencing.api.domain;

import com.google.gson.annotations.Expose;

public class Acs {

    /**
     * JWT-shaped token for CommunicationTokenCredential.
     */
    @Expose
    private String userToken;

    public String getUserToken() {
        return userToken;
    }

    @Override
    public String toString() {
        // The token is a credential, so only whether it is set is printed.
        return String.format("{ userToken:%s }", userToken != null ? "set" : null);
    }
}
