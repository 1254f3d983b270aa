package com.bt.voiceapps.dolby.jobs.call;

import static com.bt.voiceapps.dolby.jobs.call.CallJobs.CHAIR_CODE;
import static com.bt.voiceapps.dolby.jobs.call.CallJobs.CHAIR_EMAIL;
import static com.bt.voiceapps.dolby.jobs.call.CallJobs.CONF;
import static com.bt.voiceapps.dolby.jobs.call.CallJobs.PARTICIPANT_CODE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

import com.azure.android.communication.calling.Call;
import com.azure.android.communication.calling.CallState;
import com.azure.android.communication.calling.DtmfTone;
import com.azure.android.communication.calling.NativeLibrary;
import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.TestServer;
import com.bt.voiceapps.dolby.activity.ACSActivity;
import com.bt.voiceapps.dolby.activity.StartActivity;
import com.bt.voiceapps.dolby.view.MuteConferenceButton;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Jobs 1 and 2 of the VoIP call: joining from the join options, and the caller's own audio.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = CallJobs.TALL_PHONE)
public class CallJoinAndAudioTest {

    @Rule
    public final CallJobs mJobs = new CallJobs();

    @Test
    public void participantJoinsByVoipFromTheJoinOptions() throws Exception {
        ACSActivity call = mJobs.startVoip(PARTICIPANT_CODE, null, "Pat Mobile");
        // No chair has joined yet, so the participant waits on the connecting screen.
        TextView connecting = mJobs.await(() -> call.findViewById(R.id.option_connecting));
        assertEquals("Joining the meeting…", connecting.getText().toString());
        assertEquals("Using mobile data", ((TextView) call.findViewById(R.id.option_using)).getText().toString());

        mJobs.mServer.addParty(CONF, "CHAIR", "PSTN", "Alice Chair", "+442079460001");
        mJobs.await(() -> CallJobs.row(call, "Pat Mobile"));
        assertEquals(View.GONE, call.findViewById(R.id.connecting_view_container).getVisibility());
        assertEquals(CallState.CONNECTED, NativeLibrary.getLastCall().getState());
        assertEquals("Meeting of Alice Chair", call.getTitle().toString());
        // The timer counts from the meeting's start, once a second.
        String time = call.getSupportActionBar().getSubtitle().toString();
        assertTrue(time.matches("0:\\d\\d:\\d\\d"));
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(time, call.getSupportActionBar().getSubtitle().toString());

        // The call runs in the foreground with its notification, and the launcher goes back to it.
        assertNotNull(shadowOf(mJobs.inCallService()).getLastForegroundNotification());
        mJobs.open(StartActivity.class, null);
        mJobs.next(ACSActivity.class);
    }

    @Test
    public void aJoinTheServerTurnsDownShowsTheErrorAndTryAgainJoinsAfresh() {
        ACSActivity call = mJobs.startVoip(PARTICIPANT_CODE, null, "Pat Mobile");
        // Held while no chair is in, which the app sees before the server turns the line down.
        String line = mJobs.await(() -> ReflectionHelpers.getField(call, "mMeUID"));
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        mJobs.mServer.reject(CONF, line);
        TestServer.choose(call, "joinErrorDialog", 1);
        // Trying again holds the phone awake with a new lock, the first one let go.
        mJobs.await(() -> ShadowPowerManager.getLatestWakeLock() != first);
        assertFalse(first.isHeld());
    }

    @Test
    public void participantMutesOnJoinThenUnmutesHereAndOnTheServer() throws Exception {
        ACSActivity call = mJobs.startVoip(PARTICIPANT_CODE, null, "Pat Mobile");
        mJobs.<View>await(() -> call.findViewById(R.id.btnMuteOnJoin)).performClick();
        mJobs.mServer.addParty(CONF, "CHAIR", "PSTN", "Alice Chair", "+442079460001");
        mJobs.await(() -> CallJobs.row(call, "Pat Mobile"));
        Call acs = NativeLibrary.getLastCall();
        MuteConferenceButton mute = call.findViewById(R.id.confMuteMe);
        mJobs.await(acs::isMuted);
        assertTrue(mute.isChecked());

        mute.performClick();
        mJobs.await(() -> !acs.isMuted());
        assertFalse(mute.isChecked());
        mute.performClick();
        mJobs.await(acs::isMuted);
        mute.performClick();
        mJobs.await(() -> !acs.isMuted());

        // Muted by mute-all, the line is unmuted on the server, which lets guests do so here.
        mJobs.mServer.setProperty(CONF, "presentationMode", "true");
        mJobs.await(mute::isChecked);
        mute.performClick();
        mJobs.await(() -> !mute.isChecked());
        assertFalse(mJobs.line("userId", mJobs.meUserId()).get("muted").getAsBoolean());
        assertFalse(acs.isMuted());
    }

    @Test
    public void chairPicksTheAudioRouteIsHeldWhileFocusIsLostAndSendsTones() throws Exception {
        ACSActivity call = mJobs.join(CHAIR_CODE, CHAIR_EMAIL, "Alice Mobile");
        Call acs = NativeLibrary.getLastCall();
        AudioManager audio = call.getSystemService(AudioManager.class);

        // Handset and speaker, and Bluetooth once a headset is connected.
        call.findViewById(R.id.confSpeaker).performClick();
        AlertDialog routes = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, shadowOf(routes).getItems().length);
        shadowOf(routes).clickOnItem(1);
        assertTrue(audio.isSpeakerphoneOn());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        call.findViewById(R.id.confSpeaker).performClick();
        routes = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bluetooth", shadowOf(routes).getItems()[2].toString());
        shadowOf(routes).clickOnItem(2);
        assertTrue(audio.isBluetoothScoOn());
        call.findViewById(R.id.confSpeaker).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertFalse(audio.isSpeakerphoneOn());
        assertFalse(audio.isBluetoothScoOn());

        // Another app takes the audio for a while: the call is held, then resumed.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        mJobs.await(() -> acs.getState() == CallState.LOCAL_HOLD);
        assertEquals(View.VISIBLE, call.findViewById(R.id.in_conference_on_hold).getVisibility());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        mJobs.await(() -> acs.getState() == CallState.CONNECTED);
        assertEquals(View.GONE, call.findViewById(R.id.in_conference_on_hold).getVisibility());

        // The keypad sends each key as a tone; each goes out on a pool thread of its own, so the
        // keys are pressed one after the other, as a user does.
        CallJobs.menu(call, R.id.dtmfKeypad);
        Dialog keypad = ShadowDialog.getLatestDialog();
        keypad.findViewById(R.id.one_btn).performClick();
        mJobs.await(() -> NativeLibrary.getSentDtmfTones(acs).size() == 1);
        keypad.findViewById(R.id.hash_btn).performClick();
        mJobs.await(() -> NativeLibrary.getSentDtmfTones(acs).size() == 2);
        assertEquals(Arrays.asList(DtmfTone.ONE, DtmfTone.POUND), NativeLibrary.getSentDtmfTones(acs));
        assertEquals("1#", ((TextView) keypad.findViewById(R.id.dtmfCodes)).getText().toString());
    }
}
