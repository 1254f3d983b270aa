/*
 * Gson-mapped tunnel URI together with its position in the try order.
 */
package com.bt.voiceapps.dolby.btconferencing.api.domain;

import com.google.gson.annotations.Expose;

/**
 * One tunnel URI; Tunnel tries them in sequence order.
 */
public class Uris {

    @Expose
    private int sequence;

    @Expose
    private String uri;

    /**
     * An absent sequence deserializes as 0, which puts it first in ascending order.
     */
    public int getSequence() {
        return sequence;
    }

    public String getUri() {
        return uri;
    }

    @Override
    public String toString() {
        return String.format("{ sequence:%d, uri:%s }", sequence, uri);
    }
}
