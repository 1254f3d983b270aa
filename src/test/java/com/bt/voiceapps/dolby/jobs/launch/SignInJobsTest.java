/*
 * Robolectric tests that drive the main screen's chair sign-in, SSO sign-in and drawer log-out
 * against a local conferencing stub server. Each test starts a new stub, builds MainActivity
 * through to resumed, and enters the chair's details with the LaunchJobs helpers. It then polls
 * with until for the content frame to hold the expected fragment or for the "dialog" fragment to
 * appear. Finally it checks the stored preferences, the data manager's meetings and the
 * auth-expiry flag.
 */
package com.bt.voiceapps.dolby.jobs.launch;

import static com.bt.voiceapps.dolby.TestServer.app;
import static com.bt.voiceapps.dolby.TestServer.idle;
import static com.bt.voiceapps.dolby.TestServer.until;
import static com.bt.voiceapps.dolby.jobs.launch.LaunchJobs.dialog;
import static com.bt.voiceapps.dolby.jobs.launch.LaunchJobs.shown;
import static com.bt.voiceapps.dolby.jobs.launch.LaunchJobs.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ListFragment;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.TestServer;
import com.bt.voiceapps.dolby.activity.MainActivity;
import com.bt.voiceapps.dolby.activity.Preferences;
import com.bt.voiceapps.dolby.btconferencing.MeetingHelper;
import com.bt.voiceapps.dolby.btconferencing.api.BTConferencingAuthHelper;
import com.bt.voiceapps.dolby.fragment.JoinMeetingOptionsFragment;
import com.bt.voiceapps.dolby.fragment.MultipleMeetmeListFragment;
import com.bt.voiceapps.dolby.fragment.SignInFragment;
import com.bt.voiceapps.dolby.fragment.SignInSSOFragment;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.conferencing.ConferencingStubServer;

/**
 * Jobs 3 to 5 of issue 10: chairperson sign-in from the main screen, SSO sign-in, and log out.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    /**
     * Reassigned when the wrong-code test swaps servers, so tearDown always stops the instance
     * that is current.
     */
    private ConferencingStubServer mServer;
    private ActivityController<MainActivity> mController;
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        // Started with false here; the wrong-code test restarts it with true so that Bob's lookup
        // is redirected to the regional address.
        mServer = TestServer.start(false);
        // setup() runs create, start, resume and visible, so the drawer and content frame exist
        // before any sign-in.
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mMain = mController.get();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void chairWithSeveralMeetingsSignsInToTheMeetingChooser() {
        signIn(mMain, "Alice Chair", "alice@example.test", "11110001");
        // Sign-in answers asynchronously, so this polls rather than asserting straight away.
        until(() -> screen() instanceof MultipleMeetmeListFragment);
        // Four rows are Alice's meetings in the stub's data.
        assertEquals(4, ((ListFragment) screen()).getListView().getCount());
        assertEquals("11110001", pref(Preferences.PREF_CHAIRPERSON_PIN));
        // The participant PIN was never typed; it can only have come from the server's answer.
        assertEquals("22220001", pref(Preferences.PREF_PARTICIPANT_PIN));
        assertEquals("alice@example.test", pref(Preferences.PREF_CHAIRPERSON_EMAIL));
    }

    @Test
    public void wrongCodeShowsTheInvalidCodeErrorAndOneMeetingGoesToJoinOptions() throws Exception {
        signIn(mMain, "Alice Chair", "alice@example.test", "99999999");
        // "dialog" is the tag the error dialog fragment is shown under; dialog(...) gives null
        // until it is added.
        until(() -> dialog(mMain, "dialog") != null);
        assertEquals(mMain.getString(R.string.error_invalid_passcode_message),
                shadowOf((AlertDialog) dialog(mMain, "dialog").getDialog()).getMessage().toString());
        // A rejected code leaves the auth marked expired, not half signed-in.
        assertTrue(BTConferencingAuthHelper.hasAuthExpired(mMain));
        ((AlertDialog) dialog(mMain, "dialog").getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the dismissal and its fragment work finish before the server is replaced.
        idle();

        // Bob's one meeting is on the regional server, which the lookup is redirected to.
        mServer.stop();
        mServer = TestServer.start(true);
        // Dismissing the error keeps the sign-in form in the frame, so the next details go into
        // that form.
        assertTrue(screen() instanceof SignInFragment);
        LaunchJobs.submitSignIn(mMain, "Bob Regional", "bob@example.test", "11120001");
        until(() -> screen() instanceof JoinMeetingOptionsFragment);
        // With just one meeting the chooser is skipped and its conference id is passed straight to
        // the join options.
        assertEquals("C200", screen().getArguments().getString(MeetingHelper.EXTRA_CONFERENCE_ID));
        assertEquals("11120001", pref(Preferences.PREF_CHAIRPERSON_PIN));
        // The redirect target from the lookup is kept in preferences.
        assertEquals("http://127.0.0.2", pref(Preferences.PREF_REDIRECT_BASE));
    }

    @Test
    public void ssoChairSignsInWithTheTokenOfTheSignInPage() throws Exception {
        signIn(mMain, "Carol SSO", "carol@example.test", "11130001");
        // An SSO chair is sent to the SSO screen instead of being signed in from the form.
        until(() -> screen() instanceof SignInSSOFragment);
        signInOnPage("carol@example.test");
        until(() -> screen() instanceof JoinMeetingOptionsFragment);
        // The token from the page makes the join go ahead as chairperson.
        assertTrue(screen().getArguments().getBoolean(MeetingHelper.EXTRA_CHAIRPERSON));
        assertEquals("11130001", pref(Preferences.PREF_CHAIRPERSON_PIN));
        assertEquals("C300", app().getDataManager().getAllMeetings().get(0).getConferenceid());
    }

    @Test
    public void ssoUserWhoIsNotAChairGetsTheMismatchDialog() throws Exception {
        signIn(mMain, "Carol SSO", "carol@example.test", "11130001");
        until(() -> screen() instanceof SignInSSOFragment);
        // The page is signed in as a different user from the chair whose code was entered.
        signInOnPage("dave@example.test");
        until(() -> dialog(mMain, "dialog") != null);
        AlertDialog mismatch = (AlertDialog) dialog(mMain, "dialog").getDialog();
        assertEquals(mMain.getString(R.string.ssoWrongUser), shadowOf(mismatch).getMessage().toString());
        assertTrue(BTConferencingAuthHelper.hasAuthExpired(mMain));
        // Its first button goes back to the sign-in form.
        mismatch.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> screen() instanceof SignInFragment);
    }

    @Test
    public void logOutFromTheDrawerClearsTheChairDetails() {
        signIn(mMain, "Alice Chair", "alice@example.test", "11110001");
        // Also waits for the TSM behaviour to be "auto", so the check below shows log-out cleared
        // it rather than passing because it was never set.
        until(() -> screen() instanceof MultipleMeetmeListFragment && "auto".equals(pref(Preferences.PREF_TSM_BEHAVIOUR)));
        // Log-out finishes the activity instead of returning to a screen.
        LaunchJobs.click(mMain, R.id.drawerItemLogout);
        assertTrue(mMain.isFinishing());
        assertTrue(BTConferencingAuthHelper.hasAuthExpired(mMain));
        // Only these four keys must be unset; the chair e-mail is checked separately because it is
        // kept.
        for (String key : new String[] {Preferences.PREF_PARTICIPANT_PIN, Preferences.PREF_REDIRECT_BASE,
                Preferences.PREF_TSM_BEHAVIOUR, Preferences.PREF_SHOW_DTMF_KEYPAD})
            assertFalse(key, Preferences.isPreferenceSet(key, mMain));
        assertTrue(app().getDataManager().getAllMeetings().isEmpty());
        // The e-mail stays for the next sign-in.
        assertEquals("alice@example.test", pref(Preferences.PREF_CHAIRPERSON_EMAIL));
    }

    @Test
    public void chairDetailsSavedFromScheduleWhileTheAppIsAwayAreConfirmedOnReturn() {
        // Invitations are allowed but no chair code is stored, so Schedule asks for the chair's details.
        Preferences.setBooleanPreference(app(), Preferences.PREF_SUPRESS_INVITE, false);
        LaunchJobs.click(mMain, R.id.drawerItemJoinMeeting);
        LaunchJobs.click(mMain, R.id.scheduleMtg);
        LaunchJobs.type(mMain, R.id.signinName, "Alice Chair");
        LaunchJobs.type(mMain, R.id.signinEmail, "alice@example.test");
        LaunchJobs.type(mMain, R.id.signinChaircode, "11110001");
        // Saved, then the user leaves the app before the server answers, and comes back once it has.
        mMain.findViewById(R.id.btnSignin).performClick();
        // Pausing, stopping and saving state puts the activity in the state where the reply lands
        // while the app is away.
        mController.pause().stop().saveInstanceState(new Bundle());
        // The save dialog must still be added while the activity is stopped.
        until(() -> dialog(mMain, "dialog") != null);
        // Brought back only after the dialog exists, so the check is that it survives the return.
        mController.restart().resume();
        assertEquals("11110001", pref(Preferences.PREF_CHAIRPERSON_PIN));
        assertEquals(mMain.getString(R.string.setup_save_msg),
                shadowOf((AlertDialog) dialog(mMain, "dialog").getDialog()).getMessage().toString());
    }

    /**
     * The fragment in the activity's content frame, which is what each step waits on.
     */
    private Fragment screen() {
        return shown(mMain, R.id.content_frame);
    }

    /**
     * Signs in on the SSO page that the SSO screen opened. The WebView loads nothing here, so the
     * page a user reaches by submitting the e-mail is fetched and handed to the screen's page reader.
     */
    private void signInOnPage(String email) throws Exception {
        WebView web = mMain.findViewById(R.id.webview);
        // Robolectric records the WebView's last loadUrl, which the SSO screen must have pointed
        // at the authorize path.
        Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("/sso/authorize", page.getPath());
        String html;
        try (InputStream in = new URL(page.getScheme() + "://" + page.getAuthority() + "/sso/login?email="
                + Uri.encode(email)).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The object the SSO screen registered on the WebView under "HtmlViewer", which page
        // scripts would call.
        Object reader = shadowOf(web).getJavascriptInterface("HtmlViewer");
        Method check = reader.getClass().getMethod("checkForAuthToken", String.class);
        // getMethod finds the public method, but invoking it through a class that is not public
        // throws IllegalAccessException unless access is forced.
        check.setAccessible(true);
        // Calls the reader as the page would, with the whole HTML, so the screen's own token
        // parsing decides the outcome.
        check.invoke(reader, html);
    }

    /**
     * Unset keys read as "", so equality checks fail with a value rather than null.
     */
    private static String pref(String key) {
        return Preferences.getStringPreference(app(), key, "");
    }
}
