package com.bt.voiceapps.dolby.jobs.settings;

import static com.bt.voiceapps.dolby.TestServer.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.activity.MainActivity;

import org.junit.Test;

/**
 * The about job: the version, then the open-source acknowledgement and the licence from assets.
 */
public class AboutJobTest extends SettingsJobs {

    @Test
    public void showsVersionAcknowledgementAndLicence() throws Exception {
        MainActivity main = startApp();
        main.findViewById(R.id.drawerItemAbout).performClick();
        idle();
        assertEquals("Version 2.98.1-Meetings", text(main, R.id.version));

        main.findViewById(R.id.open_source_ack).performClick();
        // The asset is read on a background thread.
        assertTrue(awaitText(main, R.id.detail_body).contains("Retrofit"));
        assertEquals("Open source acknowledgements", main.getSupportActionBar().getTitle());

        // Back, as the platform's back pops the fragment back stack (Robolectric's only finishes).
        main.getFragmentManager().popBackStackImmediate();
        idle();
        main.findViewById(R.id.eula).performClick();
        assertTrue(awaitText(main, R.id.detail_body).startsWith("End user licence agreement"));
        assertEquals("Licence agreement", main.getSupportActionBar().getTitle());
    }
}
