package com.bt.voiceapps.dolby.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bt.voiceapps.dolby.DolbyApplication;
import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.activity.InVideoMeetingActivity;
import com.bt.voiceapps.dolby.btconferencing.MeetingHelper;
import com.bt.voiceapps.dolby.btconferencing.api.MeetingResultResponse;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Meeting;
import com.bt.voiceapps.dolby.video.engine.VideoEngine;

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

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import stubs.conferencing.ConferencingStubServer;

/**
 * The video job: InVideoMeetingActivity, started as the video join options start it, connects
 * through VideoConferenceManager and shows the video view and the roster with the caller's line.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoJoinTest {

    private static final String CHAIR_CODE = "11110003";
    private static final String CHAIR_EMAIL = "alice@example.test";

    private DolbyApplication mApp;
    private ConferencingStubServer mServer;
    private ActivityController<InVideoMeetingActivity> mController;

    @Before
    public void setUp() throws Exception {
        mServer = new ConferencingStubServer(ConferencingStubServer.options().port(0).connectDelayMs(0).regional(false));
        mServer.start();
        mApp = (DolbyApplication) RuntimeEnvironment.getApplication();
        mApp.setDefaultBaseUrl(mServer.baseUrl());
        // The engine refuses a media join without these.
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        if (mController != null)
            mController.pause().stop().destroy();
        VideoConferenceManager manager = VideoConferenceManager.getInstance();
        if (manager != null)
            manager.destroy();
        mServer.stop();
    }

    @Test
    public void chairJoinsVideoAndSeesVideoAndRoster() throws Exception {
        Meeting meeting = findMeeting(CHAIR_CODE, CHAIR_EMAIL);

        // The arguments MeetingFragment gives the video join options, which hand them on under
        // "meeting_bundle" with the meeting and the chosen bandwidth.
        Bundle args = new Bundle();
        args.putString(MeetingHelper.EXTRA_CONFERENCE_PIN, CHAIR_CODE);
        args.putParcelable(Meeting.EXTRA_MEETING, meeting);
        args.putString(MeetingHelper.EXTRA_PARTICIPANT_PIN, meeting.getParticipantPasscode());
        args.putBoolean(MeetingHelper.EXTRA_CHAIRPERSON, meeting.getChairperson());
        args.putString(MeetingHelper.EXTRA_CONFERENCE_ID, meeting.getConferenceid());
        Intent intent = new Intent(mApp, InVideoMeetingActivity.class)
                .putExtra(InVideoMeetingActivity.MEETING_BUNDLE, args)
                .putExtra(Meeting.EXTRA_MEETING, meeting)
                .putExtra(InVideoMeetingActivity.EXTRA_BANDWIDTH, VideoConferenceManager.VideoResolutions.HIGH.name());
        mController = Robolectric.buildActivity(InVideoMeetingActivity.class, intent).setup();
        InVideoMeetingActivity activity = mController.get();

        // Start, join/video, the engine's connect, then the roster poll.
        await(() -> {
            ListView list = activity.findViewById(R.id.participantList);
            return list == null ? null : findRow(list, "Alice Chair");
        });

        VideoConferenceManager manager = VideoConferenceManager.getInstance();
        assertTrue(manager.hasJoinCompleted());
        VideoEngine engine = VideoEngine.connected();
        assertEquals("video.stub.test", engine.getHost());
        assertEquals("3003", engine.getPin());
        assertEquals(VideoConferenceManager.VideoResolutions.HIGH.getBandwidth(), engine.getBandwidth());
        assertTrue(engine.hasMedia());

        FrameLayout videoView = activity.findViewById(R.id.video_view);
        assertSame(manager.getVideoView(), videoView.getChildAt(0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.roster_view_container).getVisibility());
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
            if (rowName != null && name.equals(rowName.getText().toString()))
                return row;
        }
        return null;
    }

    /**
     * Idles the main looper until the value appears (at most 30 s), since the server answers on
     * real threads.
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
