package com.bt.voiceapps.dolby.jobs.join;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bt.voiceapps.dolby.AppStart;
import com.bt.voiceapps.dolby.DolbyApplication;
import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.activity.MainActivity;
import com.bt.voiceapps.dolby.activity.Preferences;
import com.bt.voiceapps.dolby.activity.StartActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.conferencing.ConferencingStubServer;

/**
 * The app as a user starts it for the join jobs: the stand-in server on the seed data, a user who
 * has done the first-run setup, and StartActivity launched through the manifest.
 */
final class JoinJobs {

    final DolbyApplication mApp;
    final ConferencingStubServer mServer;
    MainActivity mMain;

    /**
     * Starts the server (with its regional listener) and stores what the setup screens leave.
     */
    JoinJobs(String name, String email) throws Exception {
        mServer = new ConferencingStubServer(ConferencingStubServer.options().port(0).connectDelayMs(0));
        mServer.start();
        mApp = (DolbyApplication) RuntimeEnvironment.getApplication();
        mApp.setDefaultBaseUrl(mServer.baseUrl());
        Preferences.setBooleanPreference(mApp, StartActivity.PREF_USAGE_FIRST, false);
        Preferences.setStringPreference(mApp, Preferences.PREF_NAME, name);
        Preferences.setStringPreference(mApp, Preferences.PREF_EMAIL, email);
    }

    void stop() {
        mServer.stop();
    }

    /** What a sign-in leaves: the chair's code and e-mail. */
    void saveChairDetails(String chairCode, String email) {
        Preferences.setStringPreference(mApp, Preferences.PREF_CHAIRPERSON_PIN, chairCode);
        Preferences.setStringPreference(mApp, Preferences.PREF_CHAIRPERSON_EMAIL, email);
    }

    /**
     * Launches the app from the home screen, or through a btmeetme:// link, runs StartActivity
     * until it starts the main screen, and shows that screen.
     */
    MainActivity start(String link) {
        Robolectric.buildActivity(StartActivity.class, AppStart.launcherIntent(link)).setup();
        Intent next = await(() -> shadowOf(mApp).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        mMain = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        return mMain;
    }

    /** The screen shown in the main activity's content frame, once it is of the given class. */
    <T extends Fragment> T shown(Class<T> type) {
        return await(() -> {
            Fragment shown = mMain.getFragmentManager().findFragmentById(R.id.content_frame);
            return type.isInstance(shown) && shown.isResumed() ? type.cast(shown) : null;
        });
    }

    <T extends View> T view(int id) {
        return mMain.findViewById(id);
    }

    void click(int id) {
        assertTrue("not enabled", view(id).isEnabled());
        view(id).performClick();
        idle();
    }

    void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Goes to the join screen through the drawer, opens the passcode screen, enters the code and continues. */
    void joinByPasscode(String code) {
        click(R.id.drawerItemJoinMeeting);
        click(R.id.enter_passcode);
        type(R.id.passcodeField, code);
        click(R.id.btnContinue);
    }

    /**
     * What the back key does on the main screen: pops the fragment back stack (Robolectric's
     * shadow of onBackPressed only finishes the activity).
     */
    void back() {
        mMain.getFragmentManager().popBackStackImmediate();
        idle();
    }

    /** Waits for the alert with the given title and presses one of its buttons. */
    void answer(int title, int button) {
        AlertDialog dialog = await(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != null && latest.isShowing()
                    && mMain.getString(title).equals(shadowOf(latest).getTitle().toString()) ? latest : null;
        });
        dialog.getButton(button).performClick();
        idle();
    }

    /** The position of the list's row that shows the text, once it is listed. */
    static int row(ListView list, String text) {
        return await(() -> {
            int found = shadowOf(list).findIndexOfItemContainingText(text);
            return found >= 0 ? found : null;
        });
    }

    void clickRow(ListView list, String text) {
        int position = row(list, text);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        idle();
    }

    /** Connects the phone to a network of the given ConnectivityManager type, or to none with null. */
    void network(Integer type) {
        NetworkInfo info = type == null ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(mApp.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    static void waitFor(BooleanSupplier condition) {
        await(() -> condition.getAsBoolean() ? true : null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /**
     * The server answers on real threads and Retrofit and the loaders deliver on the main looper,
     * so this idles the looper until the value appears (at most 20 s).
     */
    static <T> T await(Supplier<T> value) {
        for (int i = 0; i < 400; i++) {
            idle();
            T result = value.get();
            if (result != null)
                return result;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }
}
