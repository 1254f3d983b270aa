package com.bt.voiceapps.dolby.database.model;

/**
 * Base of the classes stored as database rows. Holds the row id (_id).
 */
public class ModelBase {

    /**
     * Row id in the local database. It has no @Expose, so the REST Gson neither reads nor writes
     * it.
     */
    private long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
