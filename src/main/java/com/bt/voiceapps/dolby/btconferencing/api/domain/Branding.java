/*
 * Gson-mapped branding entry from the service. Only the value has a getter; the key is read only
 * by toString.
 */
package com.bt.voiceapps.dolby.btconferencing.api.domain;

import com.google.gson.annotations.Expose;

/**
 * One branding key and its value, e.g. appconfig_showkeypad = "true".
 */
public class Branding {

    @Expose
    private String brandingKey;

    @Expose
    private String brandedValue;

    /**
     * Null when the entry has no brandedValue.
     */
    public String getBrandedValue() {
        return brandedValue;
    }

    @Override
    public String toString() {
        return String.format("{ brandingKey:%s, brandedValue:%s }", brandingKey, brandedValue);
    }
}
