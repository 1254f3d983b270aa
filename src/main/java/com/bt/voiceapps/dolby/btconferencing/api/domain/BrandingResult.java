/*
 * Holds a transaction id under its own field name and a Branding object under the JSON key
 * "Branding", both marked @Expose for Gson.
 */
package com.bt.voiceapps.dolby.btconferencing.api.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BrandingResult {
    @Expose
    String txnid;

    @Expose
    @SerializedName("Branding")
    Branding branding;

    public String getTxnid() {
        return txnid;
    }

    public void setTxnid(String txnid) {
        this.txnid = txnid;
    }

    public Branding getBranding() {
        return branding;
    }

    public void setBranding(Branding branding) {
        this.branding = branding;
    }
}
