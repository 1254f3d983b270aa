/*
 * Drives a VoIP call into a locked meeting, both with a waiting room and without one, and through
 * the help dialog's operator request. Each test first sets parties and properties on the rule's
 * server, then starts or joins a call. It checks screen text, dialogs and the line records the
 * server keeps. JUnit makes a new test instance, and so a new rule, for each test, so no server
 * state carries from one test to the next.
 */
package com.bt.voiceapps.dolby.jobs.call;

import static com.bt.voiceapps.dolby.jobs.call.CallJobs.CHAIR_CODE;
import static com.bt.voiceapps.dolby.jobs.call.CallJobs.CHAIR_EMAIL;
import static com.bt.voiceapps.dolby.jobs.call.CallJobs.CONF;
import static com.bt.voiceapps.dolby.jobs.call.CallJobs.PARTICIPANT_CODE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.activity.ACSActivity;
import com.bt.voiceapps.dolby.activity.PostMeetingActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Jobs 5 and 6 of the VoIP call: joining a locked meeting, and asking for the operator.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = CallJobs.TALL_PHONE)
public class WaitingRoomAndOperatorTest {

    @Rule
    public final CallJobs mJobs = new CallJobs();

    @Test
    public void participantWaitsInTheWaitingRoomUntilTheChairUnlocks() throws Exception {
        // C103 has a waiting room; its chair is on the phone and has locked it.
        mJobs.mServer.addParty("C103", "CHAIR", "PSTN", "Alice Chair", "+442079460001");
        // Set before the call starts, so the app first meets C103 already locked rather than
        // seeing it lock mid-call.
        mJobs.mServer.setProperty("C103", "locked", "true");
        ACSActivity call = mJobs.startVoip("22220004", null, "Pat Mobile");

        // The text is matched, not just the view's presence, because the view can exist before the
        // locked state reaches it.
        mJobs.await(() -> call.findViewById(R.id.option_connecting) != null
                && "The meeting is locked".equals(((TextView) call.findViewById(R.id.option_connecting)).getText().toString()));
        assertEquals(call.getString(R.string.option_participant_locked),
                ((TextView) call.findViewById(R.id.connecting_participant_msg)).getText().toString());

        // Unlocking is the only change between the waiting view and the roster row, so the row
        // appearing shows the app followed the property flip.
        mJobs.mServer.setProperty("C103", "locked", "false");
        mJobs.await(() -> CallJobs.row(call, "Pat Mobile"));
    }

    @Test
    public void participantLeavesALockedMeetingThatHasNoWaitingRoom() throws Exception {
        // CONF is used here rather than C103, and per the test name it has no waiting room, so the
        // app raises a dialog instead of the waiting view.
        mJobs.mServer.addParty(CONF, "CHAIR", "PSTN", "Alice Chair", "+442079460001");
        mJobs.mServer.setProperty(CONF, "locked", "true");
        mJobs.startVoip(PARTICIPANT_CODE, null, "Pat Mobile");

        AlertDialog locked = mJobs.dialog();
        assertEquals("Meeting locked", shadowOf(locked).getTitle().toString());
        // One tap must do two things: open the post-meeting screen with USER_EXIT and leave the
        // SIP line DISCONNECTED on the server.
        locked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("USER_EXIT", mJobs.next(PostMeetingActivity.class).getStringExtra(PostMeetingActivity.EXTRA_DISCONNECTED));
        assertEquals("DISCONNECTED", mJobs.line("lineType", "SIP").get("state").getAsString());
    }

    @Test
    public void chairAsksForTheOperatorAndCancels() throws Exception {
        ACSActivity call = mJobs.join(CHAIR_CODE, CHAIR_EMAIL, "Alice Mobile");

        CallJobs.menu(call, R.id.confHelp);
        // This first dialog is only awaited; it is what the recreation below must bring back.
        mJobs.dialog();
        // Android re-creates the screen (the app joins again); the dialog comes back for the line
        // it was opened on.
        String me = mJobs.meUserId();
        // The user id was read before this, so the server checks below target the original line,
        // not one made by the rejoin.
        mJobs.recreate(call);
        AlertDialog help = mJobs.dialog();
        // The button comes from the restored dialog, so both clicks exercise the restored
        // instance.
        Button talk = help.findViewById(R.id.btnTalkToOperator);
        talk.performClick();
        // The label flips to the cancel text once the request is made; waiting on it means the
        // server flag is read only after that change.
        mJobs.await(() -> call.getString(R.string.btn_cancelRequest).equals(talk.getText().toString()));
        assertEquals(true, mJobs.line("userId", me).get("operatorRequest").getAsBoolean());

        // A second tap on the same button withdraws the request, clearing operatorRequest on the
        // same line.
        talk.performClick();
        mJobs.await(() -> call.getString(R.string.btn_talkToOperator).equals(talk.getText().toString()));
        assertFalse(mJobs.line("userId", me).get("operatorRequest").getAsBoolean());
        help.findViewById(R.id.btnDismiss).performClick();
        assertFalse(help.isShowing());
    }
}
