/*
 * Callback for conference control calls that ignores both the parsed reply and any error, so a
 * call can be sent without acting on its outcome.
 */
package com.bt.voiceapps.dolby.btconferencing.api;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RetrofitConferenceControlResponse implements Callback<ConferenceControlResponse> {

    @Override
    public void success(ConferenceControlResponse conferenceControlResponse, Response response) {
    }

    @Override
    public void failure(RetrofitError error) {
    }
}
