/*
 * Checks the join options screen as conditions change: the network type, the granted permissions,
 * the mobile-data setting and the branding flag that hides joining with the app. The ready helper
 * stores a user, sets the network through TestServer and grants the microphone and phone
 * permissions before starting. The first, third and fourth tests use it; the second grants nothing
 * before starting. Visibility is checked with assertShown, which expects one view visible and the
 * rest gone. Clicks on options are traced to the activity or alert they start.
 */
package com.bt.voiceapps.dolby.jobs.join;

import static com.bt.voiceapps.dolby.TestServer.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;

import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.TestServer;
import com.bt.voiceapps.dolby.activity.ACSActivity;
import com.bt.voiceapps.dolby.activity.Preferences;
import com.bt.voiceapps.dolby.btconferencing.MeetingHelper;
import com.bt.voiceapps.dolby.fragment.JoinMeetingOptionsFragment;
import com.bt.voiceapps.dolby.fragment.JoinMeetingVideoOptionsFragment;
import com.bt.voiceapps.dolby.util.Constants;
import com.bt.voiceapps.dolby.util.HtmlUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job: the join options (join with the app, call me, dial in) as the meeting, the network, the
 * permissions and the settings allow them. Where call me and dial in lead is the dial jobs' part.
 */
@RunWith(RobolectricTestRunner.class)
public class JoinOptionsTest {

    @Rule
    public final JoinJobs mJobs = new JoinJobs();

    @Test
    public void onWifiWithPermissionsEveryOptionIsOfferedAndLeadsOn() throws Exception {
        ready(ConnectivityManager.TYPE_WIFI);
        mJobs.joinByPasscode("22220001");
        mJobs.shown(JoinMeetingOptionsFragment.class);
        // On Wi-Fi with both permissions, joining with the app is marked as recommended and every
        // option shows its normal subtitle instead of a disabled message.
        assertEquals("Recommended for you", mJobs.text(R.id.options_recommended_voip));
        assertEquals(string(R.string.option_dolby_voice), mJobs.text(R.id.option_voip_subtitle));
        assertEquals(string(R.string.option_meeting_call_me_sub), mJobs.text(R.id.option_dialout_subtitle));
        assertEquals(string(R.string.option_dial_into_meeting_sub), mJobs.text(R.id.option_dial_into_meeting_subtitle));

        mJobs.click(R.id.option_join_using_app);
        // The next started activity is the call screen, launched with the code, conference id and
        // chair flag the options screen received. The default of true in getBooleanExtra makes the
        // check fail if the extra is absent.
        Intent voip = shadowOf(mJobs.mApp).getNextStartedActivity();
        assertEquals(ACSActivity.class.getName(), voip.getComponent().getClassName());
        assertEquals("22220001", voip.getStringExtra(MeetingHelper.EXTRA_CONFERENCE_PIN));
        assertEquals("C100", voip.getStringExtra(MeetingHelper.EXTRA_CONFERENCE_ID));
        assertFalse(voip.getBooleanExtra(MeetingHelper.EXTRA_CHAIRPERSON, true));
    }

    @Test
    public void missingPermissionsAndMobileDataAreExplainedAndCanBeGiven() throws Exception {
        // The phone is on mobile data, which the user has not allowed the app to use.
        mJobs.user("Alice Mobile", "alice@example.test");
        mJobs.start(null);
        mJobs.joinByPasscode("22220001");
        JoinMeetingOptionsFragment options = mJobs.shown(JoinMeetingOptionsFragment.class);

        // Without mobile data allowed, the app option is swapped for its disabled layout, and both
        // disabled-by-permission texts are shown.
        assertShown(R.id.option_join_using_app_layout_3g_disabled, R.id.option_join_using_app);
        assertEquals(string(R.string.option_dolby_disabled_by_permission), mJobs.text(R.id.option_dolby_voice_disabled));
        assertEquals(string(R.string.option_dial_in_disabled_by_permission), mJobs.text(R.id.option_dial_into_meeting_disabled));
        // Both are asked for, through the system's permission screen.
        Set<String> asked = new HashSet<>();
        // Drains every intent the app started and collects the permission names from each system
        // request, so the set comparison ignores their order and whether they came in one request
        // or two.
        for (Intent ask; (ask = shadowOf(mJobs.mApp).getNextStartedActivity()) != null; )
            asked.addAll(Arrays.asList(ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
        assertEquals(Set.of(Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE), asked);
        // The permission link opens the app's own page in system settings, addressed by a package:
        // URI built from the package name.
        mJobs.view(R.id.option_dolby_voice_permission_link).performClick();
        Intent settings = shadowOf(mJobs.mApp).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + mJobs.mApp.getPackageName(), settings.getDataString());

        // The user allows the microphone and phone calls when asked.
        shadowOf(mJobs.mApp).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE);
        // Grants both permissions on the application, then calls the fragment's result handler
        // directly so the screen refreshes as it would after the system dialog. Only the
        // microphone is named in the result, though both are already granted.
        options.onRequestPermissionsResult(100, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        // Once permission is given, the app option's message becomes the mobile-data explanation
        // rendered from HTML, and call me also shows its mobile-data disabled layout.
        assertEquals(HtmlUtil.fromHtml(string(R.string.option_dolby_voice_disabled)).toString(),
                mJobs.text(R.id.option_dolby_voice_disabled));
        assertShown(R.id.option_meeting_call_me_3g_disabled, R.id.option_meeting_call_me);

        // Tapping the disabled layout opens the mobile-data alert. Its positive button stores
        // mobile data as allowed, and each disabled layout gives way to its live option.
        mJobs.click(R.id.option_join_using_app_layout_3g_disabled);
        mJobs.answer(R.string.join_meeting_update_mobile_title, AlertDialog.BUTTON_POSITIVE);
        assertTrue(Preferences.getBooleanPreference(mJobs.mApp, Preferences.PREF_USE_MOBILE_DATA, false));
        assertShown(R.id.option_join_using_app, R.id.option_join_using_app_layout_3g_disabled);
        assertTrue(mJobs.view(R.id.option_join_using_app).isEnabled());
        assertShown(R.id.option_meeting_call_me, R.id.option_meeting_call_me_3g_disabled);
        assertShown(R.id.option_dial_into_meeting, R.id.option_dial_into_meeting_3g_disabled);
    }

    @Test
    public void networkLossAndSettingsChangeTheOptions() throws Exception {
        ready(ConnectivityManager.TYPE_WIFI);
        mJobs.joinByPasscode("22220001");
        mJobs.shown(JoinMeetingOptionsFragment.class);
        // Ticking remember here is what makes the last join in this test go straight to the call.
        mJobs.click(R.id.option_voip_remember);

        // With the network removed and the connectivity broadcast sent, all three options are
        // disabled, and the app and call me options show the network messages.
        TestServer.network(null);
        mJobs.mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertFalse(mJobs.view(R.id.option_join_using_app).isEnabled());
        assertEquals(string(R.string.option_dial_voip_disabled), mJobs.text(R.id.option_voip_subtitle));
        assertFalse(mJobs.view(R.id.option_meeting_call_me).isEnabled());
        assertEquals(string(R.string.option_dial_out_disabled_network), mJobs.text(R.id.option_dialout_subtitle));
        assertFalse(mJobs.view(R.id.option_dial_into_meeting).isEnabled());

        // The account's branding can turn joining with the app off.
        Preferences.setBooleanPreference(mJobs.mApp, Preferences.PREF_SUPRESS_DOLBY, true);
        // The branding preference shows after the mobile-data update broadcast: both forms of the
        // app option disappear while call me stays.
        mJobs.mApp.sendBroadcast(new Intent(Constants.ACTION_MOBILE_DATA_USAGE_UPDATE));
        idle();
        assertShown(R.id.option_meeting_call_me, R.id.option_join_using_app, R.id.option_join_using_app_layout_3g_disabled);

        // "Always join using the app" starts the call at once the next time.
        Preferences.setBooleanPreference(mJobs.mApp, Preferences.PREF_SUPRESS_DOLBY, false);
        TestServer.network(ConnectivityManager.TYPE_WIFI);
        mJobs.joinByPasscode("22220001");
        // TestServer.next for the call activity expects the call screen to be the next activity
        // started, so the remembered choice skips the options screen.
        TestServer.next(ACSActivity.class);
    }

    @Test
    public void meetingWithoutVoipOrDialOutOffersOnlyDialIn() throws Exception {
        ready(ConnectivityManager.TYPE_WIFI);
        // The video meeting's own options lead to the audio ones.
        mJobs.joinByPasscode("22220003");
        mJobs.shown(JoinMeetingVideoOptionsFragment.class);
        mJobs.click(R.id.option_audio);
        mJobs.shown(JoinMeetingOptionsFragment.class);
        // Neither the app option nor call me appears in any form, which leaves only dial-in.
        assertShown(R.id.option_dial_into_meeting, R.id.option_join_using_app, R.id.option_join_using_app_layout_3g_disabled,
                R.id.option_meeting_call_me, R.id.option_meeting_call_me_3g_disabled);
    }

    /** The app started on the given network with the microphone and phone permissions. */
    private void ready(int network) {
        mJobs.user("Alice Mobile", "alice@example.test");
        TestServer.network(network);
        // Granting before the start means the options screen has both permissions from its first
        // display.
        shadowOf(mJobs.mApp).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE);
        mJobs.start(null);
    }

    /** The first view is shown and the others are not. */
    private void assertShown(int shown, int... hidden) {
        // Views are looked up in the main activity, so every id must be in the current layout; a
        // missing one fails with a null pointer instead of an assertion.
        assertEquals(View.VISIBLE, mJobs.view(shown).getVisibility());
        for (int id : hidden)
            assertEquals(View.GONE, mJobs.view(id).getVisibility());
    }

    private String string(int id) {
        return mJobs.mApp.getString(id);
    }
}
