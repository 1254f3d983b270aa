/*
 * Drives the settings screens of the app that startApp opens, clicking real views, running the
 * main looper with idle() after each step and answering the newest dialog through
 * clickDialogButton. One test saves personal details and flips the switches, then checks the
 * stored preferences, the mobile-data broadcast, the cleared SIP history and the TLS transport
 * choice. Another saves details while the stored country is an empty string. The third resets the
 * app and follows it back through the splash to first-use setup.
 */
package com.bt.voiceapps.dolby.jobs.settings;

import static com.bt.voiceapps.dolby.TestServer.await;
import static com.bt.voiceapps.dolby.TestServer.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.activity.MainActivity;
import com.bt.voiceapps.dolby.activity.Preferences;
import com.bt.voiceapps.dolby.activity.SetupActivity;
import com.bt.voiceapps.dolby.activity.StartActivity;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Favorite;
import com.bt.voiceapps.dolby.database.DataManager;
import com.bt.voiceapps.dolby.util.Constants;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings job: personal details, the switches, the video call history, the tunnel policy
 * and the app reset, from the drawer's settings item.
 */
public class SettingsJobTest extends SettingsJobs {

    @Test
    public void detailsAndSwitchesAreStoredAndHistoryCleared() throws Exception {
        MainActivity main = startApp();
        DataManager db = mApp.getDataManager();
        // As the roster keeps an address the user invited.
        db.saveSipDetails("sip:room@video.test", "Room");

        main.findViewById(R.id.drawerItemSettings).performClick();
        idle();
        main.findViewById(R.id.drawerItemPersonalDetails).performClick();
        idle();
        ((EditText) main.findViewById(R.id.nameField)).setText("Alice Mobile");
        ((EditText) main.findViewById(R.id.mobileNumberField)).setText("7700900123");
        main.findViewById(R.id.btnSave).performClick();
        idle();
        // The saved dialog returns to the join screen; the user opens settings again.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        main.findViewById(R.id.drawerItemSettings).performClick();
        idle();
        // The subtitle joins the typed name, the country that startApp stored, and the +44 prefix
        // with the typed number, so 7700900123 shows as +447700900123.
        assertEquals("Alice Mobile, United Kingdom, +447700900123", text(main, R.id.drawerItemPersonalDetailsSubtitle));

        // Each switch flips once. The asserts below read with the opposite of the expected value
        // as default, so a value that was never stored fails rather than passing by default.
        main.findViewById(R.id.drawerItemWiFiUnavailableToggleButton).performClick();
        main.findViewById(R.id.option_voip_remember).performClick();
        main.findViewById(R.id.option_vibrate).performClick();
        main.findViewById(R.id.option_show_sip_history).performClick();
        assertTrue(Preferences.getBooleanPreference(mApp, Preferences.PREF_USE_MOBILE_DATA, false));
        // Index 0 means the mobile-data update must be the first broadcast the app sent in this
        // test.
        assertEquals(Constants.ACTION_MOBILE_DATA_USAGE_UPDATE,
                shadowOf(mApp).getBroadcastIntents().get(0).getAction());
        assertTrue(Preferences.getBooleanPreference(mApp, Preferences.PREF_AUTO_START_VOIP, false));
        assertFalse(Preferences.getBooleanPreference(mApp, Preferences.PREF_VIBRATE_ON_POOR_CONN, true));
        assertTrue(Preferences.getBooleanPreference(mApp, Preferences.PREF_DISABLE_SIP_HISTORY, false));

        main.findViewById(R.id.option_clear_sip_history).performClick();
        // Clearing asks to confirm first; only after the positive button must the roster address
        // saved at the start be gone.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(db.getSipHistory(-1).isEmpty());

        // Advanced settings: the third transport choice is TLS.
        main.findViewById(R.id.drawerItemAdvancedSettings).performClick();
        idle();
        main.findViewById(R.id.tsm_type).performClick();
        // Position 2 is the third entry of tsm_type. The preference stores the lower-case tls,
        // while the row shows that array entry's display text.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        idle();
        assertEquals("tls", Preferences.getStringPreference(mApp, Preferences.PREF_TSM_SETTING, null));
        assertEquals(main.getResources().getStringArray(R.array.tsm_type)[2], text(main, R.id.tsm_setting));
    }

    @Test
    public void detailsAreSavedWhenNoCountryIsChosen() {
        MainActivity main = startApp();
        // As setup stores it when no country was chosen.
        Preferences.setStringPreference(mApp, Preferences.PREF_MOBILE_COUNTRY, "");
        main.findViewById(R.id.drawerItemSettings).performClick();
        idle();
        main.findViewById(R.id.drawerItemPersonalDetails).performClick();
        idle();
        // With an empty stored country, the picker shows the choose prompt instead of a country
        // name.
        assertEquals(main.getString(R.string.country_choose), text(main, R.id.selectCountry));
        ((EditText) main.findViewById(R.id.nameField)).setText("Alice Mobile");
        main.findViewById(R.id.btnSave).performClick();
        idle();
        assertEquals("Alice Mobile", Preferences.getStringPreference(mApp, Preferences.PREF_NAME, ""));
        assertEquals("", Preferences.getStringPreference(mApp, Preferences.PREF_MOBILE_COUNTRY, null));
    }

    @Test
    public void resetClearsTheDataAndStartsTheAppAfresh() throws Exception {
        MainActivity main = startApp();
        DataManager db = mApp.getDataManager();
        db.saveFavorite(new Favorite("Board", "11112222"));

        main.findViewById(R.id.drawerItemSettings).performClick();
        idle();
        main.findViewById(R.id.drawerItemResetApp).performClick();
        idle();
        main.findViewById(R.id.btnContinueReset).performClick();
        // The data is cleared on a background thread, then the confirmation shows.
        await(() -> main.getFragmentManager().findFragmentByTag("dialog"));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);

        // The name that startApp stored and the favourite saved above must both be gone.
        assertFalse(Preferences.isPreferenceSet(Preferences.PREF_NAME, mApp));
        assertTrue(db.getAllFavorites().isEmpty());
        // Afresh: the splash again, which now leads to the first-use setup.
        next(StartActivity.class);
        next(SetupActivity.class);
    }

    /**
     * Idles before reading the latest dialog so that a pending show has happened, and again after
     * the click so the button's handler has run before the caller asserts.
     */
    private static void clickDialogButton(int which) {
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }
}
