/*
 * Hands a built tag to the Analytics instance for the given context, which sends it as an event.
 */
package com.bt.voiceapps.dolby.omniture;

import android.content.Context;

import com.bt.voiceapps.dolby.analytics.Analytics;

public class OmnitureTracker {

    public static void track(OmnitureTag tag, Context context) {
        Analytics.from(context).sendEvent(tag);
    }

}
