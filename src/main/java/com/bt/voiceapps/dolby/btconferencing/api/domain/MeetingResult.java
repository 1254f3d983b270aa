/*
 * Holds a reply carrying a transaction id, a Meeting, and for single sign-on cases a redirect URL
 * with a reason code. requiresSSO turns the reason code into a flag; toString prints the id, the
 * meeting and the URL but not the reason code.
 */
package com.bt.voiceapps.dolby.btconferencing.api.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MeetingResult {

    /**
     * Exact reason code that makes requiresSSO true.
     */
    private static final String REQUIRES_SSO = "REQUIRES_SSO";

    /* PROPERTIES ============================================================================== */

    @Expose
    @SerializedName("txnid")
    String transactionId;

    /**
     * Mapped to the JSON key "Meeting", while the transaction id above maps to "txnid".
     */
    @Expose
    @SerializedName("Meeting")
    Meeting meeting;

    @Expose
    private String redirectUrl;

    @Expose
    private String reasonCode;

    /* PUBLIC METHODS ========================================================================== */

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public Meeting getMeeting() {
        return meeting;
    }

    public void setMeeting(Meeting meeting) {
        this.meeting = meeting;
    }

    /**
     * @return redirectUrl when SSO enabled
     */
    public String getRedirectUrl() {
        return redirectUrl;
    }

    /**
     * @param redirectUrl when SSO enabled
     */
    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public String getReasonCode() {
        return reasonCode;
    }

    public void setReasonCode(String reasonCode) {
        this.reasonCode = reasonCode;
    }

    public boolean requiresSSO() {
        // Calling equals on the constant means a null reasonCode gives false instead of throwing;
        // any other code, or the same text in different case, also gives false.
        return REQUIRES_SSO.equals(reasonCode);
    }

    /* OVERRIDING METHODS ====================================================================== */

    @Override
    public String toString() {
        // A null meeting prints as "null"; otherwise Meeting.toString supplies the nested text.
        return String.format("{ txnid:%s, Meeting:%s redirectUrl:%s}",
                transactionId,
                meeting != null ? meeting.toString() : null,
                redirectUrl);
    }
}
