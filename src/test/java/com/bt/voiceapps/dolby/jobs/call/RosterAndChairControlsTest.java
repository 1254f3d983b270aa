/*
 * Roster rendering and the chair's in-call controls are checked against the stub server. Tests
 * change parties, speakers and conference properties through mServer. The app reacts to those
 * changes asynchronously, so each effect is awaited with mJobs.await and then checked both on
 * screen and in the server's JSON records. Screen rows are found by display name with CallJobs.row
 * and may be re-bound between reads, so they are looked up again whenever the list may have
 * changed. Two tests recreate the activity while a dialog is showing, to check that the new screen
 * shows the dialog again and that its buttons still act.
 */
package com.bt.voiceapps.dolby.jobs.call;

import static com.bt.voiceapps.dolby.jobs.call.CallJobs.CHAIR_CODE;
import static com.bt.voiceapps.dolby.jobs.call.CallJobs.CHAIR_EMAIL;
import static com.bt.voiceapps.dolby.jobs.call.CallJobs.CONF;
import static com.bt.voiceapps.dolby.jobs.call.CallJobs.PARTICIPANT_CODE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.activity.ACSActivity;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Favorite;
import com.bt.voiceapps.dolby.view.ConferenceToggleCustomButton;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Jobs 3 and 4 of the VoIP call: the roster as a participant sees it, and the chair's controls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = CallJobs.TALL_PHONE)
public class RosterAndChairControlsTest {

    /**
     * The rule provides the stub server, app and helpers, as in the other call tests.
     */
    @Rule
    public final CallJobs mJobs = new CallJobs();

    @Test
    public void participantSeesTheRosterRenamesALineAndSavesTheMeeting() throws Exception {
        // Three lines are added before joining, including a SIP line with an empty name. Counted
        // with this phone, the header reads 4.
        mJobs.mServer.addParty(CONF, "CHAIR", "PSTN", "Alice Chair", "+442079460001");
        String bob = mJobs.mServer.addParty(CONF, "ATTENDEE", "PSTN", "Bob", "+447700900002");
        mJobs.mServer.addParty(CONF, "ATTENDEE", "SIP", "", "+447700900003");
        ACSActivity call = mJobs.join(PARTICIPANT_CODE, null, "Pat Mobile");
        TextView count = call.findViewById(R.id.participantListHeader);
        assertEquals("4 participants", count.getText().toString());
        assertEquals(View.VISIBLE, CallJobs.row(call, "Alice Chair").findViewById(R.id.roster_chair).getVisibility());

        // Bob talks, then everyone but the chair is muted.
        mJobs.mServer.setSpeakers(CONF, Collections.singletonList(bob));
        mJobs.await(() -> CallJobs.row(call, "Bob"));
        // The speaking indicator is an AnimationDrawable background, so Bob talking is shown by
        // that animation running.
        mJobs.await(() -> ((AnimationDrawable) CallJobs.row(call, "Bob").findViewById(R.id.roster_speaking).getBackground()).isRunning());
        mJobs.mServer.setProperty(CONF, "presentationMode", "true");
        // The row is fetched afresh on each poll, with a null check, because the list rebinds rows
        // as the mute update arrives.
        mJobs.await(() -> CallJobs.row(call, "Bob") != null && CallJobs.row(call, "Bob").findViewById(R.id.roster_muted).isShown());
        assertEquals(View.GONE, CallJobs.row(call, "Alice Chair").findViewById(R.id.roster_muted).getVisibility());

        // Bob hangs up and is listed under the disconnected header.
        mJobs.mServer.hangUp(CONF, bob);
        // The lambda returns null until the disconnected header shows, so await keeps polling; it
        // then returns the header view itself.
        TextView header = mJobs.await(() -> {
            TextView text = CallJobs.row(call, "Bob").findViewById(R.id.disconnectedHeader);
            return text.getVisibility() == View.VISIBLE ? text : null;
        });
        assertEquals("Disconnected: 1", header.getText().toString());
        // Bob moves under the disconnected header, and the count drops from 4 to 3.
        assertEquals("3 participants", count.getText().toString());

        // The unnamed line gets a name on this phone only.
        CallJobs.row(call, "Unnamed participant").findViewById(R.id.roster_name_edit_btn).performClick();
        AlertDialog rename = mJobs.dialog();
        ((EditText) ((ViewGroup) rename.findViewById(android.R.id.custom)).getChildAt(0)).setText("Carol");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        mJobs.await(() -> CallJobs.row(call, "Carol"));
        // The server's record is found by phone number because that line's name is empty there,
        // and the name stays empty after the rename.
        assertEquals("", mJobs.line("phone", "+447700900003").get("name").getAsString());

        // The favourites panel offers to save the meeting.
        View panel = call.findViewById(R.id.addFavoriteLayout);
        // The favourites panel appears some time after joining, so its visibility is awaited.
        mJobs.await(() -> panel.getVisibility() == View.VISIBLE);
        ((EditText) panel.findViewById(R.id.addFavoriteEditText)).setText("Weekly sync");
        panel.findViewById(R.id.btnSaveFavorite).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        List<Favorite> favorites = mJobs.mApp.getDataManager().getAllFavorites();
        // The saved favourite is expected to be the first in the store, holding the name typed and
        // the meeting's passcode.
        assertEquals("Weekly sync", favorites.get(0).getName());
        assertEquals(PARTICIPANT_CODE, favorites.get(0).getPasscode());
    }

    @Test
    public void chairMutesAllLocksRecordsSetsTheBillingCodeAndCallsTheRoll() throws Exception {
        ACSActivity call = mJobs.join(CHAIR_CODE, CHAIR_EMAIL, "Alice Mobile");
        String bob = mJobs.mServer.addParty(CONF, "ATTENDEE", "PSTN", "Bob", "+447700900002");
        mJobs.await(() -> CallJobs.row(call, "Bob"));

        ConferenceToggleCustomButton muteAll = call.findViewById(R.id.confMuteAll);
        muteAll.performClick();
        // Mute-all is confirmed on the server by Bob's line being muted before the button shows as
        // checked.
        mJobs.await(() -> mJobs.line("userId", bob).get("muted").getAsBoolean());
        mJobs.await(muteAll::isChecked);

        CallJobs.menu(call, R.id.confLockMtg);
        mJobs.await(() -> call.findViewById(R.id.lockedStatusBar).getVisibility() == View.VISIBLE);
        // The same menu item toggles the lock: the first tap shows the locked bar, and the second
        // unlocks the conference on the server.
        CallJobs.menu(call, R.id.confLockMtg);
        mJobs.await(() -> !mJobs.conference().get("locked").getAsBoolean());

        CallJobs.menu(call, R.id.confRecord);
        mJobs.await(() -> call.findViewById(R.id.chairRecordStatusBar).getVisibility() == View.VISIBLE);
        assertEquals("ACTIVE", mJobs.conference().get("recordingState").getAsString());

        CallJobs.menu(call, R.id.confBillingCode);
        AlertDialog billing = mJobs.dialog();
        ((TextView) billing.findViewById(R.id.billing_code)).setText("PRJ-42");
        billing.findViewById(R.id.btnSave).performClick();
        // Success is shown inside the billing dialog itself, and the code is stored as the
        // conference's customerReference.
        mJobs.await(() -> billing.findViewById(R.id.billingUpdate_Success).getVisibility() == View.VISIBLE);
        assertEquals("PRJ-42", mJobs.conference().get("customerReference").getAsString());

        CallJobs.menu(call, R.id.confRollCall);
        // Only the presence of a roll-call count on the server is checked.
        mJobs.await(() -> mJobs.conference().has("rollcallCount"));
    }

    @Test
    public void chairMutesAndRemovesAParticipantAndReconnectsAVideoRoom() throws Exception {
        ACSActivity call = mJobs.join(CHAIR_CODE, CHAIR_EMAIL, "Alice Mobile");
        String bob = mJobs.mServer.addParty(CONF, "ATTENDEE", "PSTN", "Bob", "+447700900002");
        // The video room is added and hung up at once, so it shows as a disconnected line with a
        // SIP address.
        mJobs.mServer.hangUp(CONF, mJobs.mServer.addParty(CONF, "ATTENDEE", "VIDEO", "Room 1", "room1@video.stub.test"));

        View bobRow = mJobs.await(() -> CallJobs.row(call, "Bob"));
        bobRow.findViewById(R.id.btnMore).performClick();
        chooseInPopup(R.id.toggleMute);
        // The list reuses Bob's row for the chair's line before the answer comes.
        ListView roster = call.findViewById(R.id.participantList);
        // After the re-bind, Bob's row is found again by name and must still end up showing as
        // muted.
        roster.getAdapter().getView(roster.getPositionForView(CallJobs.row(call, "Alice Mobile")), bobRow, roster);
        mJobs.await(() -> mJobs.line("userId", bob).get("muted").getAsBoolean());
        mJobs.await(() -> CallJobs.row(call, "Bob") != null && CallJobs.row(call, "Bob").findViewById(R.id.roster_muted).isShown());
        CallJobs.row(call, "Bob").findViewById(R.id.btnMore).performClick();
        // The mute item is still enabled after the server's answer.
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.toggleMute).isEnabled());
        chooseInPopup(R.id.remove);
        mJobs.<AlertDialog>dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        mJobs.await(() -> "DISCONNECTED".equals(mJobs.line("userId", bob).get("state").getAsString()));

        // The room's line has a SIP address, so the chair can invite it again.
        Supplier<View> reconnect = () -> {
            ListView list = call.findViewById(R.id.participantList);
            for (int i = 0; i < list.getChildCount(); i++)
                if (list.getChildAt(i).findViewById(R.id.btnReconnectSip).getVisibility() == View.VISIBLE)
                    return list.getChildAt(i).findViewById(R.id.btnReconnectSip);
            return null;
        };
        mJobs.await(reconnect).performClick();
        mJobs.<AlertDialog>dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Four users are the chair, Bob, the room's old line and the new invite, which is read
        // from index 3.
        mJobs.await(() -> mJobs.conference().getAsJsonArray("User").size() == 4);
        JsonObject invited = mJobs.conference().getAsJsonArray("User").get(3).getAsJsonObject();
        assertEquals("Room 1", invited.get("name").getAsString());
        assertEquals("room1@video.stub.test", invited.get("phone").getAsString());
        AlertDialog calling = mJobs.dialog();
        assertEquals("Calling Room 1", shadowOf(calling).getTitle().toString());
        calling.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // An invite that fails can be tried again with the same address.
        mJobs.mServer.stop();
        // With the server stopped, the invite fails and a failure dialog appears instead of the
        // calling dialog.
        mJobs.await(reconnect).performClick();
        mJobs.<AlertDialog>dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog failed = mJobs.dialog();
        assertEquals("Video system not reached", shadowOf(failed).getTitle().toString());
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the failure reopens the SIP address dialog filled with the room's address.
        assertEquals("room1@video.stub.test", ((TextView) mJobs.dialog().findViewById(R.id.sip_uri)).getText().toString());
    }

    @Test
    public void chairConfirmsARemovalAskedBeforeThePhoneTurned() throws Exception {
        ACSActivity call = mJobs.join(CHAIR_CODE, CHAIR_EMAIL, "Alice Mobile");
        String bob = mJobs.mServer.addParty(CONF, "ATTENDEE", "PSTN", "Bob", "+447700900002");
        mJobs.await(() -> CallJobs.row(call, "Bob")).findViewById(R.id.btnMore).performClick();
        chooseInPopup(R.id.remove);
        // The phone turns while the question shows; the new screen asks it again.
        mJobs.recreate(call);
        mJobs.<AlertDialog>dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        mJobs.await(() -> "DISCONNECTED".equals(mJobs.line("userId", bob).get("state").getAsString()));
    }

    @Test
    public void chairIsWarnedOfALongMeetingAndOfTooFewParticipants() throws Exception {
        ACSActivity call = mJobs.join(CHAIR_CODE, CHAIR_EMAIL, "Alice Mobile");

        // A WARNING value for autoBreakdown makes the chair's screen ask whether they are still in
        // the meeting.
        mJobs.mServer.setProperty(CONF, "autoBreakdown", "WARNING");
        assertEquals("Still in the meeting?", shadowOf(mJobs.<AlertDialog>dialog()).getTitle().toString());
        // The phone turns while the warning is shown: the warning comes back and still works.
        mJobs.recreate(call);
        AlertDialog warning = mJobs.dialog();
        assertEquals("Still in the meeting?", shadowOf(warning).getTitle().toString());
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming sends RESET for autoBreakdown to the server, and this is awaited after the
        // recreate.
        mJobs.await(() -> "RESET".equals(mJobs.conference().get("autoBreakdown").getAsString()));

        // A WARNING value for minPartThreshold brings up the warning that the chair is alone.
        mJobs.mServer.setProperty(CONF, "minPartThreshold", "WARNING");
        assertEquals("You are the only one here", shadowOf(mJobs.<AlertDialog>dialog()).getTitle().toString());
    }

    /**
     * Picks an item of the latest popup by calling its click listener directly, without laying out
     * or tapping any menu view.
     */
    private static void chooseInPopup(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }
}
