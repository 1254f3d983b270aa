package com.bt.voiceapps.dolby.jobs.dial;

import static com.bt.voiceapps.dolby.TestServer.await;
import static com.bt.voiceapps.dolby.TestServer.click;
import static com.bt.voiceapps.dolby.TestServer.rosterRow;
import static com.bt.voiceapps.dolby.TestServer.until;
import static com.bt.voiceapps.dolby.jobs.dial.DialJobs.awaitShown;
import static com.bt.voiceapps.dolby.jobs.dial.DialJobs.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.TestServer;
import com.bt.voiceapps.dolby.activity.DialoutActivity;
import com.bt.voiceapps.dolby.activity.MainActivity;
import com.bt.voiceapps.dolby.activity.Preferences;
import com.bt.voiceapps.dolby.fragment.DialOutMainFragment;
import com.bt.voiceapps.dolby.fragment.FragmentId;
import com.google.gson.JsonArray;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Dial out ("call me"): the meeting calls the user's mobile, and the roster shows once that line
 * is connected; a blocked country and a cancel end the attempt.
 */
@RunWith(RobolectricTestRunner.class)
public class DialOutJobTest {

    @Rule
    public final DialJobs mJobs = new DialJobs();

    @Test
    public void chairIsCalledOnTheSavedMobileAndSeesTheRosterOnceConnected() {
        DialoutActivity out = callMe("Alice Mobile", "alice@example.test", "United Kingdom", "11110001", "7700900123", true);
        assertEquals("7700900123", Preferences.getStringPreference(mJobs.mApp, Preferences.PREF_MOBILE_NUMBER, ""));
        assertEquals("+44", Preferences.getStringPreference(mJobs.mApp, Preferences.PREF_MOBILE_COUNTRY_PREFIX, ""));
        assertEquals("(+44)7700900123", text(out, R.id.dialoutNumber));

        await(() -> rosterRow(out, "Alice Mobile, phone +447700900123"));
        assertEquals("CONNECTED", line("C100", "state"));
    }

    @Test
    public void aCountryTheMeetingMayNotCallShowsTheBlockedDialog() {
        DialoutActivity out = callMe("Dave Dialler", "dave@example.test", "France", "22220002", "612345678", false);
        // Not saved when not asked.
        assertEquals("", Preferences.getStringPreference(mJobs.mApp, Preferences.PREF_MOBILE_NUMBER, ""));

        DialogFragment blocked = await(() -> (DialogFragment) out.getFragmentManager().findFragmentByTag("GeneralError"));
        AlertDialog dialog = (AlertDialog) blocked.getDialog();
        assertEquals(out.getString(R.string.error_dialout_blocked_title), shadowOf(dialog).getTitle().toString());
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        Intent home = TestServer.next(MainActivity.class);
        assertEquals(FragmentId.FRAGMENT_JOIN_MEETING.name(), home.getStringExtra(MainActivity.EXTRA_START_FRAGMENT));
        assertTrue(out.isFinishing());
        assertEquals(0, mJobs.mServer.conference("C101").getAsJsonArray("User").size());
    }

    @Test
    public void participantWaitsForTheChairAndCancelEndsTheAttempt() {
        DialoutActivity out = callMe("Dave Dialler", "dave@example.test", "United Kingdom", "22220001", "7700900123", false);
        // No chair is connected, so the line is held; cancel needs the line's id from the dial-out's
        // reply, which may come after the server holds the line.
        until(() -> "ON_HOLD".equals(line("C100", "state")) && ReflectionHelpers.getField(out, "mUserId") != null);
        // The waiting view shows 6 s after the screen resumes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(out.getString(R.string.dialout_waiting_for_chair), text(out, R.id.dialoutAttemptHeader));

        click(out.findViewById(R.id.btnCancel));
        TestServer.next(MainActivity.class);
        assertTrue(out.isFinishing());
        until(() -> "DISCONNECTED".equals(line("C100", "state")));
    }

    @Test
    public void aUserWhoChoseNoCountrySavesTheMobileAndIsCalled() {
        // Setup stores an empty country when none was chosen, and the label then asks for one.
        callMe("Dave Dialler", "dave@example.test", "", "22220001", "7700900123", true);
        assertEquals("7700900123", Preferences.getStringPreference(mJobs.mApp, Preferences.PREF_MOBILE_NUMBER, ""));
        assertEquals("", Preferences.getStringPreference(mJobs.mApp, Preferences.PREF_MOBILE_COUNTRY, null));
    }

    @Test
    public void aCallThePhoneTurnsDownAfterBeingHeldShowsTheErrorDialog() {
        DialoutActivity out = callMe("Dave Dialler", "dave@example.test", "United Kingdom", "22220001", "7700900123", false);
        // Held while no chair is in, which the app sees before the phone turns the call down.
        until(() -> "ON_HOLD".equals(line("C100", "state")));
        DialJobs.idleFor(2500);
        mJobs.mServer.reject("C100", line("C100", "userId"));
        await(() -> out.getFragmentManager().findFragmentByTag("joinErrorDialog"));
    }

    /**
     * From the app's start, joins by passcode, chooses "call me", enters the mobile number (saving
     * it if asked) and shows the attempt screen the app starts.
     */
    private DialoutActivity callMe(String name, String email, String country, String passcode, String mobile, boolean save) {
        MainActivity main = mJobs.start(name, email, country);
        mJobs.join(main, passcode);
        click(main.findViewById(R.id.option_meeting_call_me));
        awaitShown(main, DialOutMainFragment.class);
        ((EditText) main.findViewById(R.id.mobileNumberField)).setText(mobile);
        if (save)
            click(main.findViewById(R.id.saveMobileSwitch));
        click(main.findViewById(R.id.btnCallMe));
        return mJobs.launch(DialoutActivity.class, TestServer.next(DialoutActivity.class));
    }

    /**
     * A field of the conference's only line, or null without one.
     */
    private String line(String conferenceId, String field) {
        JsonArray users = mJobs.mServer.conference(conferenceId).getAsJsonArray("User");
        return users.size() == 1 ? users.get(0).getAsJsonObject().get(field).getAsString() : null;
    }
}
