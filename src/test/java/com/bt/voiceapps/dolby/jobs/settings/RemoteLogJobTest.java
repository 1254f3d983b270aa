/*
 * Opens the in-video meeting screen directly, with the extras the video join options would pass,
 * for the chair of meeting 11110003. It then waits until the server has recorded a log entry and
 * checks the first one's message and level. The activity controller is kept in a field so that the
 * @After method can tear the screen down and then destroy the video conference singleton.
 * SettingsJobs supplies the app, the server and launch.
 */
package com.bt.voiceapps.dolby.jobs.settings;

import static com.bt.voiceapps.dolby.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bt.voiceapps.dolby.TestServer;
import com.bt.voiceapps.dolby.activity.InVideoMeetingActivity;
import com.bt.voiceapps.dolby.btconferencing.MeetingHelper;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Meeting;
import com.bt.voiceapps.dolby.video.VideoConferenceManager;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The remote log job: the line the app logs remotely as it joins a video meeting reaches the
 * server's log.
 */
public class RemoteLogJobTest extends SettingsJobs {

    /**
     * Held so that leave() can tear the screen down. It is built with Robolectric directly rather
     * than through launch, so SettingsJobs' own teardown list does not include it.
     */
    private ActivityController<InVideoMeetingActivity> mController;

    @After
    public void leave() {
        mController.pause().stop().destroy();
        // The manager is a singleton that may never have been created, hence the null check.
        // Destroying it means the next test starts without one.
        if (VideoConferenceManager.getInstance() != null)
            VideoConferenceManager.getInstance().destroy();
    }

    @Test
    public void videoJoinLogLineReachesTheServer() throws Exception {
        // Granted before the screen is built, since setup() below runs the whole create-to-resume
        // lifecycle in one call.
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The meeting lookup needs an activity. A bare Activity from launch serves, and it is
        // destroyed with the others after the test.
        Meeting meeting = TestServer.findMeeting(launch(Activity.class, null), "11110003", CHAIR_EMAIL);

        // As the video join options start the meeting.
        Bundle args = new Bundle();
        args.putString(MeetingHelper.EXTRA_CONFERENCE_PIN, "11110003");
        args.putParcelable(Meeting.EXTRA_MEETING, meeting);
        args.putString(MeetingHelper.EXTRA_PARTICIPANT_PIN, meeting.getParticipantPasscode());
        args.putBoolean(MeetingHelper.EXTRA_CHAIRPERSON, true);
        args.putString(MeetingHelper.EXTRA_CONFERENCE_ID, meeting.getConferenceid());
        Intent intent = new Intent(mApp, InVideoMeetingActivity.class)
                .putExtra(InVideoMeetingActivity.MEETING_BUNDLE, args)
                .putExtra(Meeting.EXTRA_MEETING, meeting)
                .putExtra(InVideoMeetingActivity.EXTRA_BANDWIDTH, VideoConferenceManager.VideoResolutions.HIGH.name());
        mController = Robolectric.buildActivity(InVideoMeetingActivity.class, intent).setup();

        // await polls until the supplier returns non-null. An empty list maps to null so it keeps
        // waiting, and then entry 0 is taken, so the join line must be the first thing logged
        // remotely.
        JsonObject entry = await(() -> mServer.logEntries().isEmpty() ? null : mServer.logEntries().get(0));
        assertEquals("JoinPexip:: HIGH,video.stub.test", entry.get("message").getAsString());
        assertEquals("INFO", entry.get("level").getAsString());
    }
}
