package com.bt.voiceapps.dolby.remoteconfig;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.bt.voiceapps.dolby.util.StorageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/**
 * Which version config wins: the shipped one (assets, revision 1), the cached one (files) or the
 * remote one. The Firebase stand-in's fetch always fails, so a fetch never brings a remote config.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final RemoteConfig mRemoteConfig = RemoteConfig.getInstance();

    @Test
    public void shippedConfigIsCachedWhenNoCacheIsNewer() {
        assertEquals(1, fetchedRevision());
        assertTrue(StorageUtils.readFromFile(mContext, RemoteConfig.cachedVersionsFile).contains("\"revision\":1"));

        StorageUtils.saveToFile(mContext, RemoteConfig.cachedVersionsFile, "{\"revision\":0}");
        assertEquals(1, fetchedRevision());

        StorageUtils.saveToFile(mContext, RemoteConfig.cachedVersionsFile, "not json {");
        assertEquals(1, fetchedRevision());
    }

    @Test
    public void cacheWinsOverTheShippedConfigWhenNewerOrEqual() {
        // A newer cache wins (the launch jobs' version checks rest on that); a tie keeps the cached
        // file too: its other values stay
        StorageUtils.saveToFile(mContext, RemoteConfig.cachedVersionsFile, "{\"revision\":1,\"updateReminderDays\":3}");
        assertEquals(1, fetchedRevision());
        assertEquals(3, (int) mRemoteConfig.getVersionConfig().get().getUpdateReminderDays());
    }

    @Test
    public void newerRemoteConfigIsCachedOnlyWhenThisAppVersionIsSupported() throws Exception {
        // The stand-in never delivers remote text, so it is handed to the rule directly
        Method handle = RemoteConfig.class.getDeclaredMethod("handleVersionConfig", Context.class, int.class, String.class);
        handle.setAccessible(true);

        handle.invoke(mRemoteConfig, mContext, 209801, "{\"revision\":7,\"supportedFrom\":209900}");
        assertEquals(1, fetchedRevision());

        handle.invoke(mRemoteConfig, mContext, 209801, "{\"revision\":7,\"supportedFrom\":209801}");
        assertEquals(7, fetchedRevision());
    }

    /** Runs the app's fetch (failing in the stand-in) and returns the revision it settled on. */
    private int fetchedRevision() {
        boolean[] done = {false};
        mRemoteConfig.fetchRemoteConfig(mContext, () -> done[0] = true);
        shadowOf(getMainLooper()).idle();
        assertTrue(done[0]);
        return mRemoteConfig.getVersionConfig().get().getRevision();
    }
}
