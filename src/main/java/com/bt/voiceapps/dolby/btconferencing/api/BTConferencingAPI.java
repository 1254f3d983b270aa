/*
 * Declares the BT Conferencing REST calls as a Retrofit 1 interface. Each method's annotations
 * give the HTTP verb and a path relative to the adapter's endpoint, and map its arguments to path
 * segments, query parameters, headers or a request body. Methods whose last parameter is a
 * Callback run asynchronously and hand the parsed response to that callback. The few that return
 * ConferenceControlResponse directly block the calling thread until the response arrives, so they
 * must not run on Android's main thread. Most calls address one conference through the
 * conference_id segment, and per-user calls add user_id.
 */
package com.bt.voiceapps.dolby.btconferencing.api;

import com.bt.voiceapps.dolby.btconferencing.api.domain.BrandingResponse;
import com.bt.voiceapps.dolby.btconferencing.api.domain.CompleteJoinWrapper;
import com.bt.voiceapps.dolby.btconferencing.api.domain.PSTNNumberResponse;
import com.bt.voiceapps.dolby.btconferencing.api.domain.User;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.EncodedQuery;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Interface to access any BT Conferencing REST API endpoint.
 */

public interface BTConferencingAPI {

    /**
     * setExitMode takes a plain String, so nothing in this interface ties its argument to these
     * two constants.
     */
    enum ExitMode {
        CHAIR_HANGUP,
        LAST_PERSON_HANGUP
    }

    /**
     * Looks up meetings by passcode and email; unlike findMeeting it sends no Client-Id or
     * SSO-TOKEN header.
     */
    @GET("/v1/meeting/findAll")
    void findAll(@Query("passcode") String passcode, @Query("email") String email, Callback<MeetingAllResultResponse> cb);

    /**
     * The Client-Id header is fixed at compile time, while SSO-TOKEN comes from the token argument
     * on each call.
     */
    @GET("/v1/meeting/find")
    @Headers({
            "Client-Id: YOUR_CLIENT_ID"
    })
    void findMeeting(@Query("passcode") String passcode, @Query("email") String email, @Query("redirected") String redirected, @Header("SSO-TOKEN") String token, Callback<MeetingResultResponse> cb);

    //
    // Session
    //

    /**
     * This method explicitly invalidates the current session.
     *
     * @param cb callback receiving the response
     */
    @DELETE("/v1/session")
    void invalidateSession(Callback<ConferenceControlResponse> cb);

    //
    // Menu
    //
    @PUT("/v1/conference/{conference_id}/rollcall")
    void rollcall(@Path("conference_id") String confId, Callback<ConferenceControlResponse> cb);

    //
    // Conference
    //

    @GET("/v1/conference/{conference_id}?asn=true")
    void getConferenceState(@Path("conference_id") String confId, @Query("complete") boolean complete, Callback<ConferenceStateResponse> cb);

    /**
     * Shares its path and asn=true query with getConferenceState; only the verb differs, PUT
     * instead of GET.
     */
    @PUT("/v1/conference/{conference_id}?asn=true")
    void startConference(@Path("conference_id") String confId, Callback<ConferenceControlResponse> cb);

    /**
     * DELETE on the conference resource itself, without the asn query that getConferenceState and
     * startConference carry.
     */
    @DELETE("/v1/conference/{conference_id}")
    void terminateConference(@Path("conference_id") String confId, Callback<ConferenceControlResponse> cb);

    //
    // Conference Properties
    //

    @PUT("/v1/conference/{conference_id}/property/asn")
    void setASN(@Path("conference_id")String confId, @Query("propertyValue") boolean enabled, Callback<ConferenceControlResponse> cb);

    /**
     * Blocking twin of the callback setASN. It returns the response on the calling thread, and in
     * Retrofit 1 a failure is thrown as a RetrofitError instead of reaching a failure callback.
     */
    @PUT("/v1/conference/{conference_id}/property/asn")
    ConferenceControlResponse setASN(@Path("conference_id")String confId, @Query("propertyValue") boolean enabled);

    /**
     * The property setters below follow one pattern: PUT to /property/ plus the property name,
     * with the new value in the propertyValue query parameter. Booleans are sent as true or false.
     */
    @PUT("/v1/conference/{conference_id}/property/debug")
    void setConferenceDebugMode(@Path("conference_id") String confId, @Query("propertyValue") boolean enable, Callback<ConferenceControlResponse> cb);

    /**
     * Takes the flag as a String rather than a boolean, so the caller decides the exact text that
     * is sent.
     */
    @PUT("/v1/conference/{conference_id}/property/autoBreakdown")
    void resetAutoBreakdown(@Path("conference_id") String confId, @Query("propertyValue") String isAutoBreakdown, Callback<ConferenceControlResponse> cb);

    /**
     * The threshold is also a String and is forwarded as given; nothing here checks that it is
     * numeric.
     */
    @PUT("/v1/conference/{conference_id}/property/minPartThreshold")
    void resetMinPartThreshold(@Path("conference_id") String confId, @Query("propertyValue") String minThreshold, Callback<ConferenceControlResponse> cb);

    @PUT("/v1/conference/{conference_id}/property/locked")
    void setConferenceLocked(@Path("conference_id") String confId, @Query("propertyValue") boolean enable, Callback<ConferenceControlResponse> cb);

    @PUT("/v1/conference/{conference_id}/property/record")
    void setConferenceRecorded(@Path("conference_id") String confId, @Query("propertyValue") boolean enable, Callback<ConferenceControlResponse> cb);

    @PUT("/v1/conference/{conference_id}/property/customerReference")
    void setCustomerReference(@Path("conference_id") String confId, @Query("propertyValue") String ccrReference, Callback<ConferenceControlResponse> cb);

    @PUT("/v1/conference/{conference_id}/property/exitMode")
    void setExitMode(@Path("conference_id") String confId, @Query("propertyValue") String mode, Callback<ConferenceControlResponse> cb);

    /**
     * Blocking form of setExitMode: the same request, with the response returned directly.
     */
    @PUT("/v1/conference/{conference_id}/property/exitMode")
    ConferenceControlResponse setExitMode(@Path("conference_id") String confId, @Query("propertyValue") String mode);

    /**
     * Writes the presentationMode property, using the mute flag as its value.
     */
    @PUT("/v1/conference/{conference_id}/property/presentationMode")
    void setMuteAll(@Path("conference_id") String confId, @Query("propertyValue") boolean mute, Callback<ConferenceControlResponse> cb);

    @PUT("/v1/conference/{conference_id}/property/videoLayout")
    void setVideoLayout(@Path("conference_id") String confId, @EncodedQuery("propertyValue") String videoLayoutType, Callback<ConferenceControlResponse> cb);

    //
    // Branding
    //
    @GET("/v1/conference/{conference_id}/branding")
    void getBranding(@Path("conference_id") String confId, @Query("brandingKey") String brandingKey, Callback<BrandingResponse> cb);

    //
    // User/Participant
    //

    @GET("/v1/conference/{conference_id}/join/video?complete=false&applicationId=YOUR_CLIENT_ID")
    void getVideoJoinUrls(@Path("conference_id") String confId, Callback<VideoJoinResponse> cb);

    @GET("/v1/conference/{conference_id}/join/pstn")
    void getPSTNNumbers(@Path("conference_id") String confId, Callback<PSTNNumberResponse> cb);

    @PUT("/v1/conference/{conference_id}/completeJoin")
    void completeJoin(@Path("conference_id") String confId, @Body CompleteJoinWrapper completeJoinWrapper, Callback<ConferenceControlResponse> cb);

    /**
     * leaveConferenceRunning goes out as a query flag next to the user_id path segment.
     */
    @DELETE("/v1/conference/{conference_id}/user/{user_id}")
    void ejectParticipant(@Path("conference_id") String confId, @Path("user_id") String userId, @Query("leaveConferenceRunning") boolean leaveConferenceRunning, Callback<ConferenceControlResponse> cb);

    @GET("/v1/conference/{conference_id}/join/sip")
    void joinConferenceViaSIP(@Path("conference_id") String conferenceId, Callback<SIPJoinResponse> cb);

    /**
     * Unlike the other property setters, this one carries its value in a query parameter named
     * mute, not propertyValue.
     */
    @PUT("/v1/conference/{conference_id}/user/{user_id}/property/mute")
    void muteMicrophone(@Path("conference_id") String confId, @Path("user_id") String userId, @Query("mute") boolean mute, Callback<ConferenceControlResponse> cb);

    @PUT("/v1/conference/{conference_id}/user/{user_id}/property/name")
    void setUserNameProperty(@Path("conference_id") String confId, @Path("user_id") String userId, @Query("propertyValue") String name, Callback<ConferenceControlResponse> cb);

    /**
     * Blocking twin of the callback variant above. The name argument is sent as propertyValue of
     * the name property.
     */
    @PUT("/v1/conference/{conference_id}/user/{user_id}/property/name")
    ConferenceControlResponse setUserNameProperty(@Path("conference_id") String confId, @Path("user_id") String userId, @Query("propertyValue") String name);

    /**
     * The ClientDevice argument becomes the query value through its string form.
     */
    @PUT("/v1/conference/{conference_id}/user/{user_id}/property/clientDevice")
    void setClientDeviceProperty(@Path("conference_id") String confId, @Path("user_id") String userId, @Query("propertyValue") User.ClientDevice clientDevice, Callback<ConferenceControlResponse> cb);

    /**
     * Setting and cancelling an operator request use the same path and differ only in PUT versus
     * DELETE; neither sends a value.
     */
    @PUT("/v1/conference/{conference_id}/user/{user_id}/property/operator")
    void setConferenceOperatorRequest(@Path("conference_id") String confId, @Path("user_id") String userId, Callback<ConferenceControlResponse> cb);

    @DELETE("/v1/conference/{conference_id}/user/{user_id}/property/operator")
    void cancelConferenceOperatorRequest(@Path("conference_id") String confId, @Path("user_id") String userId, Callback<ConferenceControlResponse> cb);

    /**
     * Adds a participant by phone number. self carries the caller's conference role and role
     * carries the new participant's role.
     */
    @POST("/v1/conference/{conference_id}/user")
    void dialout(@Path("conference_id") String confId, @Query("self") String conferenceRole, @Query("phone") String phoneNumber, @Query("role") String participantRole, @Query("name") String name, Callback<ConferenceControlResponse> cb);

    /**
     * Uses the same POST path as dialout, but Retrofit merges the fixed
     * forceVideoBridge=true&protocol=sip query with these parameters, and phone holds a SIP
     * address.
     */
    @POST("/v1/conference/{conference_id}/user?forceVideoBridge=true&protocol=sip")
    void sipDialout(@Path("conference_id") String confId, @Query("self") String conferenceRole, @Query("phone") String sipAddress, @Query("role") String participantRole, @Query("name") String name, Callback<ConferenceControlResponse> cb);

    /**
     * Posts a LogEntryRequest as the request body and expects a ConferenceControlResponse back.
     */
    @POST("/v1/log")
    void log(@Body LogEntryRequest log, Callback<ConferenceControlResponse> cb);

    /**
     * SSO Login.
     */
    @Headers({
            "Client-Id: YOUR_CLIENT_ID"
    })
    @POST("/v1/ssoLogin")
    void ssoLogin(@Header("SSO-TOKEN") String token, Callback<MeetingResultResponse> resultResponseCallback);
}
