/*
 * Describes one country: its code, list position, name, dialling prefix and icon name, plus two
 * maps from a string key to lists of help-desk and dial-in numbers. Plain fields with getters and
 * setters; none is marked for Gson.
 */
package com.bt.voiceapps.dolby.btconferencing.api.domain;

import java.util.HashMap;
import java.util.List;

public class Country {

    /**
     * Country Code
     */
    String countryCode;

    /**
     * Country index
     */
    int index;

    /**
     * Name of Country
     */
    String name;
    /**
     * Dialling prefix of Country
     */
    String prefix;
    /**
     * Help desk numbers
     */
    HashMap<String,List<String>> helpDeskNumbers = new HashMap<String,List<String>>();

    /**
     * Dial-in numbers
     */
    HashMap<String,List<String>> dialInNumbers = new HashMap<>();

    /**
     * Name of the country icon
     */
    String iconName;

    /**
     * Returns the map itself, so a caller that adds to it changes this Country; it starts as an
     * empty map, not null.
     */
    public HashMap<String, List<String>> getHelpDeskNumbers() {
        return helpDeskNumbers;
    }

    /**
     * Replaces the map outright; passing null makes getHelpDeskNumbers return null from then on.
     */
    public void setHelpDeskNumbers(HashMap<String, List<String>> helpDeskNumbers) {
        this.helpDeskNumbers = helpDeskNumbers;
    }

    public HashMap<String, List<String>> getDialInNumbers() {
        return dialInNumbers;
    }

    /**
     * Replaces the map outright; passing null makes getDialInNumbers return null.
     */
    public void setDialInNumbers(HashMap<String, List<String>> dialInNumbers) {
        this.dialInNumbers = dialInNumbers;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * An int, so an index that was never set reads as 0.
     */
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }
}
