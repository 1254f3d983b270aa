/*
 * Drives the control screen that the join options' control choice opens, using the VideoJobs rule
 * for the app, the server and the opened activity. The viewer test waits on hold, has the server
 * add a chair so the roster and controls appear, saves a favourite, renames an unnamed line across
 * a screen rotation, and leaves while the meeting stays active. The locked test shows that a
 * viewer of a locked meeting can only leave, even after rotation. The chair test sets recording,
 * roll call and a billing code on the server, opens a remote presentation and ends the meeting for
 * everyone.
 */
package com.bt.voiceapps.dolby.jobs.video;

import static com.bt.voiceapps.dolby.TestServer.idle;
import static com.bt.voiceapps.dolby.TestServer.until;
import static com.bt.voiceapps.dolby.jobs.video.VideoJobs.click;
import static com.bt.voiceapps.dolby.jobs.video.VideoJobs.me;
import static com.bt.voiceapps.dolby.jobs.video.VideoJobs.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.TestServer;
import com.bt.voiceapps.dolby.activity.InVideoControlActivity;
import com.bt.voiceapps.dolby.activity.MainActivity;
import com.bt.voiceapps.dolby.fragment.ConferenceConnectingFragment;
import com.bt.voiceapps.dolby.fragment.RosterFragment;
import com.bt.voiceapps.dolby.video.VideoConferenceManager;
import com.bt.voiceapps.dolby.video.engine.VideoEngine;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job: joining a video meeting to control it (chair) or to view it only (participant), without
 * camera or microphone.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlMeetingTest {

    /**
     * A JUnit rule, so its setup and teardown wrap each test; JUnit requires rule fields to be
     * public.
     */
    @Rule
    public final VideoJobs mJobs = new VideoJobs();

    @Test
    public void viewerWaitsForTheChairThenSeesTheRosterSavesAFavouriteAndLeaves() {
        mJobs.options(VideoJobs.PARTICIPANT_CODE);
        click(mJobs.main(), R.id.option_control);
        InVideoControlActivity control = mJobs.open(InVideoControlActivity.class);

        // Held until a chair is in.
        until(() -> me() != null && mJobs.state(me()).equals("ON_HOLD"));
        // While on hold no media is connected, the connecting fragment fills the roster container,
        // and both the controls and the action bar are hidden.
        assertFalse(VideoEngine.connected().hasMedia());
        assertTrue(control.getFragmentManager().findFragmentById(R.id.roster_view_container) instanceof ConferenceConnectingFragment);
        assertEquals(View.GONE, control.findViewById(R.id.conference_controls).getVisibility());
        assertFalse(control.getSupportActionBar().isShowing());

        // Adding a chair on the server releases the hold. Once the chair's row shows, the roster
        // fragment has replaced the connecting one.
        mJobs.mServer.addParty(VideoJobs.CONF, "CHAIR", "VIDEO", "Alice Chair", "");
        until(() -> TestServer.rosterRow(control, "Alice Chair") != null);
        assertTrue(control.getFragmentManager().findFragmentById(R.id.roster_view_container) instanceof RosterFragment);
        assertEquals(View.VISIBLE, control.findViewById(R.id.conference_controls).getVisibility());
        assertTrue(control.getSupportActionBar().isShowing());

        // A moment later the meeting is offered as a favourite.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ((TextView) control.findViewById(R.id.addFavoriteEditText)).setText("Alice's video meeting");
        // The favourite offer appears only after main-looper time passes, hence idleFor of three
        // seconds. Saving stores it under the participant code and hides the offer.
        click(control, R.id.btnSaveFavorite);
        assertTrue(mJobs.mApp.getDataManager().getFavoriteByPasscode(VideoJobs.PARTICIPANT_CODE).moveToFirst());
        assertEquals(View.GONE, control.findViewById(R.id.addFavoriteLayout).getVisibility());

        // The viewer names an unnamed line; the phone turns while the dialog is open.
        mJobs.mServer.addParty(VideoJobs.CONF, "ATTENDEE", "SIP", "", "+447700900003");
        // An attendee line added with an empty name is listed as Unnamed participant.
        until(() -> TestServer.rosterRow(control, "Unnamed participant") != null);
        TestServer.rosterRow(control, "Unnamed participant").findViewById(R.id.roster_name_edit_btn).performClick();
        // recreate() rebuilds the activity as a rotation does while the rename dialog is open. The
        // dialog is then looked up on the new activity by its tag, so it must come back with it.
        Activity turned = mJobs.mCall.recreate().get();
        until(() -> TestServer.rosterRow(turned, "Unnamed participant") != null);
        AlertDialog rename = VideoJobs.dialog(turned, "nameChange");
        ((EditText) ((ViewGroup) rename.findViewById(android.R.id.custom)).getChildAt(0)).setText("Carol");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> TestServer.rosterRow(turned, "Carol") != null);

        // Captured before leaving, so that the wait below polls a fixed value.
        String me = me();
        mJobs.leave(0);
        until(() -> mJobs.state(me).equals("DISCONNECTED"));
        // A viewer leaving disconnects only its own line: the conference stays active and the app
        // goes back to the main screen.
        assertTrue(mJobs.conference().get("active").getAsBoolean());
        TestServer.next(MainActivity.class);
    }

    @Test
    public void viewerOfALockedMeetingCanOnlyLeaveIt() {
        // The chair is already in and the meeting is locked before the viewer joins, so the
        // waitingRoomDisabled dialog shows instead of the hold.
        mJobs.mServer.addParty(VideoJobs.CONF, "CHAIR", "VIDEO", "Alice Chair", "");
        mJobs.mServer.setProperty(VideoJobs.CONF, "locked", "true");
        mJobs.options(VideoJobs.PARTICIPANT_CODE);
        click(mJobs.main(), R.id.option_control);
        InVideoControlActivity control = mJobs.open(InVideoControlActivity.class);
        VideoJobs.dialog(control, "waitingRoomDisabled");
        // The phone turns: the dialog comes back, back does not close it, leaving is the only way on.
        AlertDialog locked = VideoJobs.dialog(mJobs.mCall.recreate().get(), "waitingRoomDisabled");
        // Back is ignored and the dialog stays showing. Its positive button is the only way on,
        // and pressing it disconnects the viewer.
        locked.onBackPressed();
        assertTrue(locked.isShowing());
        String me = me();
        locked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> mJobs.state(me).equals("DISCONNECTED"));
    }

    @Test
    public void chairRecordsCallsTheRollSeesThePresentationAndEndsTheMeeting() {
        mJobs.options(VideoJobs.CHAIR_CODE);
        click(mJobs.main(), R.id.option_control);
        InVideoControlActivity control = VideoJobs.joined(mJobs.open(InVideoControlActivity.class));
        until(() -> TestServer.rosterRow(control, "Alice Chair") != null);

        // Both are menu actions. The wait checks that each reached the server: recordingState
        // becomes ACTIVE and a rollcallCount field exists.
        menu(control, R.id.confRecord);
        menu(control, R.id.confRollCall);
        until(() -> mJobs.conference().get("recordingState").getAsString().equals("ACTIVE")
                && mJobs.conference().has("rollcallCount"));
        menu(control, R.id.confBillingCode);
        // The billing dialog is a fragment tagged billingCodeDialog; its entry view is found
        // inside the fragment's dialog. Saving sets the conference's customerReference on the
        // server.
        View billing = ((DialogFragment) control.getFragmentManager().findFragmentByTag("billingCodeDialog"))
                .getDialog().findViewById(R.id.billingEntry);
        ((TextView) billing.findViewById(R.id.billing_code)).setText("PROJ-7");
        billing.findViewById(R.id.btnSave).performClick();
        until(() -> mJobs.conference().get("customerReference").getAsString().equals("PROJ-7"));

        // Someone presents: a banner offers the shared screen.
        VideoEngine.connected().remotePresentation(true, "Bob Remote");
        // idle lets the presentation event reach the screen and show its banner. Tapping the
        // banner opens the presentation view and hides the status bar.
        idle();
        click(control, R.id.screenShareActive);
        assertEquals(View.VISIBLE, control.findViewById(R.id.presentaion_view).getVisibility());
        assertEquals(View.GONE, control.findViewById(R.id.screenshareStatusBar).getVisibility());

        // Counted before leaving. The count must drop afterwards, which shows that ending the
        // meeting stops at least one timer thread.
        long timers = VideoJobs.timerThreads();
        mJobs.leave(0);
        until(() -> VideoJobs.timerThreads() < timers);
        // A chair leaving ends the meeting for all. The conference goes inactive, and back on the
        // main screen the manager singleton is null.
        until(() -> !mJobs.conference().get("active").getAsBoolean());
        TestServer.next(MainActivity.class);
        assertNull(VideoConferenceManager.getInstance());
    }
}
