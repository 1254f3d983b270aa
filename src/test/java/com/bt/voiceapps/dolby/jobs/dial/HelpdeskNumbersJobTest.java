/*
 * Reaches the helpdesk numbers from two entries and walks both through the same
 * country-then-number pick, which ends in a call intent. One entry is the Help screen. The other
 * is the crash dialog StartActivity shows when a crash log file is present. The DialJobs rule
 * supplies an app set up with the bundled numbers. callTheHelpdesk holds the shared steps and
 * works on whichever activity hosts the lists.
 */
package com.bt.voiceapps.dolby.jobs.dial;

import static com.bt.voiceapps.dolby.TestServer.click;
import static com.bt.voiceapps.dolby.jobs.dial.DialJobs.awaitShown;
import static com.bt.voiceapps.dolby.jobs.dial.DialJobs.clickRow;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.bt.voiceapps.dolby.AppStart;
import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.TestServer;
import com.bt.voiceapps.dolby.activity.HelpdeskNumberActivity;
import com.bt.voiceapps.dolby.activity.MainActivity;
import com.bt.voiceapps.dolby.activity.StartActivity;
import com.bt.voiceapps.dolby.fragment.HelpFragment;
import com.bt.voiceapps.dolby.fragment.SelectCountrySimpleFragment;
import com.bt.voiceapps.dolby.fragment.SelectNumberSimpleFragment;
import com.bt.voiceapps.dolby.util.CrashReportHandler;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Helpdesk numbers, from Help or from the crash dialog at start: the countries that have them,
 * their numbers, and a call to the one chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpdeskNumbersJobTest {

    @Rule
    public final DialJobs mJobs = new DialJobs();

    @Test
    public void helpListsCountriesWithHelpdeskNumbersAndCallsTheChosenNumber() {
        MainActivity main = mJobs.start("Dave Dialler", "dave@example.test", "United Kingdom");
        // The drawer's Help item.
        main.findViewById(R.id.drawerItemHelp).performClick();
        awaitShown(main, HelpFragment.class);
        click(main.findViewById(R.id.helpCallHelpdeskBtn));
        // Here the lists are hosted by MainActivity; in the crash test they are hosted by
        // HelpdeskNumberActivity.
        callTheHelpdesk(main);
    }

    @Test
    public void crashDialogAtTheNextStartOpensTheHelpdeskNumbers() throws Exception {
        // Setup runs first and the crash file is written after it, so only the launch below meets
        // the crash log.
        mJobs.start("Dave Dialler", "dave@example.test", "United Kingdom");
        Files.writeString(new File(mJobs.mApp.getFilesDir(), CrashReportHandler.CRASH_LOGS_FILENAME).toPath(), "crash");
        StartActivity start = mJobs.launch(StartActivity.class, AppStart.launcherIntent(null));
        // Choice 0 of APP_CRASH_DIALOG is the one that starts HelpdeskNumberActivity, as the next
        // started intent shows.
        TestServer.choose(start, "APP_CRASH_DIALOG", 0);
        // Built here rather than through mJobs.launch, so the rule's controller list does not hold
        // it; it is recreated through its own controller below.
        ActivityController<HelpdeskNumberActivity> helpdesk = Robolectric.buildActivity(HelpdeskNumberActivity.class,
                TestServer.next(HelpdeskNumberActivity.class)).setup();
        callTheHelpdesk(helpdesk.get());
        // Turned on a tablet, the screen starts again from the one country list.
        HelpdeskNumberActivity turned = helpdesk.recreate().get();
        awaitShown(turned, SelectCountrySimpleFragment.class);
        // Exactly one back stack entry is expected, so a restore that kept the number list on top
        // or stacked the country list twice fails here.
        assertEquals(1, turned.getFragmentManager().getBackStackEntryCount());
    }

    /** Of the bundled numbers only the United Kingdom's include a helpdesk number: calls it. */
    private void callTheHelpdesk(Activity screen) {
        awaitShown(screen, SelectCountrySimpleFragment.class);
        ListView countries = screen.findViewById(R.id.simpleCountryList);
        // getCount reads the adapter, so 1 means one country offered in all, not just one row laid
        // out.
        assertEquals(1, countries.getCount());
        assertEquals("United Kingdom (+44)", ((TextView) countries.getChildAt(0).findViewById(R.id.name)).getText().toString());
        clickRow(countries, 0);

        awaitShown(screen, SelectNumberSimpleFragment.class);
        ListView numbers = screen.findViewById(R.id.numberList);
        assertEquals(1, numbers.getCount());
        // Shown with spaces, but the call intent below carries the digits without them: "0808 157
        // 0001" is dialled as tel:08081570001.
        assertEquals("0808 157 0001", ((TextView) numbers.getChildAt(0).findViewById(R.id.number)).getText().toString());
        clickRow(numbers, 0);

        // The intent is read from the application's shadow, so this works whichever activity made
        // the call.
        Intent call = shadowOf(mJobs.mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:08081570001", call.getDataString());
    }
}
