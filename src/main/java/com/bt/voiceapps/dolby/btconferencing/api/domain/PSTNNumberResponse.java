package com.bt.voiceapps.dolby.btconferencing.api.domain;

/**
 * Holds the PSTN join result as a raw JSON string. Callers parse it themselves.
 */
public class PSTNNumberResponse {

    /**
     * JSON of the PSTN join result
     */
    private String PSTNJoinResultJSON;

    /**
     * @return
     * The PSTNJoinResultJSON
     */
    public String getPSTNJoinResultJSON() {
        return PSTNJoinResultJSON;
    }

    /**
     * @param PSTNJoinResultJSON
     * The PSTNJoinResultJSON
     */
    public void setPSTNJoinResultJSON(String PSTNJoinResultJSON) {
        this.PSTNJoinResultJSON = PSTNJoinResultJSON;
    }
}
