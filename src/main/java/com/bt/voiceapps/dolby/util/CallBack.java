package com.bt.voiceapps.dolby.util;

/**
 *  Callback interface for asynchronous results.
 */
public interface CallBack<T> {

    /**
     * nextStep is varargs and may be empty.
     */
    public void onResult(T result, String... nextStep);

    public void onError(Throwable error);
}
