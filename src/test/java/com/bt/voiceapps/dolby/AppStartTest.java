package com.bt.voiceapps.dolby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.bt.voiceapps.dolby.btconferencing.api.domain.Country;
import com.bt.voiceapps.dolby.database.CountryUpdate;
import com.bt.voiceapps.dolby.database.DataManager;
import com.bt.voiceapps.dolby.service.NumberUpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsAsTheManifestApplication() {
        DolbyApplication app = (DolbyApplication) RuntimeEnvironment.getApplication();
        assertEquals(app.getString(R.string.apiHost) + app.getString(R.string.apiPath),
                app.getBTConferenceUrl());
        assertNotNull(app.getBTConferencingAPI());
    }

    @Test
    public void numberUpdateServiceStoresTheDefaultNumbersOfTheSeededCountries() throws Exception {
        DolbyApplication app = (DolbyApplication) RuntimeEnvironment.getApplication();
        DataManager dataManager = app.getDataManager();
        assertTrue(CountryUpdate.storeFlagsInDB(Robolectric.setupActivity(Activity.class)));
        assertEquals("United Kingdom", dataManager.getCountryByName("United Kingdom").getName());

        Intent intent = new Intent(app, NumberUpdateService.class)
                .putExtra(NumberUpdateService.EXTRA_UPDATE_NUMBERS, true)
                .putExtra(NumberUpdateService.EXTRA_UPDATE_NUMBERS_FILENAME, "default-numbers.json");
        Robolectric.buildService(NumberUpdateService.class, intent).create().startCommand(0, 1);

        // The IntentService works on its own thread.
        Country uk = null;
        for (int i = 0; i < 100 && (uk == null || uk.getDialInNumbers().isEmpty()); i++) {
            Thread.sleep(50);
            uk = dataManager.getCountryByName("United Kingdom");
        }
        assertTrue(uk.getDialInNumbers().toString(),
                uk.getDialInNumbers().toString().contains("+44 20 7946 0000"));
    }
}
