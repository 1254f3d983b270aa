package com.bt.voiceapps.dolby.btconferencing;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.bt.voiceapps.dolby.DolbyApplication;
import com.bt.voiceapps.dolby.activity.Preferences;
import com.bt.voiceapps.dolby.btconferencing.api.BTConferencingAPI;
import com.bt.voiceapps.dolby.btconferencing.api.BTConferencingAuthHelper;
import com.bt.voiceapps.dolby.btconferencing.api.ConferenceControlResponse;
import com.bt.voiceapps.dolby.btconferencing.api.ConferenceStateResponse;
import com.bt.voiceapps.dolby.btconferencing.api.MeetingAllResultResponse;
import com.bt.voiceapps.dolby.btconferencing.api.MeetingResultResponse;
import com.bt.voiceapps.dolby.btconferencing.api.SIPJoinResponse;
import com.bt.voiceapps.dolby.btconferencing.api.domain.ConferenceResult;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Meeting;
import com.bt.voiceapps.dolby.btconferencing.api.domain.MeetingResult;
import com.bt.voiceapps.dolby.btconferencing.api.domain.SIP;
import com.bt.voiceapps.dolby.btconferencing.api.domain.User;
import com.bt.voiceapps.dolby.database.DataManager;
import com.google.gson.JsonObject;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import stubs.conferencing.ConferencingStubServer;

/**
 * The app's conferencing client (auth helper, Retrofit API, DataManager) against the stand-in
 * server, started in-process with its regional listener.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferencingClientTest {

    private static ConferencingStubServer sServer;

    private DolbyApplication mApp;
    private Activity mActivity;
    private BTConferencingAuthHelper mAuth;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = new ConferencingStubServer(ConferencingStubServer.options().port(0).connectDelayMs(0));
        sServer.start();
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    @Before
    public void setUp() {
        sServer.reset();
        mApp = (DolbyApplication) RuntimeEnvironment.getApplication();
        mApp.setDefaultBaseUrl(sServer.baseUrl());
        mActivity = Robolectric.setupActivity(Activity.class);
        mAuth = new BTConferencingAuthHelper(mActivity);
    }

    @Test
    public void chairCodeFindsItsMeetingStoresChairDetailsAndAllMeetings() {
        Reply<MeetingResultResponse> found = new Reply<>();
        mAuth.findMeeting("11110001", "alice@example.test", null, found);
        Meeting meeting = found.await().mBody.getMeetingResult().getMeeting();
        assertEquals("C100", meeting.getConferenceid());
        assertTrue(meeting.getChairperson());

        // As MeetingFragment does after a chair lookup.
        mAuth.saveChairDetails(meeting.getConferenceid(), "11110001", "alice@example.test", "Alice", meeting.getParticipantPasscode());
        idleUntil(() -> Preferences.isPreferenceSet(Preferences.PREF_TSM_BEHAVIOUR, mActivity)
                && Preferences.isPreferenceSet(Preferences.PREF_SHOW_DTMF_KEYPAD, mActivity));
        assertEquals("11110001", Preferences.getStringPreference(mActivity, Preferences.PREF_CHAIRPERSON_PIN, ""));
        assertEquals("22220001", Preferences.getStringPreference(mActivity, Preferences.PREF_PARTICIPANT_PIN, ""));
        assertEquals("alice@example.test", Preferences.getStringPreference(mActivity, Preferences.PREF_CHAIRPERSON_EMAIL, ""));
        assertEquals("auto", Preferences.getStringPreference(mActivity, Preferences.PREF_TSM_BEHAVIOUR, ""));
        assertTrue(Preferences.getBooleanPreference(mActivity, Preferences.PREF_SHOW_DTMF_KEYPAD, false));
        assertFalse(BTConferencingAuthHelper.hasAuthExpired(mActivity));

        Reply<MeetingAllResultResponse> all = new Reply<>();
        mAuth.findAll("11110001", "alice@example.test", meeting, all);
        assertEquals(4, all.await().mBody.getMeetingAllResult().getMeetings().size());
        List<String> stored = new ArrayList<>();
        for (Meeting m : mApp.getDataManager().getAllMeetings())
            stored.add(m.getConferenceid());
        assertTrue(stored.toString(), stored.containsAll(List.of("C100", "C101", "C102", "C103")));
    }

    @Test
    public void unknownPasscodeOrWrongChairEmailTakesTheInvalidPasscodePath() {
        Preferences.setStringPreference(mActivity, Preferences.PREF_CHAIRPERSON_PIN, "99999999");
        Reply<MeetingResultResponse> unknown = new Reply<>();
        mAuth.findMeeting("99999999", null, null, unknown);
        assertEquals("INVALID_PASSCODE", errorBody(unknown.await().mError, 404).getReasonCode());
        // A 404 for the stored chair code wipes it.
        assertTrue(BTConferencingAuthHelper.hasAuthExpired(mActivity));

        Reply<MeetingResultResponse> wrongEmail = new Reply<>();
        mAuth.checkPasscode("11110001", "mallory@example.test", null, wrongEmail);
        errorBody(wrongEmail.await().mError, 404);
    }

    @Test
    public void regionalMeetingIsFoundAfterTheRedirect() {
        Reply<MeetingResultResponse> first = new Reply<>();
        mAuth.findMeeting("11120001", "bob@example.test", null, first);
        String redirect = errorBody(first.await().mError, 301).getRedirectUrl();

        // As MeetingFragment retries: rebase the client, then look up again with redirected=true.
        mApp.updateBTConferenceUrl(redirect);
        assertEquals("http://127.0.0.2", mApp.getBTCurrentConferenceBaseUrl());
        Reply<MeetingResultResponse> second = new Reply<>();
        new BTConferencingAuthHelper(mActivity).findMeeting("11120001", "bob@example.test", "true", second);
        assertEquals("C200", second.await().mBody.getMeetingResult().getMeeting().getConferenceid());
    }

    @Test
    public void ssoTokenFromTheSignInPageSignsInThroughSsoLogin() throws Exception {
        Reply<MeetingResultResponse> find = new Reply<>();
        mAuth.findMeeting("11130001", "carol@example.test", null, find);
        MeetingResult sso = errorBody(find.await().mError, 307);
        assertTrue(sso.requiresSSO());

        // The WebView loads nothing on the JVM, so the page is fetched and read with the page
        // reader's pattern.
        Matcher token = Pattern.compile("name=\"authToken\" value=\"(.*?)\">")
                .matcher(get(sServer.baseUrl() + "/sso/login?email=carol%40example.test"));
        assertTrue(token.find());
        Reply<MeetingResultResponse> login = new Reply<>();
        mAuth.ssoLogin("11130001", token.group(1), login);
        Meeting meeting = login.await().mBody.getMeetingResult().getMeeting();
        assertEquals("C300", meeting.getConferenceid());
        assertTrue(meeting.getChairperson());
        assertFalse(BTConferencingAuthHelper.hasAuthExpired(mActivity));

        // The stored token now lets the chair code through.
        Reply<MeetingResultResponse> again = new Reply<>();
        mAuth.findMeeting("11130001", "carol@example.test", null, again);
        assertTrue(again.await().mBody.getMeetingResult().getMeeting().getChairperson());

        // A listed identity that chairs no SSO account is refused, and the stored login is wiped.
        Reply<MeetingResultResponse> dave = new Reply<>();
        mAuth.ssoLogin("11130001", sServer.issueSsoToken("dave@example.test"), dave);
        assertEquals("SSO_NOT_CHAIR", errorBody(dave.await().mError, 400).getReasonCode());
        assertTrue(BTConferencingAuthHelper.hasAuthExpired(mActivity));
    }

    @Test
    public void splunkLoggerStoresALogEntryOnTheServer() {
        mApp.logSplunk("video meeting joined");
        idleUntil(() -> !sServer.logEntries().isEmpty());
        JsonObject entry = sServer.logEntries().get(0);
        assertEquals("INFO", entry.get("level").getAsString());
        assertEquals("[mobile][android][plugin]", entry.get("client").getAsString());
        assertEquals("video meeting joined", entry.get("message").getAsString());
    }

    @Test
    public void afterJoinViaSipTheConferenceStateShowsTheCallersLineConnected() {
        BTConferencingAPI api = mApp.getBTConferencingAPI();
        Reply<MeetingResultResponse> found = new Reply<>();
        mAuth.findMeeting("11110001", "alice@example.test", null, found);
        found.await();
        // As ACSActivity does: start, join via SIP, then place the ACS call named "<code>:<rosterToken>".
        Reply<ConferenceControlResponse> started = new Reply<>();
        api.startConference("C100", started);
        assertNotNull(started.await().mBody);
        Reply<SIPJoinResponse> joined = new Reply<>();
        api.joinConferenceViaSIP("C100", joined);
        SIP sip = joined.await().mBody.getSIPResult().getSIP();
        assertNotNull(sip.getAcs().getUserToken());
        sServer.acsCall(sip.getAddresses().get(0).getPhoneNumber(), "11110001:" + sip.getRosterToken());
        sServer.addParty("C100", "ATTENDEE", "PSTN", "Dave", "+447700900123");

        Reply<ConferenceStateResponse> state = new Reply<>();
        api.getConferenceState("C100", true, state);
        ConferenceResult result = state.await().mBody.getConferenceResult();
        User me = result.getMe();
        assertEquals("CONNECTED", me.getState());
        assertEquals("CHAIR", me.getRole());
        assertTrue(result.getConference().isActive());
        List<User> users = result.getConference().getUser();
        assertEquals(2, users.size());

        // The roster as ConferencePollingService stores it.
        DataManager db = mApp.getDataManager();
        db.updateRosterCache(users, new ArrayList<User>());
        assertEquals(2, db.getConnectedUserCount());
        assertEquals("Alice Chair", db.getUser(me.getUserId()).getName());
    }

    /** The MeetingResult of an error reply, after checking its status. */
    private static MeetingResult errorBody(RetrofitError error, int status) {
        assertNotNull("expected a failure", error);
        assertEquals(status, error.getResponse().getStatus());
        return ((MeetingResultResponse) error.getBodyAs(MeetingResultResponse.class)).getMeetingResult();
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs the main looper, where Retrofit delivers callbacks, until the condition holds. */
    private static void idleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** A Retrofit callback that keeps its outcome. */
    private static final class Reply<T> implements Callback<T> {
        T mBody;
        RetrofitError mError;
        boolean mDone;

        @Override
        public void success(T body, Response response) {
            mBody = body;
            mDone = true;
        }

        @Override
        public void failure(RetrofitError error) {
            mError = error;
            mDone = true;
        }

        Reply<T> await() {
            idleUntil(() -> mDone);
            return this;
        }
    }
}
