/*
 * Covers the drawer's Accounts list of stored meetings. Hosting once fills it with four meetings,
 * and tapping a row opens the join options for that meeting as chair. The row's edit control
 * renames a meeting, and the name outlives a second fetch when hosting again. The test ends by
 * cancelling a tapped meeting's wait and switching to the join screen, which must be what stays
 * shown.
 */
package com.bt.voiceapps.dolby.jobs.join;

import static com.bt.voiceapps.dolby.TestServer.idle;
import static com.bt.voiceapps.dolby.TestServer.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.widget.ListView;

import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.btconferencing.MeetingHelper;
import com.bt.voiceapps.dolby.fragment.JoinMeetingMainFragment;
import com.bt.voiceapps.dolby.fragment.JoinMeetingOptionsFragment;
import com.bt.voiceapps.dolby.fragment.MultipleMeetmeEditFragment;
import com.bt.voiceapps.dolby.fragment.MultipleMeetmeListFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job: the meeting accounts stored on the phone, from the drawer's Accounts item.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsJobTest {

    @Rule
    public final JoinJobs mJobs = new JoinJobs();

    @Test
    public void storedMeetingsAreListedStartedAndRenamed() throws Exception {
        mJobs.user("Alice Mobile", "alice@example.test");
        // Chair details are saved before start so that hosting has an account whose meetings it
        // can fetch.
        mJobs.saveChairDetails("11110001", "alice@example.test");
        mJobs.start(null);
        // Hosting once stores the account's meetings on the phone.
        mJobs.click(R.id.host_meeting);
        mJobs.shown(MultipleMeetmeListFragment.class);

        mJobs.click(R.id.drawerItemAccounts);
        ListView meetings = mJobs.shown(MultipleMeetmeListFragment.class).getListView();
        // Four rows, one per topic in the loop below; the loop looks up each topic by its text.
        until(() -> meetings.getChildCount() == 4);
        for (String topic : new String[] {"VoIP via ACS, dial-out allowed", "Dial-out blocked abroad", "Video via Pexip", "Waiting room"})
            JoinJobs.row(meetings, topic);

        // A row tap goes straight to the join options with the chair flag set, the row's chair pin
        // 11110002 and conference C101.
        mJobs.clickRow(meetings, "Dial-out blocked abroad");
        Bundle args = mJobs.shown(JoinMeetingOptionsFragment.class).getArguments();
        assertTrue(args.getBoolean(MeetingHelper.EXTRA_CHAIRPERSON));
        assertEquals("11110002", args.getString(MeetingHelper.EXTRA_CONFERENCE_PIN));
        assertEquals("C101", args.getString(MeetingHelper.EXTRA_CONFERENCE_ID));

        mJobs.click(R.id.drawerItemAccounts);
        ListView list = mJobs.shown(MultipleMeetmeListFragment.class).getListView();
        // The edit control inside the row opens the editor, not a tap on the row itself.
        list.getChildAt(JoinJobs.row(list, "Waiting room")).findViewById(R.id.meeting_edit).performClick();
        mJobs.shown(MultipleMeetmeEditFragment.class);
        // Chair code 11110004 confirms the editor opened the Waiting room meeting and not a
        // neighbour.
        assertEquals("11110004", mJobs.text(R.id.chairpersonCode));
        mJobs.type(R.id.accountNickname, "Team stand-up");
        mJobs.click(R.id.btnSave);
        JoinJobs.row(mJobs.shown(MultipleMeetmeListFragment.class).getListView(), "Team stand-up");

        // The name survives the account's meetings being fetched again when hosting.
        mJobs.click(R.id.drawerItemJoinMeeting);
        mJobs.click(R.id.host_meeting);
        ListView again = mJobs.shown(MultipleMeetmeListFragment.class).getListView();
        until(() -> again.getChildCount() == 4);
        JoinJobs.row(again, "Team stand-up");
        // -1 means no row contains the old topic, so the rename replaced it after the refetch
        // rather than adding a row beside it.
        assertEquals(-1, shadowOf(again).findIndexOfItemContainingText("Waiting room"));

        // A meeting tapped, then the wait cancelled and the join screen chosen before the answer.
        again.performItemClick(again.getChildAt(0), 0, again.getItemIdAtPosition(0));
        // Cancels the wait that the row tap opened, before its answer is processed.
        ShadowDialog.getLatestDialog().cancel();
        mJobs.view(R.id.drawerItemJoinMeeting).performClick();
        // Twenty rounds of 50 ms sleep plus idle, about one second, give a late answer to the
        // cancelled tap time to land; the join screen must still be shown after it.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            idle();
        }
        mJobs.shown(JoinMeetingMainFragment.class);
    }
}
