/*
 * Each test drives the call screen to its end and checks where the app goes next. A test joins
 * through the CallJobs rule, changes the stub server through mServer where needed, and leaves
 * through the roster's leave dialog. It then reads the next started activity's intent with next()
 * and the server's JSON records with line() and conference(). The leave dialog's choice at
 * position 0 or 1 means different things depending on whether the joined line is the chair's or a
 * participant's. The post-meeting screen is reopened from the same intent before each of its
 * buttons, because each button leaves the screen.
 */
package com.bt.voiceapps.dolby.jobs.call;

import static com.bt.voiceapps.dolby.jobs.call.CallJobs.CHAIR_CODE;
import static com.bt.voiceapps.dolby.jobs.call.CallJobs.CHAIR_EMAIL;
import static com.bt.voiceapps.dolby.jobs.call.CallJobs.CONF;
import static com.bt.voiceapps.dolby.jobs.call.CallJobs.PARTICIPANT_CODE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.activity.ACSActivity;
import com.bt.voiceapps.dolby.activity.MainActivity;
import com.bt.voiceapps.dolby.activity.PostMeetingActivity;
import com.bt.voiceapps.dolby.activity.Preferences;
import com.bt.voiceapps.dolby.fragment.FragmentId;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * Jobs 7 and 8 of the VoIP call: leaving or ending the meeting, and the post-meeting screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = CallJobs.TALL_PHONE)
public class LeaveAndPostMeetingTest {

    /**
     * The rule supplies the stub server (mServer), the app (mApp) and the helpers used below:
     * join, await, next, open, dialog, line and conference.
     */
    @Rule
    public final CallJobs mJobs = new CallJobs();

    @Test
    public void participantLeavesToThePostMeetingScreen() throws Exception {
        // The chair is added before joining, so the participant is let in at once instead of
        // waiting on the connecting screen.
        mJobs.mServer.addParty(CONF, "CHAIR", "PSTN", "Alice Chair", "+442079460001");
        ACSActivity call = mJobs.join(PARTICIPANT_CODE, null, "Pat Mobile");
        // The user id is read while the call is up, so the server's record for this line can be
        // found after leaving.
        String me = mJobs.meUserId();

        // For a participant, position 0 of the leave dialog is the only way out.
        leave(call, 0);
        // The server's line state is read only after the next activity has been started, by which
        // point the hang-up has reached it.
        Intent post = mJobs.next(PostMeetingActivity.class);
        assertEquals("DISCONNECTED", mJobs.line("userId", me).get("state").getAsString());
        PostMeetingActivity screen = mJobs.open(PostMeetingActivity.class, post);
        assertEquals("You have left the meeting", ((TextView) screen.findViewById(R.id.postMeetingHeader)).getText().toString());
    }

    @Test
    public void chairEndsTheMeetingForEveryone() throws Exception {
        // For the chair, position 0 ends the meeting for everyone, unlike position 1 in the next
        // test.
        ACSActivity call = mJobs.join(CHAIR_CODE, CHAIR_EMAIL, "Alice Mobile");
        String bob = mJobs.mServer.addParty(CONF, "ATTENDEE", "PSTN", "Bob", "+447700900002");
        // Bob's row is awaited so that the chair is known to see a second line before ending the
        // call.
        mJobs.await(() -> CallJobs.row(call, "Bob"));

        leave(call, 0);
        assertEquals(FragmentId.FRAGMENT_JOIN_MEETING.name(), mJobs.next(MainActivity.class).getStringExtra(MainActivity.EXTRA_START_FRAGMENT));
        // The server's conference record is updated after the screen changes, so the inactive flag
        // is awaited rather than asserted.
        mJobs.await(() -> !mJobs.conference().get("active").getAsBoolean());
        assertEquals("DISCONNECTED", mJobs.line("userId", bob).get("state").getAsString());
    }

    @Test
    public void chairLeavesTheMeetingRunning() throws Exception {
        ACSActivity call = mJobs.join(CHAIR_CODE, CHAIR_EMAIL, "Alice Mobile");
        String bob = mJobs.mServer.addParty(CONF, "ATTENDEE", "PSTN", "Bob", "+447700900002");
        mJobs.await(() -> CallJobs.row(call, "Bob"));
        String me = mJobs.meUserId();

        // Position 1 lets the chair leave while Bob stays connected and the conference stays
        // active.
        leave(call, 1);
        // Analytics events show up in the Robolectric log under their tag, so the logged call type
        // is checked there.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.contains("CUSTOM_CALL_TYPE=DialOut")));
        assertEquals("USER_EXIT", mJobs.next(PostMeetingActivity.class).getStringExtra(PostMeetingActivity.EXTRA_DISCONNECTED));
        assertEquals("DISCONNECTED", mJobs.line("userId", me).get("state").getAsString());
        assertEquals("CONNECTED", mJobs.line("userId", bob).get("state").getAsString());
        assertTrue(mJobs.conference().get("active").getAsBoolean());
    }

    @Test
    public void serverEndingTheMeetingReturnsToTheMainScreen() throws Exception {
        // The chair's line id is kept so that line can be hung up later in the test.
        String chair = mJobs.mServer.addParty(CONF, "CHAIR", "PSTN", "Alice Chair", "+442079460001");
        mJobs.join(PARTICIPANT_CODE, null, "Pat Mobile");

        // The meeting ends when its chair hangs up.
        mJobs.mServer.setProperty(CONF, "exitMode", "CHAIR_HANGUP");
        mJobs.mServer.hangUp(CONF, chair);
        // Once the meeting ends, the participant goes back to the join form rather than to the
        // post-meeting screen.
        assertEquals(FragmentId.FRAGMENT_JOIN_MEETING.name(), mJobs.next(MainActivity.class).getStringExtra(MainActivity.EXTRA_START_FRAGMENT));
    }

    @Test
    public void postMeetingScreenRatesTheCallRejoinsAndSignsOut() throws Exception {
        // The chair leaves with position 1, which leads to the post-meeting screen, as the test
        // above shows.
        leave(mJobs.join(CHAIR_CODE, CHAIR_EMAIL, "Alice Mobile"), 1);
        Intent post = mJobs.next(PostMeetingActivity.class);

        // Rating: one choice at a time, sent on the way out. Dial-in opens its screen.
        PostMeetingActivity screen = mJobs.open(PostMeetingActivity.class, post);
        for (int button : new int[] {R.id.btnJoinViaVoip, R.id.btnJoinViaDialin, R.id.btnJoinViaDialout})
            assertEquals(View.VISIBLE, screen.findViewById(button).getVisibility());
        ToggleButton good = screen.findViewById(R.id.likeButton);
        ToggleButton poor = screen.findViewById(R.id.notLikeButton);
        // Tapping poor after good leaves only poor checked, so the two toggles act as a single
        // choice.
        good.performClick();
        poor.performClick();
        assertFalse(good.isChecked());
        assertTrue(poor.isChecked());
        screen.findViewById(R.id.btnJoinViaDialin).performClick();
        assertEquals(FragmentId.FRAGMENT_DIAL_IN.name(), mJobs.next(MainActivity.class).getStringExtra(MainActivity.EXTRA_START_FRAGMENT));
        // The Dislike rating is looked for in the log only after the dial-in button has left the
        // screen.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.contains("Dislike")));

        mJobs.open(PostMeetingActivity.class, post).findViewById(R.id.btnJoinViaDialout).performClick();
        assertEquals(FragmentId.FRAGMENT_DIAL_OUT.name(), mJobs.next(MainActivity.class).getStringExtra(MainActivity.EXTRA_START_FRAGMENT));
        mJobs.open(PostMeetingActivity.class, post).findViewById(R.id.btnJoinOtherMeeting).performClick();
        // Joining another meeting is signalled by the intent's action rather than by a
        // start-fragment extra.
        assertEquals("com.bt.voiceapps.dolby.action.JOIN_VIA_SIP", mJobs.next(MainActivity.class).getAction());

        mJobs.open(PostMeetingActivity.class, post).findViewById(R.id.btn_sign_out).performClick();
        assertEquals(FragmentId.FRAGMENT_SIGNIN_MEETME.name(), mJobs.next(MainActivity.class).getStringExtra(MainActivity.EXTRA_START_FRAGMENT));
        // After signing out, the stored chairperson PIN reads back as empty.
        assertEquals("", Preferences.getStringPreference(mJobs.mApp, Preferences.PREF_CHAIRPERSON_PIN, ""));

        // Rejoining by VoIP places a new call to the same meeting.
        mJobs.open(PostMeetingActivity.class, post).findViewById(R.id.btnJoinViaVoip).performClick();
        // The row for this phone's own name shows that the new call has joined the same
        // conference.
        ACSActivity again = mJobs.open(ACSActivity.class, mJobs.next(ACSActivity.class));
        mJobs.await(() -> CallJobs.row(again, "Alice Mobile"));
    }

    /**
     * Taps the roster's leave button and picks the leave dialog's option at the position.
     */
    private void leave(ACSActivity call, int option) {
        call.findViewById(R.id.roster_view_container).findViewById(R.id.leaveConf).performClick();
        ListView options = mJobs.dialog().findViewById(R.id.buttonList);
        // The item click is given the option's child view, with the option used as both position
        // and id.
        options.performItemClick(options.getChildAt(option), option, option);
    }
}
