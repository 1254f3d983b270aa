/*
 * Builds the REST client for the conferencing service and the Gson instance that turns its JSON
 * replies into domain objects. The constructor sets up an OkHttp client with a cookie store and no
 * redirect following. An interceptor adds fixed headers to every request, and a Gson converter
 * uses custom deserializers that are inner classes. Those deserializers read the shared outer gson
 * field to parse nested members, so a Conference inside a ConferenceResult, or a Tunnel inside a
 * SIP, passes through its own registered deserializer. Callers use only the public api field.
 */
package com.bt.voiceapps.dolby.btconferencing.api;

import android.content.Context;
import android.os.Build;

import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Acs;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Address;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Authentication;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Conference;
import com.bt.voiceapps.dolby.btconferencing.api.domain.ConferenceResult;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Meeting;
import com.bt.voiceapps.dolby.btconferencing.api.domain.MeetingAllResult;
import com.bt.voiceapps.dolby.btconferencing.api.domain.PSTNNumberResponse;
import com.bt.voiceapps.dolby.btconferencing.api.domain.SIP;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Tunnel;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Uris;
import com.bt.voiceapps.dolby.btconferencing.api.domain.User;
import com.bt.voiceapps.dolby.logger.CustomRestLogger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.squareup.okhttp.OkHttpClient;

import java.lang.reflect.Type;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.android.AndroidLog;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

public class BTConferencingClient {

    private final Gson gson;

    /**
     * Retrofit proxy for BTConferencingAPI; every call made through it uses the headers, cookie
     * store and converter configured in the constructor.
     */
    public final BTConferencingAPI api;

    /**
     * url is the base endpoint. level must be the exact name of a RestAdapter.LogLevel constant
     * such as NONE or FULL, otherwise valueOf throws IllegalArgumentException and no client is
     * built.
     */
    public BTConferencingClient(Context app, String url, String level) {
        String appName = app.getString(R.string.brand_name);
        String releaseVersion = Build.VERSION.RELEASE;
        String manufacturer = Build.MANUFACTURER;
        String product = Build.PRODUCT;
        String model = Build.MODEL;
        // Example: brand "App", version "2.1", manufacturer "maker", product "p1", model "M1" and
        // release "10" give "App/2.1 (maker; p1; M1; Android 10)".
        final String ua = String.format("%1$s/%2$s (%3$s; %4$s; %5$s; Android %6$s)", appName, app.getString(R.string.version_name), manufacturer, product, model, releaseVersion);
        OkHttpClient client = new OkHttpClient();
        // The manager accepts every cookie, so cookies set by one response are sent again on later
        // requests made through this client.
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        client.setCookieHandler(cookieManager);
        // Neither plain nor HTTPS redirects are followed, so a 3xx reply reaches the caller
        // unchanged.
        client.setFollowRedirects(false);
        client.setFollowSslRedirects(false);

        // Because fields without @Expose are excluded, the response wrappers must mark their
        // fields @Expose to be filled. The deserializers are created here but read gson only while
        // parsing, which happens after this assignment.
        gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapter(Conference.class, new ConferenceDeserializer())
                .registerTypeAdapter(ConferenceResult.class, new ConferenceResultDeserializer())
                .registerTypeAdapter(SIP.class, new SIPDeserializer())
                .registerTypeAdapter(MeetingAllResult.class, new MeetingAllResultDeserializer())
                .registerTypeAdapter(PSTNNumberResponse.class, new PSTNNumberResponseDeserializer())
                .registerTypeAdapter(Tunnel.class, new TunnelDeserializer())
                .create();

        api = new RestAdapter.Builder()
                .setEndpoint(url)
                .setLog(new AndroidLog("BTMeetMe"))
                .setLogLevel(RestAdapter.LogLevel.valueOf(level))

                .setClient(new OkClient(client))
                .setLog(new CustomRestLogger(RestAdapter.LogLevel.valueOf(level)))
                .setRequestInterceptor(new RequestInterceptor() {
                    // Runs once per request and adds the user agent, JSON accept and content
                    // types, and a fixed apikey header.
                    @Override
                    public void intercept(final RequestFacade request) {
                        request.addHeader("User-Agent", ua);
                        request.addHeader("Accept", "application/json");
                        request.addHeader("Content-type", "application/json");
                        request.addHeader("apikey", "app-mobile");
                    }
                })
                .setConverter(new GsonConverter(gson))
                .build()
                .create(BTConferencingAPI.class);
    }

    /**
     * Builds a Tunnel, using an empty string for each missing text field. Uri may be a single
     * object or an array, and both forms become a list.
     */
    public class TunnelDeserializer implements JsonDeserializer<Tunnel> {
        private String vendor = "vendor";
        private String version = "version";
        private String certificate = "certificate";
        private String Uri = "Uri";


        @Override
        public Tunnel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

            JsonObject jobject = (JsonObject) json;
            Tunnel tunnel = new Tunnel();
            tunnel.setVendor(jobject.has(vendor) ? jobject.get(vendor).getAsString() : "");
            tunnel.setVersion(jobject.has(version) ? jobject.get(version).getAsString() : "");
            tunnel.setCertificate(jobject.has(certificate) ? jobject.get(certificate).getAsString() : "");
            ArrayList<Uris> uris = new ArrayList<Uris>();
            // The tunnel always gets a list, which is empty when Uri is absent. For example,
            // {"Uri":{...}} gives one element and {"Uri":[{...},{...}]} gives two.
            if (jobject.has(Uri)) {
                if (jobject.get(Uri).isJsonArray()) {
                    JsonArray jsonArray = (JsonArray) jobject.get("Uri");
                    for (int i = 0; i < jsonArray.size(); i++) {
                        // Each array element must be a JSON object, otherwise the cast throws
                        // ClassCastException.
                        uris.add(parseUri((JsonObject) jsonArray.get(i)));
                    }
                } else {
                    uris.add(parseUri((JsonObject) jobject.get("Uri")));
                }
            }
            tunnel.setUri(uris);

            return tunnel;
        }

        private Uris parseUri(JsonObject jsoUri) {
            return gson.fromJson(jsoUri, Uris.class);
        }
    }

    /**
     * Builds a SIP object. Missing text ids become empty strings, and Tunnel and Address are
     * normalised from a single object or an array into lists that are never null. Only one uri is
     * kept.
     */
    public class SIPDeserializer implements JsonDeserializer<SIP> {
        @Override
        public SIP deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject jobject = (JsonObject) json;
            SIP sip = new SIP();
            sip.setConferenceId(jobject.has("conferenceId") ? jobject.get("conferenceId").getAsString() : "");
            sip.setSessionId(jobject.has("sessionId") ? jobject.get("sessionId").getAsString() : "");
            sip.setSipType(jobject.has("sipType") ? jobject.get("sipType").getAsString() : "");
            sip.setRosterToken(jobject.has("rosterToken") ? jobject.get("rosterToken").getAsString() : "");
            // Authentication stays unset when the member is absent.
            if (jobject.has("Authentication")) {
                sip.setAuthentication(gson.fromJson(jobject.get("Authentication"), Authentication.class));
            }

            ArrayList<Tunnel> tunnels = new ArrayList<Tunnel>();
            if (jobject.has("Tunnel")) {
                if (jobject.get("Tunnel").isJsonArray()) {
                    JsonArray jsonArray = (JsonArray) jobject.get("Tunnel");
                    for (int i = 0; i < jsonArray.size(); i++) {
                        // Tunnel is registered on the same gson, so each element goes through
                        // TunnelDeserializer.
                        tunnels.add(gson.fromJson((JsonObject) jsonArray.get(i), Tunnel.class));
                    }
                } else {
                    tunnels.add(gson.fromJson(jobject.get("Tunnel"), Tunnel.class));
                }
            }
            sip.setTunnel(tunnels);
            if (jobject.has("uri")) {
                if (jobject.get("uri").isJsonArray()) {
                    //sip uri can have multiple values, currently we take only one
                    JsonArray jsonArray = (JsonArray) jobject.get("uri");
                    // toString yields quoted JSON text, and replaceAll strips every quote
                    // character. For example, ["sip:a@b","sip:c@d"] gives sip:a@b.
                    if (jsonArray.size() > 0) {
                        sip.setUri(jsonArray.get(0).toString().replaceAll("\"", ""));
                    } else {
                        sip.setUri("");
                    }
                } else {
                    // A plain string uri is taken as is.
                    sip.setUri(jobject.get("uri").getAsString());
                }
            } else {
                sip.setUri("");
            }

            // Acs stays unset when absent.
            if (jobject.has("Acs")) {
                sip.setAcs(gson.fromJson(jobject.get("Acs"), Acs.class));
            }
            // Addresses are always set, as an empty list when the member is absent.
            ArrayList<Address> addresses = new ArrayList<Address>();
            if (jobject.has("Address")) {
                if (jobject.get("Address").isJsonArray()) {
                    JsonArray jsonArray = (JsonArray) jobject.get("Address");
                    for (int i = 0; i < jsonArray.size(); i++) {
                        addresses.add(gson.fromJson((JsonObject) jsonArray.get(i), Address.class));
                    }
                } else {
                    addresses.add(gson.fromJson(jobject.get("Address"), Address.class));
                }
            }

            sip.setAddresses(addresses);
            return sip;
        }
    }

    /**
     * Builds a Conference field by field. A missing text field becomes an empty string, and a
     * missing flag becomes false. Exceptions are locked, autoBreakdown, minPartThreshold and User,
     * handled below.
     */
    public class ConferenceDeserializer implements JsonDeserializer<Conference> {

        @Override

        public Conference deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            ArrayList<User> users = new ArrayList<User>();
            JsonObject jobject = (JsonObject) json;
            Conference conference = new Conference();
            conference.setConferenceId(jobject.has("conferenceId") ? jobject.get("conferenceId").getAsString() : "");
            conference.setSessionId(jobject.has("sessionId") ? jobject.get("sessionId").getAsString() : "");
            conference.setBillingReference(jobject.has("billingReference") ? jobject.get("billingReference").getAsString() : "");
            conference.setStarted(jobject.has("started") ? jobject.get("started").getAsString() : "");
            conference.setEntryAnnouncement(jobject.has("entryAnnouncement") ? jobject.get("entryAnnouncement").getAsString() : "");
            conference.setEntryMode(jobject.has("entryMode") ? jobject.get("entryMode").getAsString() : "");
            conference.setExitAnnouncement(jobject.has("exitAnnouncement") ? jobject.get("exitAnnouncement").getAsString() : "");
            conference.setExitMode(jobject.has("exitMode") ? jobject.get("exitMode").getAsString() : "");
            conference.setPresentationMode(jobject.has("presentationMode") ? jobject.get("presentationMode").getAsString() : "");
            conference.setRecordingState(jobject.has("recordingState") ? jobject.get("recordingState").getAsString() : "");
            conference.setMuteOnEntry(jobject.has("muteOnEntry") ? jobject.get("muteOnEntry").getAsBoolean() : false);
            conference.setDialoutSupport(jobject.has("dialoutSupport") ? jobject.get("dialoutSupport").getAsString() : "");
            conference.setActive(jobject.has("active") ? jobject.get("active").getAsBoolean() : false);
            // locked is set only when present; otherwise it keeps whatever default Conference has.
            if (jobject.has("locked"))
                conference.setLocked(jobject.get("locked").getAsBoolean());
            conference.setCustomerReference(jobject.has("customerReference") ? jobject.get("customerReference").getAsString() : "");
            // autoBreakdown is stored as the long-duration value. When it or minPartThreshold is
            // absent, the value is null rather than an empty string.
            conference.setLongDuration(jobject.has("autoBreakdown") ? jobject.get("autoBreakdown").getAsString() : null);
            conference.setMinPartThreshold(jobject.has("minPartThreshold") ? jobject.get("minPartThreshold").getAsString() : null);
            // The user list is set only when User is present. A single object becomes a
            // one-element list.
            if (jobject.has("User")) {
                if (jobject.get("User").isJsonArray()) {
                    JsonArray jsonArray = (JsonArray) jobject.get("User");
                    for (int i = 0; i < jsonArray.size(); i++) {
                        users.add(parseUser((JsonObject) jsonArray.get(i)));
                    }
                    conference.setUser(users);
                } else {
                    users.add(parseUser((JsonObject) jobject.get("User")));
                    conference.setUser(users);
                }
            }


            return conference;
        }

        private User parseUser(JsonObject member) {
            return gson.fromJson(member, User.class);

        }
    }

    /**
     * Builds a ConferenceResult from the txnid and complete text, the caller's own User under Me,
     * the nested Conference, and the speaker list.
     */
    public class ConferenceResultDeserializer implements
            JsonDeserializer<ConferenceResult> {


        @Override
        public ConferenceResult deserialize(JsonElement json, Type typeOfT,
                                            JsonDeserializationContext context) throws JsonParseException {
            ArrayList<String> speakers = new ArrayList<String>();
            JsonObject jobject = (JsonObject) json;
            ConferenceResult conferenceResult = new ConferenceResult();
            conferenceResult.setTxnid(jobject.has("txnid") ? jobject.get("txnid").getAsString() : "");
            conferenceResult.setComplete(jobject.has("complete") ? jobject.get("complete").getAsString() : "");
            // Me and Conference are read without a has check. When one is absent, a null element
            // reaches Gson's fromJson, which returns null for it.
            conferenceResult.setMe(parseMe((JsonObject) jobject.get("Me")));
            // Conference is registered, so this nested object goes through ConferenceDeserializer.
            conferenceResult.setConference(parseConference((JsonObject) jobject.get("Conference")));
            // Speaker entries are plain strings; a single string becomes a one-element list, and
            // an absent member leaves speaker unset.
            if (jobject.has("Speaker")) {
                if (jobject.get("Speaker").isJsonArray()) {
                    JsonArray jsonArray = (JsonArray) jobject.get("Speaker");
                    for (int i = 0; i < jsonArray.size(); i++) {
                        speakers.add(jsonArray.get(i).getAsString());
                    }
                } else {
                    speakers.add(jobject.get("Speaker").getAsString());
                }
                conferenceResult.setSpeaker(speakers);
            }
            return conferenceResult;
        }

        private User parseMe(JsonObject me) {
            return gson.fromJson(me, User.class);
        }

        private Conference parseConference(JsonObject conference) {
            return gson.fromJson(conference, Conference.class);
        }
    }

    /**
     * Collects meetings from MeetingResult, which may be one object or an array. Each entry holds
     * its meeting under a Meeting member.
     */
    public class MeetingAllResultDeserializer implements JsonDeserializer<MeetingAllResult> {
        @Override
        public MeetingAllResult deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            ArrayList<Meeting> meetings = new ArrayList<>();
            JsonObject meetingAllResultJSON = (JsonObject) jsonElement;
            MeetingAllResult meetingAllResult = new MeetingAllResult();
            // The meeting list is always set, as an empty list when MeetingResult is absent.
            if (meetingAllResultJSON.has("MeetingResult")) {
                if (meetingAllResultJSON.get("MeetingResult").isJsonArray()) {
                    JsonArray meetingArray = (JsonArray) meetingAllResultJSON.get("MeetingResult");
                    for (int i = 0; i < meetingArray.size(); i++) {
                        meetings.add(parseMeeting((JsonObject) meetingArray.get(i)));
                    }
                } else {
                    meetings.add(parseMeeting((JsonObject) meetingAllResultJSON.get("MeetingResult")));
                }
            }
            meetingAllResult.setMeetings(meetings);
            return meetingAllResult;
        }

        /**
         * Example: {"MeetingResult":[{"Meeting":{...}}]} yields one Meeting. An entry without
         * Meeting passes null to fromJson, which returns null, and that null is added to the list.
         */
        private Meeting parseMeeting(JsonObject value) {
            return gson.fromJson(value.get("Meeting"), Meeting.class);
        }
    }

    /**
     * Leaves the PSTN join reply unparsed and stores its whole JSON text for later parsing.
     */
    public class PSTNNumberResponseDeserializer implements JsonDeserializer<PSTNNumberResponse> {

        @Override
        public PSTNNumberResponse deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            PSTNNumberResponse response = new PSTNNumberResponse();
            // JsonElement.toString produces compact JSON text for this element and all its
            // children.
            response.setPSTNJoinResultJSON(jsonElement.toString());
            return response;
        }
    }
}
