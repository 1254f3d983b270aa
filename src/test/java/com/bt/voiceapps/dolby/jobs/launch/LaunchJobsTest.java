/*
 * Tests the splash launch with its version rules, and the first-run setup, against a server
 * started with false and stopped after each test. The version tests write a cached version config
 * before launching, so the launch sees those rules and shows the matching dialog fragment, which
 * is found by its tag. press clicks a dialog button and then lets the main looper run. The setup
 * tests drive SetupActivity's fields, the country picker and the chair step. They then read the
 * saved preferences and the data manager, using until to poll where work finishes in the
 * background.
 */
package com.bt.voiceapps.dolby.jobs.launch;

import static com.bt.voiceapps.dolby.TestServer.app;
import static com.bt.voiceapps.dolby.TestServer.idle;
import static com.bt.voiceapps.dolby.TestServer.until;
import static com.bt.voiceapps.dolby.jobs.launch.LaunchJobs.click;
import static com.bt.voiceapps.dolby.jobs.launch.LaunchJobs.dialog;
import static com.bt.voiceapps.dolby.jobs.launch.LaunchJobs.launch;
import static com.bt.voiceapps.dolby.jobs.launch.LaunchJobs.next;
import static com.bt.voiceapps.dolby.jobs.launch.LaunchJobs.nextStarted;
import static com.bt.voiceapps.dolby.jobs.launch.LaunchJobs.shown;
import static com.bt.voiceapps.dolby.jobs.launch.LaunchJobs.text;
import static com.bt.voiceapps.dolby.jobs.launch.LaunchJobs.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.bt.voiceapps.dolby.AppStart;
import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.TestServer;
import com.bt.voiceapps.dolby.activity.MainActivity;
import com.bt.voiceapps.dolby.activity.Preferences;
import com.bt.voiceapps.dolby.activity.SetupActivity;
import com.bt.voiceapps.dolby.activity.StartActivity;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Country;
import com.bt.voiceapps.dolby.database.DataManager;
import com.bt.voiceapps.dolby.fragment.JoinMeetingMainFragment;
import com.bt.voiceapps.dolby.fragment.SetChairpersonPinFragment;
import com.bt.voiceapps.dolby.fragment.SignInSSOFragment;
import com.bt.voiceapps.dolby.remoteconfig.RemoteConfig;
import com.bt.voiceapps.dolby.util.StorageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.conferencing.ConferencingStubServer;

/**
 * Jobs 1 and 2 of issue 10: the launch with its version check, and the first-run setup.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchJobsTest {

    private static final String STORE_URL = "https://store.example.test/app";
    /**
     * Tag of the optional update dialog fragment; dialog returns null for it when that dialog is
     * not shown.
     */
    private static final String UPDATE_AVAILABLE = "VERSIONS_UPDATE_AVAILABLE_DIALOG";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000, used to bound the reminder time.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private ConferencingStubServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestServer.start(false);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void optionalUpdateOffersTheStoreAndAsksAgainOnlyAfterItsDays() {
        // A later latestAppVersion with no minimum rule and a seven-day reminder selects the
        // optional dialog, titled from the updateAvailable message.
        cacheVersions("\"latestAppVersion\":209900,\"updateReminderDays\":7");
        // Taken before the launch, so it is a lower bound on when the reminder was set.
        long asked = System.currentTimeMillis();
        StartActivity start = launch();
        Dialog dialog = dialog(start, UPDATE_AVAILABLE).getDialog();
        assertEquals("available", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        press(dialog, R.id.dialog_first_button);
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE_URL, store.getDataString());
        // Opening the store leaves the splash and the dialog in place, so the second button can
        // still be pressed.
        assertFalse(start.isFinishing());

        // Declined, the app goes on to its first-run setup.
        press(dialog, R.id.dialog_second_button);
        assertEquals(SetupActivity.class.getName(), nextStarted().getComponent().getClassName());
        long reminder = Preferences.getLongPreference(app(), StartActivity.PREF_NEW_VERSION_REMINDER, -1);
        // The reminder is the decline time plus seven days, so it must lie between the pre-launch
        // time plus 7 × 86,400,000 ms and the current time plus the same amount.
        assertTrue(reminder >= asked + 7 * DAY && reminder <= System.currentTimeMillis() + 7 * DAY);

        // Within those days the app starts without asking; after them it asks again.
        assertNull(dialog(launch(), UPDATE_AVAILABLE));
        assertEquals(SetupActivity.class.getName(), nextStarted().getComponent().getClassName());
        // A reminder one millisecond in the past is due, so the next launch asks again.
        Preferences.setLongPreference(app(), StartActivity.PREF_NEW_VERSION_REMINDER, System.currentTimeMillis() - 1);
        assertNotNull(dialog(launch(), UPDATE_AVAILABLE));
    }

    @Test
    public void blockingVersionRulesComeFirstAndTheirButtonsLeaveTheApp() throws Exception {
        // Each case keeps the rules of the cases after it. The first case therefore shows that
        // deprecation outranks an unsupported OS, and the second that an unsupported OS outranks a
        // required update.
        String later = "\"minAppVersionSupported\":209900,\"latestAppVersion\":209900";
        // The cached rules, the dialog shown, and what its first button opens.
        String[][] cases = {
                {"\"appSupported\":false,\"minOsSupported\":99," + later, "VERSIONS_APP_DEPRECATED_DIALOG",
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:" + app().getPackageName()},
                {"\"minOsSupported\":99," + later, "VERSIONS_OS_NOT_SUPPORTED_DIALOG",
                        Settings.ACTION_DEVICE_INFO_SETTINGS, null},
                // A minimum equal to the device's API level is supported.
                {"\"minOsSupported\":35," + later, "VERSIONS_UPDATE_NOW_DIALOG", Intent.ACTION_VIEW, STORE_URL}};
        // Each pass caches its own rules and launches a new StartActivity, so the tag looked up
        // belongs to this case's dialog.
        for (String[] c : cases) {
            cacheVersions(c[0]);
            StartActivity start = launch();
            Dialog dialog = dialog(start, c[1]).getDialog();
            press(dialog, R.id.dialog_first_button);
            Intent opened = nextStarted();
            assertEquals(c[2], opened.getAction());
            // The device-info settings intent carries no data, so the OS case expects a null data
            // string.
            assertEquals(c[3], opened.getDataString());

            // Declined, the splash closes and the app does not start.
            press(dialog, R.id.dialog_second_button);
            // Declining a blocking dialog finishes the splash, unlike declining the optional one.
            assertTrue(c[1], start.isFinishing());
            // The short sleep and the idle give any delayed start a chance to run before the test
            // checks that no activity was queued.
            Thread.sleep(200);
            idle();
            assertNull(c[1], shadowOf(app()).peekNextStartedActivity());
        }
    }

    @Test
    public void firstRunSetupSavesTheDetailsRegistersTheChairAndOpensTheMainScreen() throws Exception {
        // The start seeds the countries and the bundled numbers, and shows the setup.
        SetupActivity setup = (SetupActivity) AppStart.launch(AppStart.launcherIntent(null));
        DataManager db = app().getDataManager();
        // The countries and bundled numbers are seeded in the background, so the test polls the
        // United Kingdom's dial-in list until the bundled number appears.
        until(() -> ukNumbers(db).contains("+44 20 7946 0000"));
        assertEquals("United Kingdom (+44)", text(setup, R.id.selectCountry));
        type(setup, R.id.nameField, "Alice Chair");
        type(setup, R.id.emailField, "alice@example.test");
        LaunchJobs.pickCountry(setup, "France (+33)");
        type(setup, R.id.mobileNumberField, "612345678");
        click(setup, R.id.btnSave);
        // Mobile data is off, so the app asks; its second button ("Yes") allows it.
        ((AlertDialog) dialog(setup, "dialog").getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("Alice Chair", pref(Preferences.PREF_NAME));
        assertEquals("alice@example.test", pref(Preferences.PREF_EMAIL));
        // The picked row's country name and its prefix are stored separately from the typed
        // number.
        assertEquals("France", pref(Preferences.PREF_MOBILE_COUNTRY));
        assertEquals("+33", pref(Preferences.PREF_MOBILE_COUNTRY_PREFIX));
        assertEquals("612345678", pref(Preferences.PREF_MOBILE_NUMBER));
        assertTrue(Preferences.getBooleanPreference(setup, Preferences.PREF_USE_MOBILE_DATA, false));
        // Saving clears the first-run flag, which is the same flag JoinJobs clears to skip setup.
        assertFalse(Preferences.getBooleanPreference(setup, StartActivity.PREF_USAGE_FIRST, true));

        // The chairperson step registers the chair code with the e-mail given above.
        assertTrue(shown(setup, R.id.setup_content_frame) instanceof SetChairpersonPinFragment);
        // The chair step takes its e-mail from the setup form.
        assertEquals("alice@example.test", text(setup, R.id.signinEmail));
        type(setup, R.id.signinChaircode, "11110001");
        click(setup, R.id.btnSignin);
        // Signing in starts MainActivity and finishes the setup screen.
        MainActivity main = next(MainActivity.class);
        assertTrue(setup.isFinishing());
        assertTrue(shown(main, R.id.content_frame) instanceof JoinMeetingMainFragment);
        // The chair's meetings and the TSM behaviour preference arrive asynchronously, so the test
        // polls until four meetings are stored and the preference reads auto.
        until(() -> db.getAllMeetings().size() == 4 && "auto".equals(pref(Preferences.PREF_TSM_BEHAVIOUR)));
        assertEquals("11110001", pref(Preferences.PREF_CHAIRPERSON_PIN));
        // The participant code was never entered; it comes from the server's answer for the chair
        // code.
        assertEquals("22220001", pref(Preferences.PREF_PARTICIPANT_PIN));
        assertEquals("alice@example.test", pref(Preferences.PREF_CHAIRPERSON_EMAIL));
        assertTrue(Preferences.getBooleanPreference(main, Preferences.PREF_SHOW_DTMF_KEYPAD, false));
        // The dial-in numbers of the meeting, from the server, are stored too.
        LaunchJobs.runNextService();
        // The stored list switches to the server's formatting of the number only after the service
        // the app started has run.
        until(() -> ukNumbers(db).contains("+44 (0)20 7946 0000"));
    }

    @Test
    public void setupShowsNameAndEmailErrorsAndTheChairStepCanBeSkipped() {
        // setupActivity opens the setup screen on its own, without going through the launch.
        SetupActivity setup = Robolectric.setupActivity(SetupActivity.class);
        type(setup, R.id.nameField, "A");
        // Typing a name and then clearing it brings up the name error.
        type(setup, R.id.nameField, "");
        assertEquals(setup.getString(R.string.setup_name_error), text(setup, R.id.nameText));
        type(setup, R.id.nameField, "Alice Chair");
        type(setup, R.id.emailField, "alice");
        assertEquals(setup.getString(R.string.setup_email_error), text(setup, R.id.emailText));
        // While the e-mail is invalid, Save stays disabled.
        assertFalse(setup.findViewById(R.id.btnSave).isEnabled());
        type(setup, R.id.emailField, "alice@example.test");
        // With valid input, both labels go back to their plain titles.
        assertEquals(setup.getString(R.string.setup_name), text(setup, R.id.nameText));
        assertEquals(setup.getString(R.string.setup_email), text(setup, R.id.emailText));

        // With mobile data switched on, Save does not ask about it.
        click(setup, R.id.mobileDataCheckBox);
        click(setup, R.id.btnSave);
        assertTrue(Preferences.getBooleanPreference(setup, Preferences.PREF_USE_MOBILE_DATA, false));
        // Cancel on the chair step opens the main screen with no chair PIN stored.
        click(setup, R.id.btnCancel);
        assertTrue(shown(next(MainActivity.class), R.id.content_frame) instanceof JoinMeetingMainFragment);
        assertEquals("", pref(Preferences.PREF_CHAIRPERSON_PIN));
    }

    @Test
    public void theSsoStepOfTheSetupStaysWhenTheScreenTurns() {
        // The controller is kept so the activity can be recreated later, as on a rotation.
        ActivityController<SetupActivity> controller = Robolectric.buildActivity(SetupActivity.class).setup();
        SetupActivity setup = controller.get();
        type(setup, R.id.nameField, "Carol SSO");
        type(setup, R.id.emailField, "carol@example.test");
        click(setup, R.id.mobileDataCheckBox);
        click(setup, R.id.btnSave);
        // This chair code is the one JoinHostMeetingTest saves as a single sign-on chair, and Sign
        // in leads to the SSO fragment once the server has answered.
        type(setup, R.id.signinChaircode, "11130001");
        click(setup, R.id.btnSignin);
        until(() -> shown(setup, R.id.setup_content_frame) instanceof SignInSSOFragment);

        // recreate tears down the activity and rebuilds it from its saved state; the SSO fragment
        // and the sign-in title must survive this.
        SetupActivity turned = controller.recreate().get();
        assertTrue(shown(turned, R.id.setup_content_frame) instanceof SignInSSOFragment);
        assertEquals(setup.getString(R.string.btnSignin), turned.getTitle().toString());
    }

    /** Caches a version config newer than the shipped one, as an earlier fetch would have. */
    private static void cacheVersions(String rules) {
        // The rules are spliced in raw, so they must be comma-separated JSON members without
        // braces. They sit between the store URL and the four dialog messages.
        StorageUtils.saveToFile(app(), RemoteConfig.cachedVersionsFile, "{\"revision\":5,\"appStoreUrl\":\""
                + STORE_URL + "\"," + rules + ",\"appDeprecated\":" + message("deprecated") + ",\"osNotSupported\":"
                + message("os") + ",\"updateNow\":" + message("now") + ",\"updateAvailable\":" + message("available") + "}");
    }

    private static String message(String title) {
        // Only the title differs between the messages, so each dialog can be identified by it, as
        // the optional test does with "available".
        return "{\"title\":\"" + title + "\",\"message\":\"Text\",\"positiveBtn\":\"Go\",\"negativeBtn\":\"Not now\"}";
    }

    private static void press(Dialog dialog, int buttonId) {
        // The button is found by id in the dialog's own layout, and idle then runs whatever the
        // click posted.
        dialog.findViewById(buttonId).performClick();
        idle();
    }

    private static String pref(String key) {
        // A missing preference reads as an empty string, which the skip test relies on for the
        // chair PIN.
        return Preferences.getStringPreference(app(), key, "");
    }

    private static String ukNumbers(DataManager db) {
        Country uk = db.getCountryByName("United Kingdom");
        // A country that has not been seeded yet gives an empty string, so until keeps polling
        // instead of failing on null.
        return uk == null ? "" : String.valueOf(uk.getDialInNumbers());
    }
}
