package com.bt.voiceapps.dolby.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.azure.android.communication.calling.CallState;
import com.azure.android.communication.calling.NativeLibrary;
import com.bt.voiceapps.dolby.DolbyApplication;
import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.btconferencing.MeetingHelper;
import com.bt.voiceapps.dolby.btconferencing.api.MeetingResultResponse;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Meeting;
import com.bt.voiceapps.dolby.service.ConferenceHelper;
import com.bt.voiceapps.dolby.service.InCallService;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import stubs.conferencing.ConferencingStubServer;

/**
 * The VoIP job: ACSActivity, started with a meeting's extras, joins through the stand-in server and
 * the calling engine's stand-in and shows the roster with the caller's own line.
 */
@RunWith(RobolectricTestRunner.class)
public class ACSActivityTest {

    private static final String CHAIR_CODE = "11110001";
    private static final String CHAIR_EMAIL = "alice@example.test";

    private DolbyApplication mApp;
    private ConferencingStubServer mServer;
    private ActivityController<ACSActivity> mController;
    private ServiceController<InCallService> mService;

    @Before
    public void setUp() throws Exception {
        mServer = new ConferencingStubServer(ConferencingStubServer.options().port(0).connectDelayMs(0).regional(false));
        mServer.start();
        mApp = (DolbyApplication) RuntimeEnvironment.getApplication();
        mApp.setDefaultBaseUrl(mServer.baseUrl());
        // Call.mute and unmute check the microphone permission.
        shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        if (mController != null)
            mController.pause().stop().destroy();
        if (mService != null)
            mService.destroy();
        mServer.stop();
    }

    @Test
    public void chairJoinsAndSeesOwnLineInRoster() throws Exception {
        // The name the app pushes to its own line once the server reports it.
        Preferences.setStringPreference(mApp, Preferences.PREF_NAME, "Alice Mobile");
        Meeting meeting = findMeeting(CHAIR_CODE, CHAIR_EMAIL);

        // The extras MeetingFragment hands on to the join options, which start ACSActivity.
        Intent intent = new Intent(mApp, ACSActivity.class)
                .putExtra(MeetingHelper.EXTRA_CONFERENCE_PIN, CHAIR_CODE)
                .putExtra(Meeting.EXTRA_MEETING, meeting)
                .putExtra(MeetingHelper.EXTRA_PARTICIPANT_PIN, meeting.getParticipantPasscode())
                .putExtra(MeetingHelper.EXTRA_CHAIRPERSON, meeting.getChairperson())
                .putExtra(MeetingHelper.EXTRA_CONFERENCE_ID, meeting.getConferenceid());
        mController = Robolectric.buildActivity(ACSActivity.class, intent).setup();
        ACSActivity activity = mController.get();

        // Start, join/sip, the call, the join poll until Me is CONNECTED, then the roster poll.
        await(() -> {
            ListView list = activity.findViewById(R.id.participantList);
            return list == null ? null : findRow(list, "Alice Mobile");
        });

        assertEquals(View.GONE, activity.findViewById(R.id.connecting_view_container).getVisibility());
        assertNotNull(mApp.getDataManager().getProperty(ConferenceHelper.PROPERTY_ME_USERID));
        assertEquals(CallState.CONNECTED, NativeLibrary.getLastCall().getState());

        // The call is held in the foreground while it runs.
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(InCallService.class.getName(), started.getComponent().getClassName());
        mService = Robolectric.buildService(InCallService.class, started).create().startCommand(0, 1);
        assertTrue(InCallService.in_conference);
        assertNotNull(shadowOf(mService.get()).getLastForegroundNotification());
    }

    /**
     * Looks the meeting up as the app does, which also makes this device the chair on the server.
     */
    private Meeting findMeeting(String passcode, String email) throws InterruptedException {
        AtomicReference<Meeting> found = new AtomicReference<>();
        mApp.getBTConferencingAPI().findMeeting(passcode, email, null, null, new Callback<MeetingResultResponse>() {
            @Override
            public void success(MeetingResultResponse response, Response httpResponse) {
                found.set(response.getMeetingResult().getMeeting());
            }

            @Override
            public void failure(RetrofitError error) {
                throw new AssertionError("find failed", error);
            }
        });
        return await(found::get);
    }

    private static View findRow(ListView list, String name) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView rowName = row.findViewById(R.id.roster_name);
            if (name.equals(rowName.getText().toString()))
                return row;
        }
        return null;
    }

    /**
     * The server is answered on real threads and the replies run on the main looper, so this idles
     * the looper until the value appears (at most 30 s).
     */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null)
                return result;
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }
}
