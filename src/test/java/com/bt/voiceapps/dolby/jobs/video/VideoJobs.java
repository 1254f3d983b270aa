package com.bt.voiceapps.dolby.jobs.video;

import static com.bt.voiceapps.dolby.TestServer.idle;
import static com.bt.voiceapps.dolby.TestServer.until;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.bt.voiceapps.dolby.AppStart;
import com.bt.voiceapps.dolby.DolbyApplication;
import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.TestServer;
import com.bt.voiceapps.dolby.activity.InVideoControlActivity;
import com.bt.voiceapps.dolby.activity.InVideoMeetingActivity;
import com.bt.voiceapps.dolby.activity.MainActivity;
import com.bt.voiceapps.dolby.activity.Preferences;
import com.bt.voiceapps.dolby.activity.StartActivity;
import com.bt.voiceapps.dolby.fragment.JoinMeetingVideoOptionsFragment;
import com.bt.voiceapps.dolby.video.VideoConferenceManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.Duration;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.conferencing.ConferencingStubServer;

/**
 * The app as a user runs it for the video jobs (issue 14), a rule around each test: the stand-in
 * server on the seed data, Alice set up on a phone on Wi-Fi with camera and microphone allowed, and
 * the steps she takes from the join screen into her video meeting C102.
 */
final class VideoJobs extends ExternalResource {

    static final String CHAIR_CODE = "11110003";
    static final String PARTICIPANT_CODE = "22220003";
    static final String CONF = "C102";

    final DolbyApplication mApp = TestServer.app();
    ConferencingStubServer mServer;
    ActivityController<MainActivity> mMain;
    /** The in-video screen shown last. */
    ActivityController<? extends Activity> mCall;

    @Override
    protected void before() throws IOException {
        mServer = TestServer.start(false);
        Preferences.setBooleanPreference(mApp, StartActivity.PREF_USAGE_FIRST, false);
        Preferences.setStringPreference(mApp, Preferences.PREF_NAME, "Alice Mobile");
        Preferences.setStringPreference(mApp, Preferences.PREF_EMAIL, "alice@example.test");
        TestServer.network(ConnectivityManager.TYPE_WIFI);
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /** Closes the call screen and the video call, and stops the server. */
    @Override
    protected void after() {
        if (mCall != null && !mCall.get().isDestroyed())
            mCall.pause().stop().destroy();
        VideoConferenceManager manager = VideoConferenceManager.getInstance();
        if (manager != null)
            manager.destroy();
        mServer.stop();
    }

    /**
     * Launches the app from the home screen (the first time) and enters the code on the join
     * screen; the meeting's video join options show.
     */
    void options(String code) {
        if (mMain == null) {
            Robolectric.buildActivity(StartActivity.class, AppStart.launcherIntent(null)).setup();
            open(MainActivity.class);
        }
        click(main(), R.id.enter_passcode);
        ((TextView) main().findViewById(R.id.passcodeField)).setText(code);
        click(main(), R.id.btnContinue);
        until(() -> {
            Fragment shown = main().getFragmentManager().findFragmentById(R.id.content_frame);
            return shown instanceof JoinMeetingVideoOptionsFragment && shown.isResumed();
        });
    }

    /** Joins the meeting with video at high bandwidth and waits until the call's controls work. */
    InVideoMeetingActivity joinVideo(String code) {
        options(code);
        click(main(), R.id.option_video);
        click(main(), R.id.option_high);
        return joined(open(InVideoMeetingActivity.class));
    }

    /** Waits until the server reports the user's line and the screen enables its controls. */
    static <T extends Activity> T joined(T call) {
        until(() -> call.findViewById(R.id.mute_me_button).isEnabled());
        return call;
    }

    MainActivity main() {
        return mMain.get();
    }

    /** The user's own line in the meeting. */
    static String me() {
        return VideoConferenceManager.getInstance().getMeUserId();
    }

    /** The next screen the app started, shown as Android would show it. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T open(Class<T> type) {
        ActivityController<T> screen = Robolectric.buildActivity(type, TestServer.next(type)).setup();
        if (type == MainActivity.class)
            mMain = (ActivityController<MainActivity>) screen;
        else if (type == InVideoMeetingActivity.class || type == InVideoControlActivity.class)
            mCall = screen;
        idle();
        return screen.get();
    }

    /** The meeting as the server holds it. */
    JsonObject conference() {
        return mServer.conference(CONF);
    }

    /** A line of the meeting as the server holds it. */
    JsonObject line(String userId) {
        for (JsonElement user : conference().getAsJsonArray("User"))
            if (user.getAsJsonObject().get("userId").getAsString().equals(userId))
                return user.getAsJsonObject();
        throw new AssertionError("no line " + userId);
    }

    String state(String userId) {
        return line(userId).get("state").getAsString();
    }

    /** The screen's dialog fragment with the tag, once its dialog shows. */
    static AlertDialog dialog(Activity screen, String tag) {
        return TestServer.await(() -> {
            DialogFragment shown = (DialogFragment) screen.getFragmentManager().findFragmentByTag(tag);
            return shown == null || shown.getDialog() == null || !shown.getDialog().isShowing() ? null : (AlertDialog) shown.getDialog();
        });
    }

    /** The call timers' threads that run, one for each call screen not yet destroyed. */
    static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    static void click(Activity screen, int id) {
        TestServer.click(screen.findViewById(id));
    }

    /** Chooses an item of the screen's action bar menu. */
    static void menu(Activity screen, int id) {
        MenuItem item = menu(screen).findItem(id);
        assertTrue("not offered", item.isVisible() && item.isEnabled());
        menu(screen).performIdentifierAction(id, 0);
        idle();
    }

    static Menu menu(Activity screen) {
        // AppCompat builds the options menu on the next frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((Toolbar) screen.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    /**
     * Presses the end button of the call screen, chooses an option of the leave dialog, and closes
     * the screen if it finished.
     */
    void leave(int option) {
        Activity call = mCall.get();
        click(call, R.id.end_video_call_button);
        TestServer.choose(call, "leaveConferenceDialog", option);
        if (call.isFinishing())
            mCall.pause().stop().destroy();
    }
}
