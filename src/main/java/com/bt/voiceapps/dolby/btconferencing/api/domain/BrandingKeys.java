package com.bt.voiceapps.dolby.btconferencing.api.domain;

/**
 * Branding keys
 */
public interface BrandingKeys {

    /**
     * The string values are what gets looked up. Changing a value changes which setting is read;
     * renaming a constant does not.
     */
    String KEY_SUPPRESS_INVITE = "appconfig_mobile_app_suppress_invite_feature";//If true, invite feature should not be available
    String KEY_SUPPRESS_LEAVE_OPTIONS = "appconfig_suppress_conference_continuation";//If true, conference continuation is suppressed
    String KEY_SHOW_DTMF_KEYPAD = "appconfig_showkeypad";//Show the number pad in-call
    String KEY_TSM_BEHAVIOUR = "appconfig_mobile_app_tls";// TLS Behaviour
    String KEY_SUPRESS_DOLBY = "appconfig_mobile_app_suppress_dolby";
    String KEY_SUPRESS_SCREEN_SHARE = "appconfig_mobile_app_suppress_share_screen";
}
