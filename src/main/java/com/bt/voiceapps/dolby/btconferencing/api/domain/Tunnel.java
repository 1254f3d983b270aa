package com.bt.voiceapps.dolby.btconferencing.api.domain;

import android.content.Context;

import com.bt.voiceapps.dolby.activity.Preferences;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Tunnel {

    @Expose
    private String vendor;
    @Expose
    private String version;
    @Expose
    private String certificate;
    /**
     * Each entry carries a sequence number. URIs are handed out by matching that number, not by
     * list position.
     */
    @Expose
    private List<Uris> Uri = new ArrayList<Uris>();
    private int uriSequence = 1;

    public enum Policy {
        auto,   // Use whichever URI comes next in the sequence
        dtls,   // Only use dtls URIs
        tls     // Only use tls URIs

    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public List<Uris> getAllUris() {
        return this.Uri;
    }

    /**
     * Returns the URI whose sequence equals uriSequence and moves past it. Under the dtls or tls
     * policy it keeps stepping until a URI with the right prefix turns up. Once no entry has the
     * current sequence it returns null, so a gap ends the walk: with sequences 1, 2, 4, the third
     * call returns null.
     */
    public String getNextUri(Context context) {
        Policy connectionPolicy = getConnectionPolicy(context);

        if (this.Uri != null) {
            for (Uris uri : this.Uri) {
                if (uri.getSequence() == uriSequence) {
                    String uriValue = uri.getUri();
                    // The entry is consumed before the policy check, so a rejected URI is never
                    // offered again and the recursive call looks at the next number.
                    uriSequence++;
                    if (Policy.auto.equals(connectionPolicy)) {
                        return uriValue;
                    } else if (Policy.dtls.equals(connectionPolicy)) {
                        // The case-insensitive prefix check means "DTLS..." matches, and "dtls..."
                        // never passes the tls check.
                        if (uriValue != null && uriValue.toLowerCase().startsWith("dtls")) {
                            return uriValue;
                        } else {
                            // This is not the URI we are looking for, so get next one and keep checking
                            return getNextUri(context);
                        }
                    } else if (Policy.tls.equals(connectionPolicy)){
                        if (uriValue != null && uriValue.toLowerCase().startsWith("tls")) {
                            return uriValue;
                        } else {
                            // This is not the URI we are looking for, so get next one and keep checking
                            return getNextUri(context);
                        }
                    }
                }
            }
        }

        return null;
    }

    public void setUri(List<Uris> uris) {
        this.Uri = uris;
    }

    /**
     * Peeks without consuming a matching URI, but it does advance uriSequence past URIs the policy
     * rejects. A following getNextUri therefore lands straight on the match.
     */
    public boolean hasMoreUris(Context context) {
        boolean hasMore = false;
        Policy connectionPolicy = getConnectionPolicy(context);
        if (this.Uri != null) {
            for (Uris uri : this.Uri) {
                if (uri.getSequence() == uriSequence) {
                    String uriValue = uri.getUri();
                    if (Policy.auto.equals(connectionPolicy)) {
                        hasMore = true;
                    } else if (Policy.dtls.equals(connectionPolicy)) {
                        if (uriValue != null && uriValue.toLowerCase().startsWith("dtls")) {
                            hasMore = true;
                        } else {
                            // This is not the URI we are looking for, so get next one and keep checking
                            uriSequence++;
                            hasMore = hasMoreUris(context);
                        }
                    } else if (Policy.tls.equals(connectionPolicy)){
                        if (uriValue != null && uriValue.toLowerCase().startsWith("tls")) {
                            hasMore = true;
                        } else {
                            // This is not the URI we are looking for, so get next one and keep checking
                            uriSequence++;
                            hasMore = hasMoreUris(context);
                        }
                    }
                    // Only the first entry carrying the current sequence is examined.
                    break;
                }
            }
        }
        return hasMore;
    }

    private Policy getConnectionPolicy(Context context) {
        Policy connectionPolicy;

        // PREF_TSM_BEHAVIOUR wins unless it is unset, invalid or "auto"
        try {
            // valueOf throws on a null or unrecognised name, and only exact lower-case constant
            // names match. Either failure falls to auto.
            connectionPolicy = Policy.valueOf(Preferences.getStringPreference(context, Preferences.PREF_TSM_BEHAVIOUR, null));
        } catch (Exception e) {
            connectionPolicy = Policy.auto;
        }

        // Otherwise fall back to PREF_TSM_SETTING, which must have the value ["auto", "dtls", "tls"]
        if (Policy.auto.equals(connectionPolicy)) {
            try {
                connectionPolicy = Policy.valueOf(Preferences.getStringPreference(context, Preferences.PREF_TSM_SETTING, null));
            } catch (Exception e) {
                connectionPolicy = Policy.auto;
            }
        }

        return connectionPolicy;
    }

    private String urisToString() {
        StringBuilder s = new StringBuilder();
        for (Uris uri : this.Uri) {
            s.append(uri.toString() + ", ");
        }

        return s.toString();
    }

    @Override
    public String toString()
    {
        return String.format("{ vendor:%s, version:%s, certificate:%s, Uris:[ %s ], UriSequence:%d }",
                this.vendor,
                this.version,
                this.certificate,
                this.urisToString(),
                this.uriSequence);
    }

}
