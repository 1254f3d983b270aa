/*
 * Gson model of a video join reply: a transaction id and, under the capitalized JSON key Video, a
 * nested object that holds the base URL.
 */
package com.bt.voiceapps.dolby.btconferencing.api.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VideoJoinResult {

    @Expose
    private String txnid;

    @Expose
    @SerializedName("Video")
    private Video video;

    /**
     * Null when the reply has no Video key.
     */
    public Video getVideo() {
        return video;
    }

    @Override
    public String toString() {
        return String.format("{ txnid:%s, Video:%s }", txnid, video);
    }

    /**
     * The video join address. Only the host of baseUrl is used.
     */
    public static class Video {

        @Expose
        private String baseUrl;

        /**
         * Null when the Video object has no baseUrl.
         */
        public String getBaseUrl() {
            return baseUrl;
        }

        @Override
        public String toString() {
            return String.format("{ baseUrl:%s }", baseUrl);
        }
    }
}
