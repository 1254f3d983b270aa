package com.bt.voiceapps.dolby.analytics;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;

import com.bt.voiceapps.dolby.omniture.OmnitureBaseTags;
import com.bt.voiceapps.dolby.omniture.OmnitureTag;
import com.bt.voiceapps.dolby.util.LogUtil;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

import org.slf4j.Logger;

/**
 * Helper class for Firebase integration. Create an instance from current application context
 * and use sendEvent(AnalyticEvent) to log an event (entry needs to be added to enum
 * AnalyticEvent). At startup create an instance:
 *
 * <pre>
 * mAnalytics = new Analytics(getApplicationContext());
 * </pre>
 * <p>
 * To log an event:
 * </p>
 *
 * <pre>
 * mAnalytics.sendEvent(AnalyticEvent.PexipJoinViewOnlyWifi)
 * </pre>
 */
public class Analytics {
    private final static String CUSTOM_ACTION = "CUSTOM_ACTION";
    private final static String CUSTOM_BASECODE = "CUSTOM_BASECODE";
    private final static String CUSTOM_CALL_TYPE = "CUSTOM_CALL_TYPE";
    private final static String CUSTOM_CONNECT_TYPE = "CUSTOM_CONNECT_TYPE";
    private final static String CUSTOM_SECTION = "CUSTOM_SECTION";
    private final static String CUSTOM_USER_TYPE = "CUSTOM_USER_TYPE";
    private static Logger mLog = LogUtil.getLogger();
    private FirebaseAnalytics mFirebaseAnalytics;


    public Analytics(Context activityContext) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activityContext);
    }


    /**
     * Get {@link Analytics} instance for a context
     *
     * @param context Context
     * @return Analytics instance
     */
    public static Analytics from(Context context) {
        // The application context must implement Provider, or this cast throws ClassCastException.
        return ((Provider) context.getApplicationContext()).getAnalytics();
    }

    /**
     * Get {@link Analytics} instance for a fragment
     *
     * @param fragment Fragment
     * @return Analytics instance
     */
    public static Analytics from(Fragment fragment) {
        // getActivity() returns null when the fragment is not attached, and the lookup then throws
        // NullPointerException. Call this only while the fragment is attached.
        return Analytics.from(fragment.getActivity());
    }

    /**
     * This method defines an interface that can be implemented by an Application class to provide
     * mAnalytics instance to all fragments and activities.
     */
    public interface Provider {
        Analytics getAnalytics();
    }

    /**
     * Send an event with custom parameters
     *
     * @param eventName name of the event
     * @param eventData Bundle of custom parameters
     */
    public void sendEvent(String eventName, Bundle eventData) {
        mLog.debug("Analytics::sendEvent " + eventName);
        mFirebaseAnalytics.logEvent(eventName, eventData);
    }

    /**
     * Send a select_content event with custom parameters
     *
     * @param eventData Bundle of custom values to be logged
     */
    public void sendEvent(Bundle eventData) {
        // Every bundle is logged under the standard select_content event, so callers can only tell
        // these events apart by their parameters.
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, eventData);
    }

    /**
     * Send an analytic event to Firebase
     *
     * @param analyticEvent Event as defined in {@link AnalyticEvent}
     */
    public void sendEvent(AnalyticEvent analyticEvent) {
        // A null event is logged as a warning and dropped rather than sent.
        if (analyticEvent == null) {
            mLog.warn("Analytics::sendAnalyticEvent event is null");
            return;
        }
        Bundle bundle = new Bundle();
        // A null action is stored as a null value.
        bundle.putString(CUSTOM_ACTION, analyticEvent.getAction());
        sendEvent(analyticEvent.getEvent(), bundle);
    }

    /**
     * Send an event built from an Omniture tag
     *
     * @param omnitureTag tag whose base tag and map are translated into parameters
     */
    @Deprecated
    public void sendEvent(OmnitureTag omnitureTag) {
        // A missing tag or a missing base tag is logged and nothing is sent.
        if (omnitureTag == null || (omnitureTag.getBaseTag() == null)) {
            mLog.warn("Analytics::sendOmnitureEvent error tag=" + omnitureTag);
            return;
        }
        OmnitureBaseTags.Tags baseTag = omnitureTag.getBaseTag();
        Bundle bundle = new Bundle();
        bundle.putString(CUSTOM_SECTION, baseTag.getSection());
        bundle.putString(CUSTOM_ACTION, baseTag.getLink());
        final Map<String, Object> map = omnitureTag.getMap();
        if (map != null) {
            // Map values are cast to String, so a value of another type under these keys throws
            // ClassCastException. A missing key stores null.
            bundle.putString(CUSTOM_USER_TYPE, (String) map.get(OmnitureTag.USERTYPE));
            bundle.putString(CUSTOM_CALL_TYPE, (String) map.get(OmnitureTag.CALLTYPE));
            bundle.putString(CUSTOM_CONNECT_TYPE, (String) map.get(OmnitureTag.CONNECTIONTYPE));
        }
        // The base tag's basecode becomes the Firebase event name.
        sendEvent(baseTag.getBasecode(), bundle);
    }
} // Analytics
