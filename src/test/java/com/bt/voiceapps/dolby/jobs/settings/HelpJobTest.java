/*
 * Tests the help screen opened from the drawer. The first test checks the FAQ list and one answer,
 * then checks that the support e-mail's zipped logs hold the app log, which includes the start-up
 * trace. The second test checks that the e-mail button is disabled when no e-mail app is
 * available.
 */
package com.bt.voiceapps.dolby.jobs.settings;

import static com.bt.voiceapps.dolby.TestServer.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.activity.MainActivity;

import java.util.Map;

import org.junit.Test;

/**
 * The help job: the FAQ list and an answer, and the support e-mail with the zipped app logs.
 */
public class HelpJobTest extends SettingsJobs {

    @Test
    public void faqAnswersAndSupportEmailCarriesTheZippedLogs() throws Exception {
        MainActivity main = startApp();
        main.findViewById(R.id.drawerItemHelp).performClick();
        idle();
        main.findViewById(R.id.helpFAQbtn).performClick();
        idle();
        ListView faqs = main.findViewById(R.id.masterList);
        // The FAQ list has five entries.
        assertEquals(5, faqs.getCount());
        // Position 1 is the second entry; its child view and item id are passed as a real tap
        // would pass them.
        faqs.performItemClick(faqs.getChildAt(1), 1, faqs.getItemIdAtPosition(1));
        idle();
        assertEquals("Which way of joining gives the best sound?", text(main, R.id.detail_header));
        assertEquals("Joining with the app over Wi-Fi gives the best sound quality.\n"
                + "On mobile data, Call me or dialling in may be more reliable.", text(main, R.id.detail_body));

        Map<String, String> logs = supportEmailLogs(main);
        // The attachment names are the failure message, so a missing app.log shows what was
        // attached instead.
        assertTrue(logs.keySet().toString(), logs.get("app.log").contains("StartActivity::checkCrashAndStartApp"));
    }

    @Test
    public void supportEmailIsOffWithoutAnEmailApp() throws Exception {
        MainActivity main = startApp();
        main.findViewById(R.id.drawerItemHelp).performClick();
        idle();
        // Nothing in this test registers an e-mail app, so the button starts disabled.
        assertFalse(main.findViewById(R.id.helpEmailbtn).isEnabled());
    }
}
