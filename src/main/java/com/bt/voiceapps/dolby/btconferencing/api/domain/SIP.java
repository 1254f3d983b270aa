/*
 * Carries the SIP connection details of a conference join: ids, a type, an Acs, a URI with a list
 * of addresses, a roster token, authentication and a list of tunnels, all marked with Gson's
 * @Expose. Several accessors fall back to the first list entry: getUri uses the first address when
 * uri is blank, getTunnel returns the first tunnel, and hasMoreTunnelUris asks that same tunnel.
 * toString and its two helpers build a one-line debug dump.
 */
package com.bt.voiceapps.dolby.btconferencing.api.domain;

import android.content.Context;

import com.google.gson.annotations.Expose;

import java.util.List;

public class SIP {

    @Expose
    private String conferenceId;
    @Expose
    private String sessionId;
    @Expose
    private String sipType;
    @Expose
    private Acs acs;
    @Expose
    private String uri;
    @Expose
    private List<Address> addresses;
    @Expose
    private String rosterToken;

    @Expose
    private Authentication Authentication;

    @Expose
    private List<Tunnel> tunnels;

    public String getConferenceId() {
        return conferenceId;
    }

    public void setConferenceId(String conferenceId) {
        this.conferenceId = conferenceId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSipType() {
        return sipType;
    }

    public void setSipType(String sipType) {
        this.sipType = sipType;
    }

    public Acs getAcs() {
        return acs;
    }

    public void setAcs(Acs acs) {
        this.acs = acs;
    }

    /**
     * A null or empty uri falls back to the first address's URI. Later addresses are never
     * consulted. When addresses is null or empty, the stored uri (null or empty) comes back.
     */
    public String getUri() {
        if (uri == null || uri.length() <= 0) {
            if (addresses != null && !addresses.isEmpty()) {
                return addresses.get(0).getUri();
            }
        }
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public List<Address> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<Address> addresses) {
        this.addresses = addresses;
    }

    public String getRosterToken() {
        return rosterToken;
    }

    public void setRosterToken(String rosterToken) {
        this.rosterToken = rosterToken;
    }

    public com.bt.voiceapps.dolby.btconferencing.api.domain.Authentication getAuthentication() {
        return Authentication;
    }

    public void setAuthentication(com.bt.voiceapps.dolby.btconferencing.api.domain.Authentication authentication) {
        Authentication = authentication;
    }

    /**
     * Only the first tunnel is ever returned. A null or empty list gives null, so callers must
     * check before use.
     */
    public Tunnel getTunnel() {
        if (tunnels != null && !tunnels.isEmpty()) {
            return tunnels.get(0);
        }
        return null;
    }

    public List<Tunnel> getTunnels() {
        return tunnels;
    }

    /**
     * Replaces the whole tunnel list, despite the singular name. Passing null makes getTunnel
     * return null and hasMoreTunnelUris return false.
     */
    public void setTunnel(List<Tunnel> tunnels) {
        this.tunnels = tunnels;
    }

    /**
     * The Context lets the first tunnel read its connection policy from preferences. Under a dtls
     * or tls policy, that call can move the tunnel's sequence past URIs that don't match, so it
     * changes what a later getNextUri on that tunnel returns.
     */
    public boolean hasMoreTunnelUris(Context context) {
        if (tunnels != null && !tunnels.isEmpty()) {
            return tunnels.get(0).hasMoreUris(context);
        }
        return false;
    }

    @Override
    public String toString()
    {
        // Nested objects print through their own toString. When acs or Authentication is null, the
        // ternary passes null and %s renders it as the text null.
        return String.format("{ conferenceId:%s, sessionId:%s, sipType:%s, acs:%s, uri:%s, addresses:[ %s ], rosterToken:%s, Authentication:%s, Tunnels:[ %s ]",
                this.conferenceId,
                this.sessionId,
                this.sipType,
                this.acs != null ? this.acs.toString() : null,
                this.uri,
                this.addressesToString(),
                this.rosterToken,
                this.Authentication != null ? this.Authentication.toString() : null,
                this.tunnelsToString());
    }

    /**
     * Every entry is followed by ", ", so two addresses print as "a, b, ". A missing list prints
     * as null.
     */
    private String addressesToString() {
        if (this.addresses == null) {
            return null;
        }
        StringBuilder s = new StringBuilder();
        for (Address address : this.addresses) {
            s.append(address.toString() + ", ");
        }

        return s.toString();
    }

    /**
     * Mirrors addressesToString: each tunnel is followed by ", ", and a null list yields null,
     * which toString prints as null inside the brackets.
     */
    private String tunnelsToString() {
        if (this.tunnels == null) {
            return null;
        }
        StringBuilder s = new StringBuilder();
        for (Tunnel tunnel : this.tunnels) {
            s.append(tunnel.toString() + ", ");
        }

        return s.toString();
    }

}
