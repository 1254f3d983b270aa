package com.bt.voiceapps.dolby.jobs.settings;

import static com.bt.voiceapps.dolby.TestServer.await;
import static com.bt.voiceapps.dolby.TestServer.idle;
import static com.bt.voiceapps.dolby.TestServer.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.bt.voiceapps.dolby.DolbyApplication;
import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.TestServer;
import com.bt.voiceapps.dolby.activity.MainActivity;
import com.bt.voiceapps.dolby.activity.Preferences;
import com.bt.voiceapps.dolby.activity.StartActivity;
import com.bt.voiceapps.dolby.btconferencing.api.BTConferencingAuthHelper;
import com.bt.voiceapps.dolby.btconferencing.api.MeetingAllResultResponse;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Meeting;
import com.bt.voiceapps.dolby.util.EmailHandler;
import com.bt.voiceapps.dolby.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;
import ch.qos.logback.core.android.AndroidContextUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.slf4j.LoggerFactory;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import stubs.conferencing.ConferencingStubServer;

/**
 * Shared start for the settings, help, about, invite, calendar and log jobs: the stand-in server,
 * the app started from its launcher activity as a user who has set it up, and the screens it shows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SettingsJobs {

    static final String CHAIR_CODE = "11110001";
    static final String CHAIR_EMAIL = "alice@example.test";

    protected DolbyApplication mApp;
    protected ConferencingStubServer mServer;
    private final List<ActivityController<?>> mControllers = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        mServer = TestServer.start(false);
        mApp = TestServer.app();
        // Each test gets a new app with its own files directory, but what the log back end and
        // the FileProvider set up once per process stays: set them up again as the app's new
        // process would, so that the app log lands where the support e-mail zips it from.
        LoggerContext logging = (LoggerContext) LoggerFactory.getILoggerFactory();
        logging.reset();
        new AndroidContextUtil(mApp).setupProperties(logging);
        new ContextInitializer(logging).autoConfig();
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @After
    public void stopServer() {
        for (ActivityController<?> controller : mControllers)
            controller.pause().stop().destroy();
        mServer.stop();
    }

    /**
     * Starts the app through its launcher intent, past the splash, as a user who set it up before
     * (with what the setup screen stores), and returns the main screen it opens.
     */
    protected MainActivity startApp() {
        Preferences.setStringPreference(mApp, Preferences.PREF_NAME, "Alice Chair");
        Preferences.setStringPreference(mApp, Preferences.PREF_EMAIL, CHAIR_EMAIL);
        Preferences.setStringPreference(mApp, Preferences.PREF_MOBILE_COUNTRY, "United Kingdom");
        Preferences.setStringPreference(mApp, Preferences.PREF_MOBILE_COUNTRY_PREFIX, "+44");
        Preferences.setBooleanPreference(mApp, StartActivity.PREF_USAGE_FIRST, false);
        Intent launcher = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        launch(StartActivity.class, launcher);
        return (MainActivity) next(MainActivity.class);
    }

    /** Builds and shows an activity, destroyed after the test. */
    protected <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        mControllers.add(controller);
        return controller.get();
    }

    /** Waits for the activity the app starts, checks its class and shows it. */
    protected Activity next(Class<? extends Activity> expected) {
        return launch(expected, TestServer.next(expected));
    }

    /**
     * Signs the seed's chair in as the app does after a chair lookup: it stores the chair details
     * and the account's branding (the invitation switch is waited for), and keeps the account's
     * meetings.
     */
    protected void signInChair(Activity activity) {
        Meeting meeting = TestServer.findMeeting(activity, CHAIR_CODE, CHAIR_EMAIL);
        BTConferencingAuthHelper auth = new BTConferencingAuthHelper(activity);
        auth.saveChairDetails(meeting.getConferenceid(), CHAIR_CODE, CHAIR_EMAIL, "Alice Chair", meeting.getParticipantPasscode());
        AtomicReference<Boolean> all = new AtomicReference<>();
        auth.findAll(CHAIR_CODE, CHAIR_EMAIL, meeting, new Reply<MeetingAllResultResponse>() {
            @Override
            public void success(MeetingAllResultResponse body, Response response) {
                all.set(true);
            }
        });
        await(all::get);
        until(() -> Preferences.isPreferenceSet(Preferences.PREF_SUPRESS_INVITE, mApp));
    }

    /**
     * Sends the support e-mail from the help screen, with an e-mail app installed, and returns the
     * text of each file in the zipped logs it attaches through the app's FileProvider.
     */
    protected Map<String, String> supportEmailLogs(MainActivity main) throws Exception {
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        filter.addDataType(EmailHandler.MIME_TYPE_RFC822);
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(mail, filter);

        main.findViewById(R.id.drawerItemHelp).performClick();
        idle();
        assertTrue(main.findViewById(R.id.helpEmailbtn).isEnabled());
        main.findViewById(R.id.helpEmailbtn).performClick();
        return emailedLogs();
    }

    /**
     * The text of each file in the zipped logs that the support e-mail the app started attaches
     * through the app's FileProvider.
     */
    protected Map<String, String> emailedLogs() throws Exception {
        Intent chooser = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(EmailHandler.MIME_TYPE_RFC822, email.getType());
        assertArrayEquals(new String[] {"support@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        List<Uri> streams = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        File zipped = new File(mApp.getFilesDir(), LogUtil.MEETME_LOG_ZIP);
        assertEquals(List.of(FileProvider.getUriForFile(mApp, "com.bt.voiceapps.dolby.provider", zipped)), streams);

        Map<String, String> files = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipped))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
                files.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
        }
        return files;
    }

    /** The text a text view shows. */
    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits for a text view to show a text, and returns it. */
    protected static String awaitText(Activity activity, int id) {
        return await(() -> {
            TextView view = activity.findViewById(id);
            return view == null || view.length() == 0 ? null : view.getText().toString();
        });
    }

    /** A Retrofit callback that fails the test on an error. */
    private abstract static class Reply<T> implements Callback<T> {
        @Override
        public void failure(RetrofitError error) {
            throw new AssertionError("request failed", error);
        }
    }
}
