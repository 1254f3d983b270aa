package com.bt.voiceapps.dolby.jobs.settings;

import static com.bt.voiceapps.dolby.TestServer.await;
import static com.bt.voiceapps.dolby.TestServer.until;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.bt.voiceapps.dolby.AppStart;
import com.bt.voiceapps.dolby.DolbyApplication;
import com.bt.voiceapps.dolby.TestServer;
import com.bt.voiceapps.dolby.activity.Preferences;
import com.bt.voiceapps.dolby.activity.StartActivity;
import com.bt.voiceapps.dolby.util.CrashReportHandler;

import java.io.File;
import java.nio.file.Files;

import org.acra.ACRA;
import org.acra.sender.SenderService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * The crash report job: a report reaches the app's crash handler through the crash reporter's
 * sender service, is written to the crash log without personal details, and at the next start the
 * crash dialog e-mails it to support with the logs.
 */
public class CrashJobTest extends SettingsJobs {

    private static final String[] REPORTER_STATE = {"mApplication", "errorReporterSingleton", "configProxy"};
    private final Object[] mSavedReporter = new Object[REPORTER_STATE.length];
    private Thread.UncaughtExceptionHandler mSavedHandler;

    /**
     * The crash reporter starts once per process, bound to the first app, but each test gets a new
     * app: start it again on this test's app through the app's own start-up, as a new process
     * would, and put the process-wide state back afterwards.
     */
    @Before
    public void startCrashReporter() {
        for (int i = 0; i < REPORTER_STATE.length; i++)
            mSavedReporter[i] = ReflectionHelpers.getStaticField(ACRA.class, REPORTER_STATE[i]);
        mSavedHandler = Thread.getDefaultUncaughtExceptionHandler();
        ReflectionHelpers.setStaticField(ACRA.class, "mApplication", null);
        ReflectionHelpers.callInstanceMethod(new DolbyApplication(), "attachBaseContext",
                ReflectionHelpers.ClassParameter.from(Context.class, mApp.getBaseContext()));
    }

    @After
    public void restoreCrashReporter() {
        for (int i = 0; i < REPORTER_STATE.length; i++)
            ReflectionHelpers.setStaticField(ACRA.class, REPORTER_STATE[i], mSavedReporter[i]);
        Thread.setDefaultUncaughtExceptionHandler(mSavedHandler);
    }

    @Test
    public void crashReportIsWrittenToTheCrashLogThatTheNextStartOffersToEmail() throws Exception {
        startApp();
        ACRA.getErrorReporter().handleSilentException(new IllegalStateException("Settings stopped"));
        // The reporter stores the report and starts its sender service, which runs the app's
        // handler on the service's own thread.
        Intent sender = await(() -> shadowOf(mApp).getNextStartedService());
        Robolectric.buildService(SenderService.class, sender).create().startCommand(0, 1);
        File crashLog = new File(mApp.getFilesDir(), CrashReportHandler.CRASH_LOGS_FILENAME);
        // Written in one go once it is sanitised.
        until(() -> crashLog.length() > 0);
        String report = Files.readString(crashLog.toPath());
        assertTrue(report.contains("java.lang.IllegalStateException: Settings stopped"));
        assertFalse(report.contains("Alice Chair"));
        assertTrue(Preferences.getBooleanPreference(mApp, CrashReportHandler.PREFERENCE_SHOW_CRASH_DIALOG, false));

        // The next start offers the crash dialog before the main screen; its second option
        // e-mails the logs to support.
        StartActivity start = launch(StartActivity.class, AppStart.launcherIntent(null));
        TestServer.choose(start, "APP_CRASH_DIALOG", 1);
        String log = emailedLogs().get("app.log");
        assertTrue(log.contains("===== CRASH LOGS ====="));
        assertTrue(log.contains("java.lang.IllegalStateException: Settings stopped"));
        // Appended once: the crash log is gone.
        assertFalse(crashLog.exists());
    }
}
