/*
 * Pairs a transaction id with the SIP details of a join, and prints the SIP through its own
 * toString, or as null when it is absent.
 */
package com.bt.voiceapps.dolby.btconferencing.api.domain;

import com.google.gson.annotations.Expose;

public class SIPJoinResult {

    @Expose
    private String txnid;
    @Expose
    private SIP SIP;

    public String getTxnid() {
        return txnid;
    }

    public void setTxnid(String txnid) {
        this.txnid = txnid;
    }

    public SIP getSIP() {
        return SIP;
    }

    public void setSIP(SIP SIP) {
        this.SIP = SIP;
    }

    @Override
    public String toString()
    {
        return String.format("{ txnid:%s, SIP:%s }", this.txnid, this.SIP);
    }

}
