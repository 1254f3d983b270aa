package com.bt.voiceapps.dolby.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.widget.EditText;

import com.bt.voiceapps.dolby.AppStart;
import com.bt.voiceapps.dolby.DolbyApplication;
import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.fragment.JoinMeetingMainFragment;
import com.bt.voiceapps.dolby.fragment.JoinMeetingViaPasscodeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The splash started through the manifest's launcher intent or a btmeetme:// link, run until it
 * hands over to the next screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    private final DolbyApplication mApp = (DolbyApplication) RuntimeEnvironment.getApplication();

    @Test
    public void firstRunSeedsCountriesAndNumbersThenShowsSetup() throws Exception {
        Activity activity = AppStart.launch(AppStart.launcherIntent(null));

        assertEquals(SetupActivity.class, activity.getClass());
        assertTrue(mApp.getDataManager().getCountryByName("United Kingdom").getDialInNumbers()
                .toString().contains("+44 20 7946 0000"));
    }

    @Test
    public void laterRunShowsTheJoinPage() throws Exception {
        Preferences.setBooleanPreference(mApp, StartActivity.PREF_USAGE_FIRST, false);

        Activity activity = AppStart.launch(AppStart.launcherIntent(null));

        assertEquals(MainActivity.class, activity.getClass());
        assertEquals(JoinMeetingMainFragment.class, shownFragment(activity).getClass());
    }

    @Test
    public void linkOpensThePasscodeScreenFilledIn() throws Exception {
        Preferences.setBooleanPreference(mApp, StartActivity.PREF_USAGE_FIRST, false);

        Activity activity = AppStart.launch(AppStart.launcherIntent("btmeetme://22220001"));

        assertEquals(MainActivity.class, activity.getClass());
        assertEquals(JoinMeetingViaPasscodeFragment.class, shownFragment(activity).getClass());
        assertEquals("22220001", ((EditText) activity.findViewById(R.id.passcodeField)).getText().toString());
    }

    private static Fragment shownFragment(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }
}
