package com.bt.voiceapps.dolby.jobs.dial;

import static com.bt.voiceapps.dolby.TestServer.await;
import static com.bt.voiceapps.dolby.TestServer.click;
import static com.bt.voiceapps.dolby.TestServer.rosterRow;
import static com.bt.voiceapps.dolby.jobs.dial.DialJobs.awaitShown;
import static com.bt.voiceapps.dolby.jobs.dial.DialJobs.content;
import static com.bt.voiceapps.dolby.jobs.dial.DialJobs.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.widget.TextView;

import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.TestServer;
import com.bt.voiceapps.dolby.activity.DialinActivity;
import com.bt.voiceapps.dolby.activity.MainActivity;
import com.bt.voiceapps.dolby.dialog.RosterTokenDialog;
import com.bt.voiceapps.dolby.fragment.DialInFragment;
import com.bt.voiceapps.dolby.fragment.DialInWaitingFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Dial in: a participant dials the meeting's number with the passcode, then opens the roster,
 * which waits for the meeting to run with a chair connected.
 */
@RunWith(RobolectricTestRunner.class)
public class DialInJobTest {

    @Rule
    public final DialJobs mJobs = new DialJobs();

    @Test
    public void participantDialsInAndSeesTheRosterOnceAChairIsConnected() throws Exception {
        MainActivity main = mJobs.start("Dave Dialler", "dave@example.test", "United Kingdom");
        mJobs.join(main, "22220001");
        click(main.findViewById(R.id.option_dial_into_meeting));

        // The meeting's numbers come from the server before the dial-in screen shows.
        awaitShown(main, DialInFragment.class);
        assertEquals("United Kingdom (+44)", text(main, R.id.selectCountry));
        assertEquals("+44 (0)20 7946 0000", text(main, R.id.dialInNumber));
        assertEquals(main.getString(R.string.dial_in_passcode, "222 200 01"), text(main, R.id.dialinPasscode));

        click(main.findViewById(R.id.btnCallNow));
        Intent call = shadowOf(mJobs.mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+442079460000,,22220001%23", call.getDataString());
        // The phone places the call; the server ties the line to the user by the roster token
        // fetched for the dial-in screen.
        mJobs.mServer.pstnCall(call.getDataString(), "+447700900123");

        click(main.findViewById(R.id.btnShowRoster));
        DialinActivity dialin = mJobs.launch(DialinActivity.class, TestServer.next(DialinActivity.class));

        // A participant waits while the meeting is not running, then while it runs without a chair.
        DialJobs.idleFor(2000);
        assertTrue(content(dialin) instanceof DialInWaitingFragment);
        assertEquals(dialin.getString(R.string.dialout_waiting_for_chair), text(dialin, R.id.dialoutAttemptHeader));
        mJobs.chairStartsElsewhere("11110001", "alice@example.test", "C100");
        DialJobs.idleFor(2000);
        assertTrue(content(dialin) instanceof DialInWaitingFragment);

        mJobs.mServer.addParty("C100", "CHAIR", "PSTN", "Alice Chair", "+442079460001");
        await(() -> rosterRow(dialin, "Alice Chair, phone +442079460001"));
        // The user's own line takes the stored name.
        await(() -> rosterRow(dialin, "Dave Dialler, phone +447700900123"));
        DialogFragment token = await(() -> (DialogFragment) dialin.getFragmentManager().findFragmentByTag("rosterToken"));
        String shown = ((TextView) token.getDialog().findViewById(R.id.rosterToken)).getText().toString();
        assertTrue(shown, shown.matches("\\*7 \\d{6}#"));
        // The phone turns: the token is shown again.
        token = (DialogFragment) mJobs.recreate(dialin).getFragmentManager().getFragments().stream()
                .filter(shownAgain -> shownAgain instanceof RosterTokenDialog).findFirst().get();
        assertEquals(shown, ((TextView) token.getDialog().findViewById(R.id.rosterToken)).getText().toString());
    }
}
