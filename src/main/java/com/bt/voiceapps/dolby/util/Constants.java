/*
 * Shared string constants: intent actions for the app's own commands and broadcasts, two Android
 * system action names, the log tag, the URI scheme and host, and a calendar id. The first three
 * are not final, so they can be reassigned at runtime, unlike the rest.
 */
package com.bt.voiceapps.dolby.util;

/**
 * Constants used by the application.
 */
public class Constants {
    
    public static String ACTION_MOBILE_DATA_USAGE_UPDATE = "com.bt.voiceapps.dolby.action.MOBILE_DATA_USAGE_UPDATE";
    /**
     * These two values are Android platform action names, so filters built from them receive
     * system broadcasts rather than app ones.
     */
    public static String ANDROID_NET_CONN_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
    public static String ANDROID_SERVICE_STATE_CHANGE = "android.intent.action.SERVICE_STATE";
    public static final String TAG = "BTMeetMe";
    public static final String URI_SCHEME = "btmeetme";
    public static final String URI_HOST_WEBEX = "webexvoip";
    public static final String INTENT_ACTION_JOIN_VIA_PSTN = "com.bt.voiceapps.dolby.action.JOIN_VIA_PSTN";
    public static final String INTENT_ACTION_JOIN_VIA_SIP = "com.bt.voiceapps.dolby.action.JOIN_VIA_SIP";
    public static final String INTENT_ACTION_CALL_ME = "com.bt.voiceapps.dolby.action.CALL_ME";
    public static final String INTENT_ACTION_TURN_ON_MOBILE_DATA = "com.bt.voiceapps.dolby.action.INTENT_ACTION_TURN_ON_MOBILE_DATA";
    public static final String INTENT_ACTION_MUTEME = "com.bt.voiceapps.dolby.action.MUTEME";
    public static final String INTENT_ACTION_END_CONFERENCE = "com.bt.voiceapps.dolby.action.END_CONFERENCE";
    public static final String CALENDAR_ID = "Meetme";
}
