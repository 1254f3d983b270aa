package com.bt.voiceapps.dolby.jobs.launch;

import static com.bt.voiceapps.dolby.TestServer.app;
import static com.bt.voiceapps.dolby.TestServer.await;
import static com.bt.voiceapps.dolby.TestServer.idle;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.bt.voiceapps.dolby.AppStart;
import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.TestServer;
import com.bt.voiceapps.dolby.activity.MainActivity;
import com.bt.voiceapps.dolby.activity.SelectCountryActivity;
import com.bt.voiceapps.dolby.activity.StartActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * Steps shared by the launch and sign-in jobs (issue 10): what the user does on the screens.
 */
final class LaunchJobs {

    private LaunchJobs() {
    }

    /** Launches the app as its launcher icon does, and lets the config fetch complete. */
    static StartActivity launch() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class, AppStart.launcherIntent(null)).setup().get();
        idle();
        return start;
    }

    /** The next activity the app starts, once it has started one. */
    static Intent nextStarted() {
        return await(() -> shadowOf(app()).getNextStartedActivity());
    }

    /** Builds and shows the next activity the app starts, which must be of the given class. */
    static <T extends Activity> T next(Class<T> cls) {
        return Robolectric.buildActivity(cls, TestServer.next(cls)).setup().get();
    }

    /** Runs the next service the app starts, as the phone would. */
    static void runNextService() {
        Intent intent = await(() -> shadowOf(app()).getNextStartedService());
        try {
            Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(android.app.Service.class), intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The fragment shown in the given frame. */
    static Fragment shown(Activity activity, int frameId) {
        return activity.getFragmentManager().findFragmentById(frameId);
    }

    /** The dialog fragment the app added under the tag, or null. */
    static DialogFragment dialog(Activity activity, String tag) {
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Picks a country through the country picker that the host's country field opens. */
    static void pickCountry(Activity host, String rowText) {
        click(host, R.id.selectCountry);
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        // Taken off the list of started activities too, which next() reads.
        shadowOf(app()).getNextStartedActivity();
        SelectCountryActivity picker = Robolectric.buildActivity(SelectCountryActivity.class, request.intent).setup().get();
        ListView list = picker.findViewById(R.id.countryList);
        int position = shadowOf(list).findIndexOfItemContainingText(rowText);
        assertTrue(rowText + " not listed", position >= 0);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        assertTrue(picker.isFinishing());
        shadowOf(host).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    /** From the main screen's host button, signs in with the chairperson's details. */
    static void signIn(MainActivity main, String name, String email, String chairCode) {
        click(main, R.id.host_meeting);
        submitSignIn(main, name, email, chairCode);
    }

    /** Fills in and submits the chairperson sign-in form that is shown. */
    static void submitSignIn(Activity activity, String name, String email, String chairCode) {
        type(activity, R.id.signinName, name);
        type(activity, R.id.signinEmail, email);
        type(activity, R.id.signinChaircode, chairCode);
        click(activity, R.id.btnSignin);
    }
}
