package com.bt.voiceapps.dolby.jobs.dial;

import static com.bt.voiceapps.dolby.TestServer.await;
import static com.bt.voiceapps.dolby.TestServer.click;
import static com.bt.voiceapps.dolby.TestServer.idle;
import static com.bt.voiceapps.dolby.TestServer.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bt.voiceapps.dolby.AppStart;
import com.bt.voiceapps.dolby.DolbyApplication;
import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.TestServer;
import com.bt.voiceapps.dolby.activity.MainActivity;
import com.bt.voiceapps.dolby.activity.Preferences;
import com.bt.voiceapps.dolby.activity.SetupActivity;
import com.bt.voiceapps.dolby.activity.StartActivity;
import com.bt.voiceapps.dolby.fragment.JoinMeetingOptionsFragment;
import com.bt.voiceapps.dolby.service.NumberUpdateService;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.conferencing.ConferencingStubServer;

/**
 * Issue 13's shared steps, a rule around each test: the stand-in server, the app's start for a
 * user who has been through setup, and joining a meeting by passcode up to the join options.
 */
final class DialJobs extends ExternalResource {

    final DolbyApplication mApp = TestServer.app();
    ConferencingStubServer mServer;
    private final List<ActivityController<?>> mControllers = new ArrayList<>();

    @Override
    protected void before() throws IOException {
        mServer = TestServer.start(false);
        shadowOf(mApp).grantPermissions(Manifest.permission.CALL_PHONE);
    }

    /**
     * Destroys the activities (which stops their pollers) and the server.
     */
    @Override
    protected void after() {
        for (ActivityController<?> controller : mControllers) {
            if (!controller.get().isDestroyed())
                controller.pause().stop().destroy();
        }
        mServer.stop();
    }

    /**
     * Launches the app through the manifest's launcher intent on first use, runs the number update
     * it starts, stores what the setup screens store and opens the main screen as setup ends.
     */
    MainActivity start(String name, String email, String mobileCountry) {
        launch(StartActivity.class, AppStart.launcherIntent(null));
        Intent update = await(() -> shadowOf(mApp).getNextStartedService());
        assertEquals(NumberUpdateService.class.getName(), update.getComponent().getClassName());
        Robolectric.buildService(NumberUpdateService.class, update).create().startCommand(0, 1);
        TestServer.next(SetupActivity.class);
        // The service loads the bundled numbers on its own thread.
        until(() -> !mApp.getDataManager().getCountryByName("United Kingdom").getDialInNumbers().isEmpty());

        // As SetupAccountFragment saves the user's details (mobile data allowed).
        Preferences.setStringPreference(mApp, Preferences.PREF_NAME, name);
        Preferences.setStringPreference(mApp, Preferences.PREF_EMAIL, email);
        Preferences.setStringPreference(mApp, Preferences.PREF_CHAIRPERSON_EMAIL, email);
        Preferences.setStringPreference(mApp, Preferences.PREF_MOBILE_COUNTRY, mobileCountry);
        Preferences.setStringPreference(mApp, Preferences.PREF_MOBILE_NUMBER, "");
        Preferences.setBooleanPreference(mApp, Preferences.PREF_USE_MOBILE_DATA, true);
        Preferences.setBooleanPreference(mApp, StartActivity.PREF_USAGE_FIRST, false);
        return launch(MainActivity.class, new Intent(mApp, MainActivity.class));
    }

    /**
     * Enters the passcode on the join screen and waits for the join options.
     */
    void join(MainActivity main, String passcode) {
        click(main.findViewById(R.id.enter_passcode));
        ((EditText) main.findViewById(R.id.passcodeField)).setText(passcode);
        click(main.findViewById(R.id.btnContinue));
        awaitShown(main, JoinMeetingOptionsFragment.class);
    }

    /**
     * The chair starts the meeting from another device, without a line of its own.
     */
    void chairStartsElsewhere(String chairCode, String chairEmail, String conferenceId) throws IOException {
        request("GET", "/v1/meeting/find?passcode=" + chairCode + "&email=" + chairEmail);
        request("PUT", "/v1/conference/" + conferenceId + "?asn=true");
    }

    private void request(String method, String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(mServer.baseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("apikey", "app-mobile");
        connection.setRequestProperty("X-Stub-Caller", "chair-desk");
        assertEquals(200, connection.getResponseCode());
    }

    /**
     * Builds and shows an activity the app started, and finishes it with the test.
     */
    <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        mControllers.add(controller);
        return controller.get();
    }

    <T extends Activity> T recreate(T screen) {
        return TestServer.recreate(mControllers, screen);
    }

    static Fragment content(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Waits until the activity shows a resumed fragment of the class.
     */
    static void awaitShown(Activity activity, Class<? extends Fragment> cls) {
        until(() -> cls.isInstance(content(activity)) && content(activity).isResumed());
    }

    /**
     * Taps the row at the position, as a user does.
     */
    static void clickRow(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Lets the pollers run for a while, idling the looper.
     */
    static void idleFor(long millis) {
        for (long waited = 0; waited < millis; waited += 100) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
