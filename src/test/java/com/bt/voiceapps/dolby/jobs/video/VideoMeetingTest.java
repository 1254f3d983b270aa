/*
 * Runs the chair of meeting C102 through a video call, using the VideoJobs rule: joinVideo enters
 * the chair code, picks video at high bandwidth and returns the call screen once its controls are
 * enabled. Each test then presses call buttons or menu items and checks both the engine from
 * VideoEngine.connected() and the meeting as the server holds it. Engine-side effects are asserted
 * at once, while anything that needs the server's answer is polled with until(). Screens the app
 * starts, such as settings, help or the main screen, are opened from the intents it queued.
 */
package com.bt.voiceapps.dolby.jobs.video;

import static com.bt.voiceapps.dolby.TestServer.idle;
import static com.bt.voiceapps.dolby.TestServer.until;
import static com.bt.voiceapps.dolby.jobs.video.VideoJobs.click;
import static com.bt.voiceapps.dolby.jobs.video.VideoJobs.me;
import static com.bt.voiceapps.dolby.jobs.video.VideoJobs.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.TestServer;
import com.bt.voiceapps.dolby.activity.InVideoMeetingActivity;
import com.bt.voiceapps.dolby.activity.MainActivity;
import com.bt.voiceapps.dolby.activity.Preferences;
import com.bt.voiceapps.dolby.activity.SettingsActivity;
import com.bt.voiceapps.dolby.fragment.FragmentId;
import com.bt.voiceapps.dolby.fragment.HelpFragment;
import com.bt.voiceapps.dolby.video.VideoConferenceManager;
import com.bt.voiceapps.dolby.video.VideoConferenceManager.VideoStateFormat;
import com.bt.voiceapps.dolby.video.engine.VideoEngine;
import com.bt.voiceapps.dolby.view.ConferenceToggleButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Job: a video meeting, run by its chair from the call screen's controls and menu.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoMeetingTest {

    @Rule
    public final VideoJobs mJobs = new VideoJobs();

    @Test
    public void chairUsesTheCallControlsThenEndsTheMeeting() {
        // joinVideo returns only once the mute button is enabled, so the buttons clicked below are
        // live.
        InVideoMeetingActivity call = mJobs.joinVideo(VideoJobs.CHAIR_CODE);
        // The user id is read while the manager exists; once the meeting ends, getInstance()
        // returns null.
        String me = me();
        VideoEngine engine = VideoEngine.connected();
        // The bridge's room as the server gave it, with camera and microphone.
        assertEquals("3003", engine.getPin());
        assertTrue(engine.hasMedia());
        assertNotNull(TestServer.rosterRow(call, "Alice Chair"));

        // These clicks only send requests; the server's state and the toggles' checked state are
        // polled together below.
        click(call, R.id.mute_me_button);
        click(call, R.id.mute_all_button);
        // The buttons flip when the server's answers arrive.
        until(() -> mJobs.line(me).get("muted").getAsBoolean() && mJobs.conference().get("presentationMode").getAsString().equals("true")
                && ((ConferenceToggleButton) call.findViewById(R.id.mute_me_button)).isChecked()
                && ((ConferenceToggleButton) call.findViewById(R.id.mute_all_button)).isChecked());

        // Muting the self view acts on the engine's camera directly, so it is asserted straight
        // away without waiting.
        click(call, R.id.mute_selfview_button);
        assertTrue(engine.isCameraMuted());
        click(call, R.id.mute_selfview_button);
        assertFalse(engine.isCameraMuted());
        // menu() waits for the toolbar menu to be built and fails unless the item is visible and
        // enabled.
        menu(call, R.id.toggleCamera);
        assertTrue(engine.isOnRearCamera());
        // The self view is taken as the first child of the engine's view before restoreSelfView
        // toggles it off and on again.
        View selfView = ((ViewGroup) engine.getView()).getChildAt(0);
        click(call, R.id.restoreSelfView);
        assertEquals(View.GONE, selfView.getVisibility());
        click(call, R.id.restoreSelfView);
        assertEquals(View.VISIBLE, selfView.getVisibility());

        AudioManager audio = mJobs.mApp.getSystemService(AudioManager.class);
        assertTrue(audio.isSpeakerphoneOn());
        menu(call, R.id.toggleSpeaker);
        // Item 0 of the audio output chooser turns the speakerphone off.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertFalse(audio.isSpeakerphoneOn());

        menu(call, R.id.confLockMtg);
        until(() -> mJobs.conference().get("locked").getAsBoolean());
        // The timer is the confTimer item's action view; the pattern expects hours:minutes:seconds
        // within the first minute.
        TextView timer = (TextView) menu(call).findItem(R.id.confTimer).getActionView();
        until(() -> timer.getText().toString().matches("0:00:\\d\\d"));

        // Timer threads are counted before leaving, because other tests' screens in the same JVM
        // may still hold their own.
        long timers = VideoJobs.timerThreads();
        // Option 0 of the leave dialog ends the meeting for everyone: the server marks it
        // inactive, the user's line DISCONNECTED, and the app asks for the join meeting screen.
        mJobs.leave(0);
        // The call's timer stops with its screen.
        until(() -> VideoJobs.timerThreads() < timers);
        until(() -> !mJobs.conference().get("active").getAsBoolean());
        assertEquals("DISCONNECTED", mJobs.state(me));
        assertEquals(FragmentId.FRAGMENT_JOIN_MEETING.name(),
                TestServer.next(MainActivity.class).getStringExtra(MainActivity.EXTRA_START_FRAGMENT));
        // The manager is gone after the end, so the rule's after() skips destroying it.
        assertNull(VideoConferenceManager.getInstance());
    }

    @Test
    public void chairSetsLayoutAndReadsHelpAndTheVideoSettingsApplyOnTheNextJoin() {
        InVideoMeetingActivity call = mJobs.joinVideo(VideoJobs.CHAIR_CODE);

        menu(call, R.id.videoLayout);
        // open() builds the SettingsActivity the menu item queued; it is not a call screen, so
        // mCall still holds the call.
        SettingsActivity layout = mJobs.open(SettingsActivity.class);
        click(layout, R.id.video_layout_4);
        until(layout::isFinishing);
        // Choosing layout 4 sends "1:21" to the server and, once done, finishes the chooser and
        // sets the matching stage layout in the manager.
        assertEquals("1:21", mJobs.conference().get("videoLayout").getAsString());
        assertEquals(VideoStateFormat.ONE_MAIN_TWENTY_ONE_SMALL, VideoConferenceManager.getInstance().getVideoStageLayout());

        menu(call, R.id.helpMenuOption);
        SettingsActivity help = mJobs.open(SettingsActivity.class);
        assertTrue(help.getFragmentManager().findFragmentById(R.id.content_frame) instanceof HelpFragment);

        menu(call, R.id.videoCallSettings);
        SettingsActivity settings = mJobs.open(SettingsActivity.class);
        click(settings, R.id.videoSettingMuteOnJoin);
        click(settings, R.id.videoSettingShowNames);
        click(settings, R.id.videoSettingMuteSelfview);
        click(settings, R.id.audioOutputSetting);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Item 0 of the audio output chooser stores "Handset" as the default device.
        assertEquals("Handset", Preferences.getStringPreference(mJobs.mApp, Preferences.PREF_AUDIO_DEFAULT_DEVICE, ""));

        // Leaving keeps the meeting going; joining again applies the settings.
        String me = me();
        // Option 1 leaves only the chair's line, so the meeting stays active on the server.
        mJobs.leave(1);
        until(() -> mJobs.state(me).equals("DISCONNECTED"));
        assertTrue(mJobs.conference().get("active").getAsBoolean());
        // This replaces mMain with the main screen the app queued on leaving, so options() reuses
        // it instead of launching the app again.
        mJobs.open(MainActivity.class);
        mJobs.joinVideo(VideoJobs.CHAIR_CODE);
        VideoEngine engine = VideoEngine.connected();
        // The settings chosen before leaving are applied on the new join: camera muted, names
        // shown, handset audio, and the line muted on the server.
        assertTrue(engine.isCameraMuted());
        assertTrue(engine.isShowingNames());
        assertFalse(mJobs.mApp.getSystemService(AudioManager.class).isSpeakerphoneOn());
        until(() -> mJobs.line(me()).get("muted").getAsBoolean());
    }

    @Test
    public void aLayoutChangeThatFailsAfterTheChairLeftTheChooserChangesNothing() throws Exception {
        mJobs.joinVideo(VideoJobs.CHAIR_CODE);
        menu(mJobs.mCall.get(), R.id.videoLayout);
        // The chooser is built by hand, not through open(), so this test holds its controller and
        // can destroy it.
        ActivityController<SettingsActivity> layout = Robolectric.buildActivity(SettingsActivity.class, TestServer.next(SettingsActivity.class)).setup();
        // The network is lost; the chair picks a layout and leaves before the request fails.
        mJobs.mServer.stop();
        // The server is already stopped, so the layout request fails some time after this click.
        layout.get().findViewById(R.id.video_layout_4).performClick();
        layout.pause().stop().destroy();
        // Real sleeps interleaved with idling give the failing request about a second to come back
        // and its callback a chance to run on the main looper.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            idle();
        }
        // The stage layout is still ONE_MAIN_SEVEN_SMALL, so the failure that arrived after the
        // chooser was destroyed changed nothing.
        assertEquals(VideoStateFormat.ONE_MAIN_SEVEN_SMALL, VideoConferenceManager.getInstance().getVideoStageLayout());
    }

    @Test
    public void fullScreenTurnsThePhoneAndHidesTheControlsUntilTheUserGoesBack() {
        InVideoMeetingActivity call = mJobs.joinVideo(VideoJobs.CHAIR_CODE);
        menu(call, R.id.fullScreen);
        // Full screen only requests landscape; the test has to change the configuration itself.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, call.getRequestedOrientation());

        RuntimeEnvironment.setQualifiers("+land");
        // With the landscape qualifier set, recreate() rebuilds the call screen under the new
        // configuration, as a rotation would.
        call = (InVideoMeetingActivity) mJobs.mCall.recreate().get();
        idle();
        assertFalse(call.getSupportActionBar().isShowing());
        assertEquals(View.GONE, call.findViewById(R.id.conference_controls).getVisibility());
        assertEquals(View.GONE, call.findViewById(R.id.roster_view_container).getVisibility());
        // The recreated screen puts the manager's existing video view back as the first child of
        // its video container.
        assertSame(VideoConferenceManager.getInstance().getVideoView(), ((ViewGroup) call.findViewById(R.id.video_view)).getChildAt(0));

        click(call, R.id.backToStandardView);
        assertTrue(call.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, call.findViewById(R.id.conference_controls).getVisibility());
        // Going back restores the bar and controls, returns the orientation to the sensor, and the
        // engine stays connected across the recreation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, call.getRequestedOrientation());
        assertTrue(VideoEngine.connected().isConnected());
    }
}
