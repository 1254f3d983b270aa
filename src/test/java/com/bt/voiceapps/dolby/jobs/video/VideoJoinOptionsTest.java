/*
 * Drives the join options a video meeting offers, through the VideoJobs rule, which starts the
 * server and sets Alice up on Wi-Fi with camera and microphone allowed before each test. options()
 * launches the app and enters a code; each test then clicks option rows and checks which rows are
 * VISIBLE or GONE and what the intent queued for the next screen carries, read through
 * TestServer.next without opening that screen. Server answers and screen changes arrive later, so
 * waits go through until() or idle().
 */
package com.bt.voiceapps.dolby.jobs.video;

import static com.bt.voiceapps.dolby.TestServer.idle;
import static com.bt.voiceapps.dolby.TestServer.until;
import static com.bt.voiceapps.dolby.jobs.video.VideoJobs.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.TestServer;
import com.bt.voiceapps.dolby.activity.InVideoControlActivity;
import com.bt.voiceapps.dolby.activity.InVideoMeetingActivity;
import com.bt.voiceapps.dolby.activity.MainActivity;
import com.bt.voiceapps.dolby.activity.Preferences;
import com.bt.voiceapps.dolby.btconferencing.MeetingHelper;
import com.bt.voiceapps.dolby.fragment.JoinMeetingOptionsFragment;
import com.bt.voiceapps.dolby.video.engine.VideoEngine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Job: the video join options of a video meeting.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoJoinOptionsTest {

    /**
     * JUnit runs the rule's before() ahead of each test and its after() once the test ends, so the
     * server and the preferences are set up anew for every test.
     */
    @Rule
    public final VideoJobs mJobs = new VideoJobs();

    @Test
    public void chairJoinsWithABandwidthThatIsRememberedWhenAsked() {
        mJobs.options(VideoJobs.CHAIR_CODE);
        MainActivity main = mJobs.main();
        assertEquals(main.getString(R.string.option_control), text(main, R.id.controlLabel));
        // No bandwidth has been remembered yet, so the row for changing it stays hidden.
        assertEquals(View.GONE, main.findViewById(R.id.changeBandwidthLayout).getVisibility());

        click(main, R.id.option_video);
        // Choosing video swaps the main options for the bandwidth choice, which hides mainLayout.
        assertEquals(View.GONE, main.findViewById(R.id.mainLayout).getVisibility());
        // Ticking this before choosing a bandwidth stores the choice, so the second join in this
        // test is not asked again.
        click(main, R.id.rememberBandwidth);
        click(main, R.id.option_high);
        Intent video = TestServer.next(InVideoMeetingActivity.class);
        assertEquals("HIGH", video.getStringExtra(InVideoMeetingActivity.EXTRA_BANDWIDTH));
        Bundle args = video.getBundleExtra(InVideoMeetingActivity.MEETING_BUNDLE);
        assertTrue(args.getBoolean(MeetingHelper.EXTRA_CHAIRPERSON));
        assertEquals(VideoJobs.CONF, args.getString(MeetingHelper.EXTRA_CONFERENCE_ID));

        // The next time the app is used the choice is not asked for, and the join uses it.
        mJobs.mMain = null;
        // With mMain cleared, options() launches the app from the start screen again, as a new use
        // of the app would.
        mJobs.options(VideoJobs.CHAIR_CODE);
        main = mJobs.main();
        assertEquals(View.VISIBLE, main.findViewById(R.id.changeBandwidthLayout).getVisibility());
        assertEquals("Video bandwidth: High", text(main, R.id.videoBandwidthLabel));
        click(main, R.id.option_video);
        // The screen is opened by hand from the queued intent; joined() waits until its mute
        // button is enabled.
        VideoJobs.joined(mJobs.open(InVideoMeetingActivity.class));
        // The second join's intent carries no bandwidth extra, so the 1264 the engine reports has
        // to come from the remembered preference.
        assertFalse(mJobs.mCall.get().getIntent().hasExtra(InVideoMeetingActivity.EXTRA_BANDWIDTH));
        assertEquals(1264, VideoEngine.connected().getBandwidth());
    }

    @Test
    public void permissionsAndMobileDataGateVideoAndControlAndAudioStaysOpen() {
        // This overrides the rule's Wi-Fi network and granted permissions, which were set before
        // the test ran.
        shadowOf(mJobs.mApp).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        TestServer.network(ConnectivityManager.TYPE_MOBILE);
        mJobs.options(VideoJobs.PARTICIPANT_CODE);
        MainActivity main = mJobs.main();
        assertEquals(main.getString(R.string.option_viewOnly), text(main, R.id.controlLabel));
        // The first id must be shown and the rest hidden: video shows its plain disabled row, not
        // the mobile-data one, because the permissions gate it.
        assertShown(main, R.id.option_video_disabled, R.id.option_video, R.id.option_video_disabled_3G);
        assertShown(main, R.id.option_control_3g_disabled, R.id.option_control);

        // Allowing mobile data opens control; video still waits for the permissions.
        click(main, R.id.option_control_3g_disabled);
        // The latest AlertDialog is the mobile-data prompt; its title confirms it before its
        // positive button is pressed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.join_meeting_update_mobile_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the button posted, which stores PREF_USE_MOBILE_DATA and updates
        // the rows.
        idle();
        assertTrue(Preferences.getBooleanPreference(main, Preferences.PREF_USE_MOBILE_DATA, false));
        assertShown(main, R.id.option_control, R.id.option_control_3g_disabled);
        assertShown(main, R.id.option_video_disabled, R.id.option_video);

        // Granted in the system settings, seen on return.
        shadowOf(mJobs.mApp).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Pausing and resuming runs the screen's resume path again, where the newly granted
        // permissions are seen.
        mJobs.mMain.pause().resume();
        assertShown(main, R.id.option_video, R.id.option_video_disabled, R.id.option_video_disabled_3G);

        click(main, R.id.option_control);
        Bundle args = TestServer.next(InVideoControlActivity.class).getBundleExtra(InVideoControlActivity.MEETING_BUNDLE);
        assertEquals(VideoJobs.PARTICIPANT_CODE, args.getString(MeetingHelper.EXTRA_CONFERENCE_PIN));

        click(main, R.id.option_audio);
        // The audio option replaces the video options with the audio join options fragment, which
        // shows only after the main looper runs, hence the wait.
        until(() -> main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof JoinMeetingOptionsFragment);
    }

    /** The first view is shown and the others are not. */
    private static void assertShown(MainActivity main, int shown, int... hidden) {
        // Only VISIBLE counts as shown and only GONE as hidden, so an INVISIBLE view fails both
        // checks.
        assertEquals(View.VISIBLE, main.findViewById(shown).getVisibility());
        for (int id : hidden)
            assertEquals(View.GONE, main.findViewById(id).getVisibility());
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
