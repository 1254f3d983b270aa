package com.bt.voiceapps.dolby.remoteconfig;

/**
 * Application callback
 */
public interface CallBack {

    /**
     * Callback to be fired when task finishes
     */
    void onFinish();
}
