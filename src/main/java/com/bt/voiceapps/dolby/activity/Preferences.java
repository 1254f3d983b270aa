/*
 * Holds the string keys the app uses for the default shared preferences, plus static typed getters
 * and setters that each fetch that store for the given context. Setters open an editor, write one
 * value and commit it synchronously, ignoring the returned success flag. Getters return the stored
 * value, or the caller's default when the key is absent. A key stored as one type and read as
 * another throws ClassCastException, so each key must keep a single type. isPreferenceSet tells an
 * absent key apart from one whose stored value happens to equal the default.
 */
package com.bt.voiceapps.dolby.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class Preferences extends PreferenceActivity {

	/**
	 * The key strings are what is persisted and are case-sensitive, so changing one loses access
	 * to values saved under the old string.
	 */
	public static String PREF_TSM_SETTING = "pref_tsm_setting";
	public static String PREF_AUDIO_DEFAULT_DEVICE = "PREF_AUDIO_DEFAULT_DEVICE";
	public static String PREF_VIDEO_RESOLUTION = "PREF_VIDEO_RESOLUTION";
	public static String PREF_VIDEO_RESOLUTION_USE_DEFAULT = "PREF_VIDEO_RESOLUTION_USE_DEFAULT";
	public static String PREF_VIDEO_MUTE_ON_JOIN = "PREF_VIDEO_MUTE_ON_JOIN";
	public static String PREF_VIDEO_SHOW_NAMES = "PREF_VIDEO_SHOW_NAMES";
	public static String PREF_VIDEO_MUTE_SELF_VIEW = "PREF_VIDEO_MUTE_SELF_VIEW";
	public static String PREF_DIALIN_NUMBER_LOCAL = "pref_dialin_number_local";
	public static String PREF_MOBILE_NUMBER = "pref_mobile_number";
	public static String PREF_MOBILE_COUNTRY = "pref_mobile_country";
	public static String PREF_MOBILE_COUNTRY_PREFIX = "pref_mobile_country_prefix";
	public static String PREF_DIALIN_COUNTRY = "pref_dialin_country";
	public static String PREF_EMAIL = "pref_email";
	public static String PREF_NAME = "pref_name";
	public static String PREF_DISABLE_SIP_HISTORY = "PREF_DISABLE_SIP_HISTORY";
	public static String PREF_REDIRECT_BASE = "PREF_REDIRECT_BASE";
	public static String PREF_VIBRATE_ON_POOR_CONN = "PREF_VIBRATE_ON_POOR_CONN";
	public static String PREF_AUTO_START_VOIP = "PREF_AUTO_START_VOIP";
	public static String PREF_OMNITURE_DEVICE_ID = "pref_omniture_device_id";
 
	public static String PREF_CHAIRPERSON_EMAIL = "pref_chairperson_email";
	public static String PREF_CHAIRPERSON_PIN = "pref_chairperson_pin";
	public static String PREF_PARTICIPANT_PIN = "pref_participant_pin";

	public static String PREF_LAST_NUMBER_UPDATE = "pref_last_number_update";

	public static String PREF_SHOW_DTMF_KEYPAD = "appconfig_showkeypad";
	public static String PREF_TSM_BEHAVIOUR = "appconfig_mobile_app_tls";
	public static String PREF_SUPRESS_LEAVE_OPTIONS = "appconfig_suppress_conference_continuation";
	public static String PREF_SUPRESS_SCREEN_SHARE = "appconfig_mobile_app_suppress_share_screen";
	public static String PREF_SUPRESS_INVITE = "appconfig_mobile_app_suppress_invite_feature";
	public static String PREF_SUPRESS_DOLBY = "appconfig_mobile_app_suppress_dolby";
	public static String PREF_DIAL_IN_NUMBER_TO_CALL = "pref_dial_in_number_to_call";

	public static String PREF_AUDIO_STREAM = "pref_audio_stream";
	public static String PREF_AUDIO_LOGGING = "pref_audio_logging";
	
	public static String DEBUG_SETTING_AUTOTRAV = "debug_setting_autotrav";
	public static String DEBUG_SETTING_TCP = "debug_setting_tcp";
	public static String DEBUG_SETTING_UDP = "debug_setting_udp";

	public static String PREF_USE_MOBILE_DATA ="pref_use_mobile_data";
	
    public static String PREF_INCLUDE_APP_USAGE_DATA ="pref_include_app_usage_data";
    
	/**
	 * Each call opens its own editor and commits, so setting several keys writes several times.
	 * Passing a null value removes the key, after which getters fall back to their default.
	 */
	public static void setStringPreference(Context context, String key, String value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString(key, value);
		ed.commit();
	}

	/**
	 * Returns defaultValue only when the key is absent, not when the stored string is empty.
	 */
	public static String getStringPreference(Context context, String key, String defaultValue) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(key, defaultValue);
	}

	public static void setIntPreference(Context context, String key, int value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt(key, value);
		ed.commit();
	}

	/**
	 * getInt throws ClassCastException when the key holds another type, e.g. a value written by
	 * setLongPreference.
	 */
	public static int getIntPreference(Context context, String key, int defaultValue) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getInt(key, defaultValue);
	}

	public static void setLongPreference(Context context, String key, long value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putLong(key, value);
		ed.commit();
	}

	public static long getLongPreference(Context context, String key, long defaultValue) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getLong(key, defaultValue);
	}

	public static void setBooleanPreference(Context context, String key, boolean value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean(key, value);
		ed.commit();
	}

	public static boolean getBooleanPreference(Context context, String key, boolean defaultValue) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(key, defaultValue);
	}
	
    /**
     * The argument order is key then context, the reverse of the other helpers. It returns true
     * even when the stored value equals the default a getter would return.
     */
    public static boolean isPreferenceSet(String key,Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.contains(key);
    }
	
	
}
