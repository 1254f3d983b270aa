/*
 * Maps each tracked user action to a pair of strings: an event name and an optional action.
 * Analytics.sendEvent(AnalyticEvent) logs under the event name and puts the action in the bundle
 * under CUSTOM_ACTION. Several constants share one event name, such as the three PexipJoin_Options
 * entries or each AppVersions dialog with its two buttons, and are told apart only by their
 * action. Constants built with the one-argument constructor keep a null action.
 */
package com.bt.voiceapps.dolby.analytics;

public enum AnalyticEvent {
    PexipJoinOptionsVideo("PexipJoin_Options", "Video"),
    PexipJoinOptionsControl("PexipJoin_Options", "Control"),
    PexipJoinOptionsViewOnly("PexipJoin_Options", "ViewOnly"),
    PexipJoinVideoWifi("PexipJoin_VideoWifi"),
    PexipJoinVideoData("PexipJoin_VideoData"),
    PexipJoinViewOnlyWifi("PexipJoin_ViewOnlyWifi"),
    PexipJoinViewOnlyData("PexipJoin_ViewOnlyData"),
    PexipJoinControlWifi("PexipJoin_ControlWifi"),
    PexipJoinControlData("PexipJoin_ControlData"),
    AppVersionsAppDeprecationDialogShown("AppVersions_AppDeprecated"),
    AppVersionsAppDeprecationPosButClick("AppVersions_AppDeprecated", "PosButClick"),
    AppVersionsAppDeprecationNegButClick("AppVersions_AppDeprecated", "NegButClick"),
    AppVersionsOSNotSupportDialogShown("AppVersions_OSNotSupported"),
    AppVersionsOSNotSupportPosButClick("AppVersions_OSNotSupported", "PosButClick"),
    AppVersionsOSNotSupportNegButClick("AppVersions_OSNotSupported", "NegButClick"),
    AppVersionsUpdateNowDialogShown("AppVersions_UpdateNow"),
    AppVersionsUpdateNowPosButClick("AppVersions_UpdateNow", "PosButClick"),
    AppVersionsUpdateNowNegButClick("AppVersions_UpdateNow", "NegButClick"),
    AppVersionsUpdateAvailableDialogShown("AppVersions_UpdateAvailable"),
    /**
     * A muted update prompt gets its own event name, AppVersions_UpdateMuted, rather than an
     * action under AppVersions_UpdateAvailable.
     */
    AppVersionsUpdateAvailableDialogNotShown("AppVersions_UpdateMuted"),
    AppVersionsUpdateAvailablePosButClick("AppVersions_UpdateAvailable", "PosButClick"),
    AppVersionsUpdateAvailableNegButClick("AppVersions_UpdateAvailable", "NegButClick"),
    InCallMuteAll("InCall_MuteAll"),
    InCallUnMuteAll("InCall_UnMuteAll"),
    InCallRecording("InCall_Recording"),
    InCallLineRecon("InCall_LineReconciliation"),
    InCallConnectionTab("InCall_ConnectionTabTapped"),
    InCallHelpTab("InCall_HelpTabTapped"),
    InCallLeave("InCall_LeaveTapped"),
    SettingsResetApp("Settings_ResetApp"),
    FavoritesAdd("Favorites_Add"),
    EndParticipantChairmanTerminatedCall("EndParticipant_ChairTerminatedCall");

    // Event name and optional action parameter sent to Firebase
    private String event = null;
    private String action = null;

    AnalyticEvent(String event) {
        this.event = event;
    }

    /**
     * Used where one event name covers a dialog and its buttons, for example AppVersions_UpdateNow
     * with PosButClick or NegButClick.
     */
    AnalyticEvent(String event, String action) {
        this.event = event;
        this.action = action;
    }

    public String getEvent() {
        return event;
    }

    public String getAction() {
        return action;
    }
}
