/*
 * Nests a CompleteJoin under the JSON key "CompleteJoinEntry" for Gson.
 */
package com.bt.voiceapps.dolby.btconferencing.api.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CompleteJoinWrapper {

    @Expose
    @SerializedName("CompleteJoinEntry")
    public CompleteJoin mCompleteJoin;

    /**
     * Builds the nested CompleteJoin at once, so mCompleteJoin is non-null after construction; the
     * token passed in may still be null.
     */
    public CompleteJoinWrapper(String rosterToken) {
        mCompleteJoin = new CompleteJoin();
        mCompleteJoin.mRosterToken = rosterToken;
    }

}
