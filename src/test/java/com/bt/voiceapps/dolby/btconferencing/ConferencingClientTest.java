package com.bt.voiceapps.dolby.btconferencing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.bt.voiceapps.dolby.TestServer;
import com.bt.voiceapps.dolby.activity.Preferences;
import com.bt.voiceapps.dolby.btconferencing.api.BTConferencingAuthHelper;
import com.bt.voiceapps.dolby.btconferencing.api.MeetingResultResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import stubs.conferencing.ConferencingStubServer;

/**
 * The conferencing client's rules for the chair's stored sign-in (BTConferencingAuthHelper against
 * the stand-in server), which no job reaches: the jobs go through the rest of the client.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferencingClientTest {

    private ConferencingStubServer mServer;
    private Activity mActivity;
    private BTConferencingAuthHelper mAuth;

    @Before
    public void setUp() throws Exception {
        mServer = TestServer.start(false);
        mActivity = Robolectric.setupActivity(Activity.class);
        mAuth = new BTConferencingAuthHelper(mActivity);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void unknownPasscodeOrWrongChairEmailTakesTheInvalidPasscodePath() {
        // A chair code an earlier sign-in stored, which the server no longer knows.
        Preferences.setStringPreference(mActivity, Preferences.PREF_CHAIRPERSON_PIN, "99999999");
        Reply<MeetingResultResponse> unknown = new Reply<>();
        mAuth.findMeeting("99999999", null, null, unknown);
        assertEquals(404, unknown.await().mError.getResponse().getStatus());
        // A 404 for the stored chair code wipes it.
        assertTrue(BTConferencingAuthHelper.hasAuthExpired(mActivity));
    }

    @Test
    public void ssoTokenFromTheSignInPageSignsInThroughSsoLogin() {
        Reply<MeetingResultResponse> login = new Reply<>();
        mAuth.ssoLogin("11130001", mServer.issueSsoToken("carol@example.test"), login);
        assertTrue(login.await().mBody.getMeetingResult().getMeeting().getChairperson());

        // The stored token now lets the chair code through.
        Reply<MeetingResultResponse> again = new Reply<>();
        mAuth.findMeeting("11130001", "carol@example.test", null, again);
        assertTrue(again.await().mBody.getMeetingResult().getMeeting().getChairperson());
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
            TestServer.until(() -> mDone);
            return this;
        }
    }
}
