/*
 * Holds the video join reply. Gson binds the VideoJoinResult JSON member to the @Expose field of
 * the same name, which toString prints inside braces, or as null when unset.
 */
package com.bt.voiceapps.dolby.btconferencing.api;

import com.bt.voiceapps.dolby.btconferencing.api.domain.VideoJoinResult;
import com.google.gson.annotations.Expose;

public class VideoJoinResponse {

    @Expose
    private VideoJoinResult VideoJoinResult;

    public VideoJoinResponse() {
    }

    public VideoJoinResult getVideoJoinResult() {
        return VideoJoinResult;
    }

    public void setVideoJoinResult(VideoJoinResult videoJoinResult) {
        VideoJoinResult = videoJoinResult;
    }

    @Override
    public String toString() {
        return String.format("{ VideoJoinResult:%s }", VideoJoinResult);
    }

}
