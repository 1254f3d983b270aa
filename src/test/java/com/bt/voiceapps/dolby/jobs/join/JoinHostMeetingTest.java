/*
 * Exercises the join screen's host button for users whose chair code and e-mail are already saved,
 * as a sign-in leaves them. JoinJobs starts the app with those preferences in place. One test
 * follows a chair whose account holds several meetings through the meeting list to the chair's
 * join options. The other shows that a saved single sign-on chair is sent to the sign-in screen
 * instead.
 */
package com.bt.voiceapps.dolby.jobs.join;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.ListView;

import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.btconferencing.MeetingHelper;
import com.bt.voiceapps.dolby.fragment.JoinMeetingOptionsFragment;
import com.bt.voiceapps.dolby.fragment.MultipleMeetmeListFragment;
import com.bt.voiceapps.dolby.fragment.SignInFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job: "Host my meeting" on the join screen with the chair details saved on the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class JoinHostMeetingTest {

    @Rule
    public final JoinJobs mJobs = new JoinJobs();

    @Test
    public void chairHostsOneOfTheAccountsMeetingsFromTheJoinScreen() throws Exception {
        mJobs.user("Alice Mobile", "alice@example.test");
        mJobs.saveChairDetails("11110001", "alice@example.test");
        mJobs.start(null);

        // Alice's account has four meetings, so the app lets her choose.
        mJobs.click(R.id.host_meeting);
        ListView meetings = mJobs.shown(MultipleMeetmeListFragment.class).getListView();
        // After hosting is pressed, the list and the app's stored meetings both hold four entries.
        assertEquals(4, meetings.getCount());
        assertEquals(4, mJobs.mApp.getDataManager().getAllMeetings().size());

        // clickRow waits until a row containing this text is listed, then clicks that row at its
        // position.
        mJobs.clickRow(meetings, "VoIP via ACS, dial-out allowed");
        Bundle args = mJobs.shown(JoinMeetingOptionsFragment.class).getArguments();
        assertEquals("Start your meeting", mJobs.mMain.getSupportActionBar().getTitle());
        assertTrue(args.getBoolean(MeetingHelper.EXTRA_CHAIRPERSON));
        assertEquals("11110001", args.getString(MeetingHelper.EXTRA_CONFERENCE_PIN));
        assertEquals("C100", args.getString(MeetingHelper.EXTRA_CONFERENCE_ID));
    }

    @Test
    public void savedSsoChairWithoutALiveLoginIsSentToSignIn() throws Exception {
        mJobs.user("Carol Mobile", "carol@example.test");
        mJobs.saveChairDetails("11130001", "carol@example.test");
        mJobs.start(null);

        // Hosting asks for a fresh sign-in, where sign-in itself would open the SSO page.
        mJobs.click(R.id.host_meeting);
        // shown waits for the sign-in fragment to be resumed in the content frame.
        mJobs.shown(SignInFragment.class);
    }
}
