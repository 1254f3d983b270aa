package com.bt.voiceapps.dolby.btconferencing.api.domain;

import com.bt.voiceapps.dolby.database.model.ModelBase;

/**
 * One favourites row: a name and a meeting passcode.
 */
public class Favorite extends ModelBase {

    private String name;
    private String passcode;

    /**
     * Both may be null when the object only carries an id, e.g. for a delete.
     */
    public Favorite(String name, String passcode) {
        this.name = name;
        this.passcode = passcode;
    }

    public String getName() {
        return name;
    }

    public String getPasscode() {
        return passcode;
    }
}
