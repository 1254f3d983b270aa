package com.bt.voiceapps.dolby.btconferencing.api.domain;

/**
 * SIP authentication block. Nothing reads its content, so it has no fields.
 */
public class Authentication {

    @Override
    public String toString() {
        return "{ }";
    }
}
