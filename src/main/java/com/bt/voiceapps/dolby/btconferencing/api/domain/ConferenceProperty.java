package com.bt.voiceapps.dolby.btconferencing.api.domain;

/**
 * A conference property name and its value, which may be null.
 */
public class ConferenceProperty {

    private String name;
    private String value;

    public ConferenceProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
