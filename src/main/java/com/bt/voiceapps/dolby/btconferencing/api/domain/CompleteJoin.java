/*
 * Carries one roster token, which Gson writes under the JSON key "rosterToken".
 */
package com.bt.voiceapps.dolby.btconferencing.api.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CompleteJoin {

    @Expose
    @SerializedName("rosterToken")
    public String mRosterToken;
}
