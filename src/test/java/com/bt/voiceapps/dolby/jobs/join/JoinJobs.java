package com.bt.voiceapps.dolby.jobs.join;

import static com.bt.voiceapps.dolby.TestServer.await;
import static com.bt.voiceapps.dolby.TestServer.idle;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bt.voiceapps.dolby.AppStart;
import com.bt.voiceapps.dolby.DolbyApplication;
import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.TestServer;
import com.bt.voiceapps.dolby.activity.MainActivity;
import com.bt.voiceapps.dolby.activity.Preferences;
import com.bt.voiceapps.dolby.activity.StartActivity;

import java.io.IOException;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.conferencing.ConferencingStubServer;

/**
 * The app as a user starts it for the join jobs, a rule around each test: the stand-in server on
 * the seed data, a user who has done the first-run setup, and StartActivity launched through the
 * manifest.
 */
final class JoinJobs extends ExternalResource {

    final DolbyApplication mApp = TestServer.app();
    ConferencingStubServer mServer;
    MainActivity mMain;

    /**
     * Starts the server (with its regional listener) and stores that the first-run setup is done.
     */
    @Override
    protected void before() throws IOException {
        mServer = TestServer.start(true);
        Preferences.setBooleanPreference(mApp, StartActivity.PREF_USAGE_FIRST, false);
    }

    @Override
    protected void after() {
        mServer.stop();
    }

    /** What the setup screens leave: the user's name and e-mail. */
    void user(String name, String email) {
        Preferences.setStringPreference(mApp, Preferences.PREF_NAME, name);
        Preferences.setStringPreference(mApp, Preferences.PREF_EMAIL, email);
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
        mMain = Robolectric.buildActivity(MainActivity.class, TestServer.next(MainActivity.class)).setup().get();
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
}
