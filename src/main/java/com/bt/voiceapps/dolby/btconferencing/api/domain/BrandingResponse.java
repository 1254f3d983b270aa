/*
 * Wraps the single object found under the JSON key "BrandingResult", marked @Expose for Gson and
 * read or replaced through one getter and setter.
 */
package com.bt.voiceapps.dolby.btconferencing.api.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BrandingResponse {

    @SerializedName("BrandingResult")
    @Expose
    private BrandingResult brandingResult;

    /**
     * 
     * @return
     *     The BrandingResult
     */
    public BrandingResult getBrandingResult() {
        return brandingResult;
    }

    /**
     * 
     * @param BrandingResult
     *     The BrandingResult
     */
    public void setBrandingResult(BrandingResult BrandingResult) {
        this.brandingResult = BrandingResult;
    }

    @Override
    public String toString() {
        // BrandingResult defines no toString, so this prints Object's default class-and-hash text
        // for it, or "null" when no result is set.
        return String.format("{ BrandingResult:%s }",
                brandingResult);
    }
}
