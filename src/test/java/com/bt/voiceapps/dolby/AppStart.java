package com.bt.voiceapps.dolby;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import stubs.conferencing.ConferencingStubServer;

/**
 * The app's start: the host's part of a phone. Starts the stand-in server, launches the app
 * through its launcher intent (or the btmeetme:// link in -Dlink), runs it until it settles, then
 * prints the activity shown with its visible texts and saves a screenshot in target/. Not a test:
 * run it with {@code mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ConferencingStubServer server = new ConferencingStubServer(ConferencingStubServer.options());
        try {
            server.start();
        } catch (IOException e) {
            // The regional listener needs port 80 on 127.0.0.2
            server = new ConferencingStubServer(ConferencingStubServer.options().regional(false));
            server.start();
        }
        try {
            Activity activity = launch(launcherIntent(System.getProperty("link")));
            System.out.println("Shown: " + activity.getClass().getName());
            View decor = activity.getWindow().getDecorView();
            printTexts(decor);
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream("target/app-start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/app-start.png");
        } finally {
            server.stop();
        }
    }

    /**
     * @param link a btmeetme:// link, or null for the launcher
     * @return the intent the manifest resolves to the app's start activity
     */
    public static Intent launcherIntent(String link) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = link == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ActivityInfo info = app.getPackageManager().resolveActivity(intent.setPackage(app.getPackageName()), 0).activityInfo;
        return intent.setClassName(info.packageName, info.name);
    }

    /**
     * Does the phone's part: starts the activity, runs the loopers and the app's background work,
     * starts the services and activities the app starts, until nothing more happens.
     *
     * @param intent an explicit intent for the first activity
     * @return the last activity started
     */
    public static Activity launch(Intent intent) throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // AsyncTask work waits here until runAll runs it on the executor's own thread
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        Activity activity = null;
        boolean busy = true;
        while (busy) {
            if (intent != null) {
                activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent).setup().get();
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            busy = background.runAll() > 0;
            // Robolectric only records startService: build and run each service here
            for (Intent service; (service = app.getNextStartedService()) != null; busy = true) {
                Robolectric.buildService(Class.forName(service.getComponent().getClassName())
                        .asSubclass(Service.class), service).create().startCommand(0, 1);
            }
            intent = app.getNextStartedActivity();
            busy |= intent != null;
        }
        return activity;
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
