package com.azure.android.communication.calling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.util.Base64;

import com.azure.android.communication.common.CommunicationTokenCredential;
import com.azure.android.communication.common.PhoneNumberIdentifier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private Application mApp;
    private Call mCall;
    private final List<CallState> mStates = new ArrayList<>();

    /** Starts a call the way ACSActivity does and records the state each state event finds. */
    @Before
    public void startCall() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        CallAgent agent = new CallClient().createCallAgent(mApp, new CommunicationTokenCredential(jwt()),
                new CallAgentOptions().setDisplayName("1234:731560")).get();
        StartCallOptions options = new StartCallOptions()
                .setAlternateCallerId(new PhoneNumberIdentifier("448000460000"))
                .setAudioOptions(new AudioOptions().setMuted(false));
        mCall = agent.startCall(mApp, Collections.singletonList(new PhoneNumberIdentifier("+448000460000")), options);
        mCall.addOnStateChangedListener(event -> mStates.add(mCall.getState()));
    }

    @Test
    public void callConnectsMutesHoldsSendsTonesAndHangsUp() throws Exception {
        // Nothing arrives before the main looper runs.
        assertEquals(CallState.CONNECTING, mCall.getState());
        assertTrue(mStates.isEmpty());
        idle();
        assertEquals(Arrays.asList(CallState.CONNECTING, CallState.CONNECTED), mStates);

        shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO);
        mCall.mute(mApp).get();
        assertTrue(mCall.isMuted());
        mCall.unmute(mApp).get();
        assertFalse(mCall.isMuted());

        mCall.hold().get();
        idle();
        assertEquals(CallState.LOCAL_HOLD, mCall.getState());
        mCall.resume().get();
        idle();
        assertEquals(CallState.CONNECTED, mCall.getState());

        mCall.sendDtmf(DtmfTone.ONE).get();
        mCall.sendDtmf(DtmfTone.POUND).get();
        assertEquals(Arrays.asList(DtmfTone.ONE, DtmfTone.POUND), NativeLibrary.getSentDtmfTones(mCall));

        mStates.clear();
        mCall.hangUp().get();
        idle();
        assertEquals(Arrays.asList(CallState.DISCONNECTING, CallState.DISCONNECTED), mStates);
        assertEquals(0, mCall.getCallEndReason().getCode());
        assertEquals(0, mCall.getCallEndReason().getSubcode());
    }

    @Test(expected = CallingCommunicationException.class)
    public void muteNeedsRecordAudio() {
        mCall.mute(mApp);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A token CommunicationTokenCredential accepts: three base64url parts, the payload holding exp. */
    private static String jwt() {
        long exp = System.currentTimeMillis() / 1000 + 3600;
        return encode("{\"alg\":\"HS256\",\"typ\":\"JWT\"}") + "." + encode("{\"exp\":" + exp + "}") + "." + encode("sig");
    }

    private static String encode(String text) {
        return Base64.encodeToString(text.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
