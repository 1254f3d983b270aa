package com.bt.voiceapps.dolby.jobs.join;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;

import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.btconferencing.MeetingHelper;
import com.bt.voiceapps.dolby.fragment.JoinMeetingOptionsFragment;
import com.bt.voiceapps.dolby.fragment.JoinMeetingViaPasscodeFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job: a btmeetme:// link opens the passcode screen filled in, and joins from there.
 */
@RunWith(RobolectricTestRunner.class)
public class JoinByLinkTest {

    @Rule
    public final JoinJobs mJobs = new JoinJobs();

    @Test
    public void linkJoinsFromThePasscodeScreenItFills() throws Exception {
        mJobs.user("Dave Guest", "dave@example.test");
        mJobs.start("btmeetme://22220001");

        mJobs.shown(JoinMeetingViaPasscodeFragment.class);
        assertEquals("22220001", mJobs.text(R.id.passcodeField));
        mJobs.click(R.id.btnContinue);

        Bundle args = mJobs.shown(JoinMeetingOptionsFragment.class).getArguments();
        // A participant code that arrives by link joins without the chair flag.
        assertFalse(args.getBoolean(MeetingHelper.EXTRA_CHAIRPERSON));
        assertEquals("22220001", args.getString(MeetingHelper.EXTRA_CONFERENCE_PIN));
        assertEquals("C100", args.getString(MeetingHelper.EXTRA_CONFERENCE_ID));
    }
}
