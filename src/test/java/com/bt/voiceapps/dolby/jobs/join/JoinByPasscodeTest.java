/*
 * Covers joining by a typed passcode. Each test stores a user, starts the app through JoinJobs and
 * lets joinByPasscode drive the drawer, the passcode screen and Continue. The first test runs
 * three codes in one session and, after each, checks the options screen's arguments, the action
 * bar title and stored preferences. The other two send a chair code the server does not accept
 * with the user's own e-mail. That leads through an error alert to a security check asking for the
 * chair's e-mail; the two tests differ in whether the offer to save the chair details is accepted.
 */
package com.bt.voiceapps.dolby.jobs.join;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;

import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.activity.Preferences;
import com.bt.voiceapps.dolby.btconferencing.MeetingHelper;
import com.bt.voiceapps.dolby.fragment.JoinMeetingOptionsFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job: join a meeting by passcode from the join screen.
 */
@RunWith(RobolectricTestRunner.class)
public class JoinByPasscodeTest {

    @Rule
    public final JoinJobs mJobs = new JoinJobs();

    @Test
    public void participantChairAndRegionalCodesReachTheJoinOptionsForTheirRole() throws Exception {
        mJobs.user("Alice Mobile", "alice@example.test");
        mJobs.start(null);

        mJobs.joinByPasscode("22220002");
        Bundle args = mJobs.shown(JoinMeetingOptionsFragment.class).getArguments();
        // The title tells the roles apart: this one is the participant's, and "Start your meeting"
        // below is the chair's.
        assertEquals("Join the meeting", mJobs.mMain.getSupportActionBar().getTitle());
        assertFalse(args.getBoolean(MeetingHelper.EXTRA_CHAIRPERSON));
        assertEquals("22220002", args.getString(MeetingHelper.EXTRA_CONFERENCE_PIN));
        assertEquals("C101", args.getString(MeetingHelper.EXTRA_CONFERENCE_ID));

        // The user's own e-mail is the chair's, so the chair code is recognised and its details kept.
        mJobs.joinByPasscode("11110001");
        args = mJobs.shown(JoinMeetingOptionsFragment.class).getArguments();
        assertEquals("Start your meeting", mJobs.mMain.getSupportActionBar().getTitle());
        assertTrue(args.getBoolean(MeetingHelper.EXTRA_CHAIRPERSON));
        assertEquals("C100", args.getString(MeetingHelper.EXTRA_CONFERENCE_ID));
        // A recognised chair code is written to the same chair PIN preference that
        // saveChairDetails sets for the host tests.
        assertEquals("11110001", Preferences.getStringPreference(mJobs.mApp, Preferences.PREF_CHAIRPERSON_PIN, ""));

        // Bob's meeting lives on the regional server.
        mJobs.joinByPasscode("22230001");
        args = mJobs.shown(JoinMeetingOptionsFragment.class).getArguments();
        assertEquals("C200", args.getString(MeetingHelper.EXTRA_CONFERENCE_ID));
        // Joining a meeting held on the regional server moves the app's current conference base
        // URL to the regional listener, which JoinJobs turns on by starting the server with true.
        assertEquals("http://127.0.0.2", mJobs.mApp.getBTCurrentConferenceBaseUrl());
    }

    @Test
    public void unknownCodeLeadsThroughTheSecurityCheckToSavingTheChairDetails() throws Exception {
        mJobs.user("Dave Guest", "dave@example.test");
        mJobs.start(null);

        // Dave's own e-mail does not match the chair code, so the server does not know it.
        mJobs.joinByPasscode("11110001");
        // The server does not recognise the code for this user, so the invalid passcode alert
        // appears, and its positive button opens the security check.
        mJobs.answer(R.string.error_invalid_passcode_title, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Security check", mJobs.mMain.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, mJobs.view(R.id.chairEmailField).getVisibility());

        mJobs.type(R.id.chairEmailField, "alice@example.test");
        mJobs.click(R.id.btnContinue);
        // Accepting the save offer stores the chair's details before the options screen opens.
        mJobs.answer(R.string.save_chairperson_details_title, AlertDialog.BUTTON_POSITIVE);

        Bundle args = mJobs.shown(JoinMeetingOptionsFragment.class).getArguments();
        assertEquals("Start your meeting", mJobs.mMain.getSupportActionBar().getTitle());
        assertEquals("11110001", args.getString(MeetingHelper.EXTRA_CONFERENCE_PIN));
        assertEquals("C100", args.getString(MeetingHelper.EXTRA_CONFERENCE_ID));
        assertEquals("11110001", Preferences.getStringPreference(mJobs.mApp, Preferences.PREF_CHAIRPERSON_PIN, ""));
        // The participant code was never typed; it comes from the server's details of the chair's
        // meeting.
        assertEquals("22220001", Preferences.getStringPreference(mJobs.mApp, Preferences.PREF_PARTICIPANT_PIN, ""));
        assertEquals("alice@example.test", Preferences.getStringPreference(mJobs.mApp, Preferences.PREF_CHAIRPERSON_EMAIL, ""));
    }

    @Test
    public void securityCheckNeedsAValidEmailAndJoinsWithoutSavingWhenDeclined() throws Exception {
        mJobs.user("Dave Guest", "dave@example.test");
        mJobs.start(null);
        mJobs.joinByPasscode("11110001");
        mJobs.answer(R.string.error_invalid_passcode_title, AlertDialog.BUTTON_POSITIVE);

        mJobs.type(R.id.chairEmailField, "alice@");
        // An address with nothing after the @ keeps Continue disabled, and JoinJobs.click would
        // fail its enabled assertion on it.
        assertFalse(mJobs.view(R.id.btnContinue).isEnabled());

        mJobs.type(R.id.chairEmailField, "alice@example.test");
        mJobs.click(R.id.btnContinue);
        mJobs.answer(R.string.save_chairperson_details_title, AlertDialog.BUTTON_NEGATIVE);

        assertEquals("C100", mJobs.shown(JoinMeetingOptionsFragment.class).getArguments()
                .getString(MeetingHelper.EXTRA_CONFERENCE_ID));
        // Declining still joins the chair's meeting but leaves the chair PIN preference at its
        // empty default.
        assertEquals("", Preferences.getStringPreference(mJobs.mApp, Preferences.PREF_CHAIRPERSON_PIN, ""));
    }
}
