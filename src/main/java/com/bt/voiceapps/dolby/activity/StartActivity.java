/*
 * Splash screen that gates launch on the remote version config. onCreate fetches the config, and
 * its callback runs checkWarningDialogs, which either shows one blocking dialog or moves on to
 * checkCrashAndStartApp. That step offers crash-report choices while crash logs exist; otherwise
 * startApp stores country data off the main thread and then routes to a running call, a running
 * video meeting, first-run setup or the main screen, passing a passcode from a btmeetme link.
 * dialogOptionSelected carries each dialog's answer back into this chain by resuming it, opening
 * settings or a store page, or finishing.
 */
package com.bt.voiceapps.dolby.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import com.bt.voiceapps.dolby.DolbyApplication;
import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.analytics.AnalyticEvent;
import com.bt.voiceapps.dolby.analytics.Analytics;
import com.bt.voiceapps.dolby.btconferencing.MeetingHelper;
import com.bt.voiceapps.dolby.btconferencing.api.BTConferencingAuthHelper;
import com.bt.voiceapps.dolby.btconferencing.api.MeetingResultResponse;
import com.bt.voiceapps.dolby.database.CountryUpdate;
import com.bt.voiceapps.dolby.dialog.ButtonStackDialog;
import com.bt.voiceapps.dolby.dialog.CustomDialogFragment;
import com.bt.voiceapps.dolby.fragment.FragmentId;
import com.bt.voiceapps.dolby.fragment.JoinMeetingViaPasscodeFragment;
import com.bt.voiceapps.dolby.remoteconfig.RemoteConfig;
import com.bt.voiceapps.dolby.remoteconfig.VersionConfig;
import com.bt.voiceapps.dolby.remoteconfig.VersionMessage;
import com.bt.voiceapps.dolby.service.InCallService;
import com.bt.voiceapps.dolby.service.NumberUpdateService;
import com.bt.voiceapps.dolby.util.EmailHandler;
import com.bt.voiceapps.dolby.util.LogUtil;
import com.bt.voiceapps.dolby.util.MD5;
import com.bt.voiceapps.dolby.video.VideoConferenceManager;
import com.google.common.base.Optional;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Splash activity that checks the remote version config before starting the app
 */

public class StartActivity extends Activity implements ButtonStackDialog.ButtonStackListener {

    /**
     * Public preference keys; PREF_USAGE_FIRST is read with a default of true, so a missing value
     * means first launch.
     */
    public static String PREF_USAGE_FIRST = "pref_usage_first";
    /**
     * Holds the wall-clock time in ms before which the optional-update dialog is not shown again;
     * read as -1 when never set.
     */
    public static String PREF_NEW_VERSION_REMINDER = "pref_new_version_reminder";

    /**
     * Request code checked in onRequestPermissionsResult; it shares the value 100 with
     * DIALOG_APP_CRASH, but the two are compared in different methods.
     */
    private final static int PERMISSIONS_REQUEST = 100;

    private static final int CHAIR_ROLE_ID = 1;
    private static final int DIALOG_APP_CRASH = 100;

    /**
     * Ids passed to the dialogs and switched on in dialogOptionSelected to tell which dialog
     * answered.
     */
    private static final int DIALOG_APP_DEPRECATED = 500;
    private static final int DIALOG_OS_NOT_SUPPORTED = 501;
    private static final int DIALOG_UPDATE_NOW = 502;
    private static final int DIALOG_UPDATE_AVAILABLE = 503;

    private Logger mLog;

    /**
     * Shared singleton; its version config is read again when an update button is pressed.
     */
    private RemoteConfig remoteConfig = RemoteConfig.getInstance();
    private boolean checkedPermission = false;

    /**
     * MS_IN_A_DAY is a long, so reminderDays * MS_IN_A_DAY is done in long arithmetic, e.g. 7 days
     * gives 604800000 ms.
     */
    private static long MS_IN_A_DAY = 1000 * 60 * 60 * 24;
    private static long MS_IN_A_MINUTE = 1000 * 60;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash);
        // Phones are locked to portrait
        if (!getResources().getBoolean(R.bool.is_tablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mLog = LogUtil.getLogger();

        // The method reference is passed as the callback, so start-up continues only when
        // fetchRemoteConfig invokes it.
        remoteConfig.fetchRemoteConfig(this, this::checkWarningDialogs);
    }

    /**
     * Perform background actions needed before starting the app starts and launch it
     */
    private void startApp() {

        // Do the potentially long running actions in a background thread to avoid slowing down startup
        AsyncTask<Void, Void, Void> task = new AsyncTask() {

            private String mConfidID;

            @Override
            protected Object doInBackground(Object[] params) {
                // Store the list of country codes and flags we support
                CountryUpdate.storeFlagsInDB(StartActivity.this);

                // Runs on the background thread, so onPostExecute and the switch away from the
                // splash come at least one second after the task starts.
                SystemClock.sleep(1000);

                return null;
            }

            @Override
            protected void onPostExecute(Object o) {

                // Defaults to true, so a device with no stored value takes the first-launch path.
                boolean firstTimeUsage = Preferences.getBooleanPreference(StartActivity.this,
                        PREF_USAGE_FIRST, true);
                if (firstTimeUsage) {
                    mLog.info("StartActivity::First time launch");

                    // If this is the first time usage, start the number update service with a set of default number
                    // to be updated
                    Intent intent = new Intent(StartActivity.this, NumberUpdateService.class);
                    // Tells the service to update numbers from the file named
                    // default-numbers.json, on first launch only.
                    intent.putExtra(NumberUpdateService.EXTRA_UPDATE_NUMBERS, true);
                    intent.putExtra(NumberUpdateService.EXTRA_UPDATE_NUMBERS_FILENAME,
                            "default-numbers.json");

                    startService(intent);

                }

                Intent intent = null;
                VideoConferenceManager videoConferenceManager = VideoConferenceManager.getInstance();
                // Routing order matters: a running call wins over a running video meeting, which
                // wins over first-run setup; every other case opens MainActivity.
                if (InCallService.in_conference) { // Rejoin voip call if one is active
                    mLog.info("StartActivity::In ACS voip audio conference");
                    intent = new Intent(StartActivity.this, ACSActivity.class);

                }else if(videoConferenceManager != null && videoConferenceManager.videoConferenceActive()){
                    mLog.info("StartActivity::In video conference");
                    intent = new Intent(StartActivity.this, InVideoMeetingActivity.class);
                }  else if (!getResources().getBoolean(R.bool.skipSignup) && firstTimeUsage &&
                        !isWebexStart()) {
                    mLog.info("StartActivity::Normal start up");
                    intent = new Intent(StartActivity.this, SetupActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                } else {
                    mLog.info("StartActivity::Launched from Webex");
                    intent = new Intent(StartActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Uri uri = getIntent().getData();
                    if (uri != null && "btmeetme".equals(uri.getScheme())) {
                        String meetmeData = uri.getHost();
                        if (meetmeData != null && meetmeData.length() > 0) {
                            if ("webexvoip".equals(meetmeData.toLowerCase())) {
                                mLog.info("StartActivity::app launched from webex url (now defunct), starting app normally");
                            } else {
                                mLog.info("StartActivity::app launched from url");
                                Bundle bundle = new Bundle();
                                bundle.putString(JoinMeetingViaPasscodeFragment.PASSCODE, meetmeData);
                                bundle.putString("com.bt.voiceapps.dolby.activity.EXTRA_START_FRAGMENT",
                                        FragmentId.FRAGMENT_JOIN_MEETING_VIA_PASSCODE.name());

                                intent.putExtras(bundle);
                            }
                        }
                    }
                }
                startActivity(intent);
                // Called right after startActivity so the animation applies to this switch;
                // finish() keeps the splash out of the back stack.
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                finish();
            }

            private void launchFromHCD(String jsonString, boolean isChair, boolean redirected) throws JSONException {
                JSONObject object = new JSONObject(jsonString);
                int pinLocation =  isChair ? CHAIR_ROLE_ID: 2;
                final String pin = object.getJSONArray("args").getString(pinLocation);
                final String confId = object.getString("mmConfId");
                DolbyApplication dolbyApplication = (DolbyApplication)getApplication();
                String email = Preferences.getStringPreference(StartActivity.this,Preferences.PREF_CHAIRPERSON_EMAIL, "");
                if(!redirected){
                    dolbyApplication.resetBTConferenceUrlToDefault();
                }
                new BTConferencingAuthHelper(StartActivity.this).checkPasscode(pin,
                        email,
                        redirected ? "true" : null,
                        new Callback<MeetingResultResponse>() {
                    @Override
                    public void success(MeetingResultResponse meetingResultResponse, Response response) {
                        startConference(confId);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Response response = error.getResponse();
                        if (response != null && (response.getStatus() == 301 || response.getStatus() == 307)) {
                            try {
                                MeetingResultResponse result = (MeetingResultResponse) error.getBodyAs(MeetingResultResponse.class);
                                String newUrl = result.getMeetingResult().getRedirectUrl();
                                dolbyApplication.updateBTConferenceUrl(newUrl);
                                launchFromHCD(jsonString, isChair, true);
                            } catch (Throwable ignored) {
                                // Redirect failures are silently ignored
                            }
                        } else {
                            startConference(confId);
                        }
                    }


                    private void startConference(String confId) {
                        mLog.info("StartActivity::Lanching client");
                        mLog.debug(String.format("StartActivity::Lanching client with chair=%s id=%s",
                                isChair, confId));
                        Intent intent = new Intent(getApplicationContext(), ACSActivity.class);
                        intent.setAction("com.bt.voiceapps.dolby.action.JOIN_VIA_SIP");
                        intent.putExtra(MeetingHelper.EXTRA_CONFERENCE_PIN, pin);
                        intent.putExtra(MeetingHelper.EXTRA_CHAIRPERSON, isChair);
                        intent.putExtra(MeetingHelper.EXTRA_CONFERENCE_ID, confId);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                        finish();
                    }
                });
            }

            // Matches the host case-insensitively, so WEBEXVOIP also counts, and accepts any
            // scheme, unlike the btmeetme check in onPostExecute.
            private boolean isWebexStart() {
                boolean isWebex = false;
                Uri uri = getIntent().getData();
                if (uri != null) {
                    String meetMeId = uri.getHost();
                    if (meetMeId != null && "webexvoip".equals(meetMeId.toLowerCase())) {
                        isWebex = true;
                    }
                }
                return isWebex;
            }
        };

        // doInBackground runs off the main thread, and onPostExecute then starts the next screen
        // on the main thread.
        task.execute();
    }

    @Override
    protected void onResume() {
        // Crashlytics receives an MD5 hash of the stored email rather than the address, or the
        // hash of "unknown" when none is stored; it is set on every resume, so a changed email is
        // picked up.
        FirebaseCrashlytics.getInstance().setUserId(
                MD5.toMD5(Preferences.getStringPreference(this, Preferences.PREF_EMAIL, "unknown")));

        super.onResume();
    }

    private void composeEmail() {
        // Send the email with logs zipped in attachment
        File zipFile = LogUtil.getZippedAppLogs(this);
        ArrayList<File> attachments = null;
        if (zipFile != null) {
            attachments = new ArrayList<File>();
            attachments.add(zipFile);
        }
        EmailHandler.sendSupportEmail(this, attachments);
    }

    /**
     * Checks run from most to least severe, and the first that applies shows its dialog and
     * returns, leaving the rest of start-up to that dialog's answer; with no version config,
     * start-up goes straight on.
     */
    private void checkWarningDialogs() {
        Optional<VersionConfig> versionConfigOpt = remoteConfig.getVersionConfig();
        if (versionConfigOpt.isPresent()) {
            VersionConfig versionConfig = versionConfigOpt.get();
            int osVersion = Build.VERSION.SDK_INT;
            mLog.debug("StartActivity::checkWarningDialogs configVersion=" + versionConfig.getRevision());
            mLog.debug("StartActivity::checkWarningDialogs isSupported=" + versionConfig.getAppSupported());
            if (!versionConfig.getAppSupported()) {
                Analytics.from(this).sendEvent(AnalyticEvent.AppVersionsAppDeprecationDialogShown);
                createDialog(DIALOG_APP_DEPRECATED, "VERSIONS_APP_DEPRECATED_DIALOG",
                        versionConfig.getAppDeprecated());
                return;
            }
            mLog.debug(String.format("StartActivity::checkWarningDialogs minOS=%s osVersion=%s",
                    versionConfig.getMinOsSupported(), osVersion));
            // The configured minimum is compared with the device API level, e.g. a minimum of 26
            // on an API 24 device shows the OS dialog.
            if (versionConfig.getMinOsSupported() > osVersion) {
                Analytics.from(this).sendEvent(AnalyticEvent.AppVersionsOSNotSupportDialogShown);
                createDialog(DIALOG_OS_NOT_SUPPORTED, "VERSIONS_OS_NOT_SUPPORTED_DIALOG",
                        versionConfig.getOsNotSupported());
                return;
            }
            mLog.debug(String.format("StartActivity::checkWarningDialogs minApp=%s appVersion=%s",
                    versionConfig.getMinAppVersionSupported(), 209801));
            // 209801 is the fixed number the log lines label appVersion; a configured minimum
            // above it shows the update-now dialog, whose answers only open the store page or
            // finish().
            if (versionConfig.getMinAppVersionSupported() > 209801) {
                Analytics.from(this).sendEvent(AnalyticEvent.AppVersionsUpdateNowDialogShown);
                createDialog(DIALOG_UPDATE_NOW, "VERSIONS_UPDATE_NOW_DIALOG",
                        versionConfig.getUpdateNow());
                return;
            }
            long nextReminder = Preferences.getLongPreference(this, PREF_NEW_VERSION_REMINDER, -1);
            // A stored time of 0 or less always allows the dialog; otherwise it shows only once
            // that time has passed.
            boolean showWarning = nextReminder <= 0 || System.currentTimeMillis() > nextReminder;
            mLog.debug(String.format("StartActivity::checkWarningDialogs latestVer=%s appVersion=%s nextShow=%d showDialog=%b",
                    versionConfig.getLatestAppVersion(), 209801, nextReminder,
                    showWarning));
            if (versionConfig.getLatestAppVersion() > 209801) {
                if (showWarning) {
                    // Schedule the next reminder in the configured number of days
                    int reminderDays = versionConfig.getUpdateReminderDays();
                    // E.g. with reminderDays of 3, the next reminder is stored 259200000 ms (3 ×
                    // 86400000) from now, before the dialog appears.
                    long nextReminderTime = System.currentTimeMillis() + (reminderDays * MS_IN_A_DAY);
                    Preferences.setLongPreference(this, PREF_NEW_VERSION_REMINDER, nextReminderTime);

                    Analytics.from(this).sendEvent(AnalyticEvent.AppVersionsUpdateAvailableDialogShown);
                    createDialog(DIALOG_UPDATE_AVAILABLE, "VERSIONS_UPDATE_AVAILABLE_DIALOG",
                            versionConfig.getUpdateAvailable());
                    return;
                } else {
                    Analytics.from(this).sendEvent(AnalyticEvent.AppVersionsUpdateAvailableDialogNotShown);
                }
            }
        }
        // Reached with no config, when no check applies, or when an update exists but its reminder
        // time has not yet passed.
        checkCrashAndStartApp();
    }

    private void checkCrashAndStartApp() {
        mLog.debug("StartActivity::checkCrashAndStartApp");
        // The crash log stays until the user chooses to go on, so the dialog shows at each start.
        if (LogUtil.hasCrashLogs(this)) {
            // The answer for options 0, 1 and 2 of app_crash_options arrives in
            // dialogOptionSelected, where only option 2 continues start-up.
            showFragmentDialog(ButtonStackDialog.newInstance(DIALOG_APP_CRASH, R.string.app_crash_title,
                    R.array.app_crash_options, null), "APP_CRASH_DIALOG");
        } else {
            startApp();
        }
    }

    private void createDialog(int dialogId, String fragment, VersionMessage versionMessage) {

        // Title, message and button labels come from the config message; setCancelable(false)
        // forces a button answer, since a dismissal with no answer would leave start-up with
        // nothing to continue it.
        DialogFragment frag = CustomDialogFragment.newInstance(dialogId,
                versionMessage.getTitle(),versionMessage.getMessage(),
                versionMessage.getPositiveBtn(), versionMessage.getNegativeBtn());

        frag.setCancelable(false);
        showFragmentDialog(frag, fragment);
    }

    private void showFragmentDialog(DialogFragment frag, String fragment) {
        try {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.add(frag, fragment);
            // commitAllowingStateLoss adds the dialog even after the activity's state has been
            // saved; any exception is only logged, and start-up stops there.
            fragmentTransaction.commitAllowingStateLoss();
        } catch (Throwable t) {
            mLog.warn(String.format("DolbyActivty::showFragmentDialog failed for %s with error %s",
                    fragment, t.getMessage()));
        }
    }

    @Override
    public void dialogOptionSelected(Dialog dialog, int dialogId, int selectedOption) {
        switch (dialogId) {
            case DIALOG_APP_CRASH:
                // The crash dialog is dismissed for every option; options 0 and 1 open help or the
                // support email without continuing start-up.
                dialog.dismiss();
                if (selectedOption == 0) {
                    startActivity(new Intent(this, HelpdeskNumberActivity.class));
                } else if (selectedOption == 1) {
                    composeEmail();
                } else if (selectedOption == 2) {
                    // Deleting the crash log first keeps the crash dialog from showing again on a
                    // later start.
                    LogUtil.removeCrashLogFile(this);
                    startApp();
                }
                break;
            case DIALOG_APP_DEPRECATED:
                // 100 is the positive-button value, as the PosButClick events show; any other
                // value is handled as the negative button.
                if (selectedOption == 100) {
                    Analytics.from(this).sendEvent(AnalyticEvent.AppVersionsAppDeprecationPosButClick);
                    try {
                        String appPackage = getPackageName();
                        // Opens this app's page in system settings, and if no activity handles
                        // that, opens the general app list.
                        Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        i.setData(Uri.parse("package:" + appPackage));
                        startActivity(i);
                    } catch (ActivityNotFoundException anf) {
                        startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
                    }
                } else {
                    Analytics.from(this).sendEvent(AnalyticEvent.AppVersionsAppDeprecationNegButClick);
                    finish();
                }
                break;
            case DIALOG_OS_NOT_SUPPORTED:
                if (selectedOption == 100) {
                    Analytics.from(this).sendEvent(AnalyticEvent.AppVersionsOSNotSupportPosButClick);
                    startActivity(new Intent(android.provider.Settings.ACTION_DEVICE_INFO_SETTINGS));
                } else {
                    Analytics.from(this).sendEvent(AnalyticEvent.AppVersionsOSNotSupportNegButClick);
                    finish();
                }
                break;
            case DIALOG_UPDATE_NOW:
                if (selectedOption == 100) {
                    Analytics.from(this).sendEvent(AnalyticEvent.AppVersionsUpdateNowPosButClick);
                    // The config is read again at click time; with none present, nothing is
                    // started.
                    Optional<VersionConfig> versionConfig = remoteConfig.getVersionConfig();
                    if (versionConfig.isPresent()) {
                        String appStoreUrl = versionConfig.get().getAppStoreUrl();
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appStoreUrl));
                        startActivity(browserIntent);
                    }
                } else {
                    Analytics.from(this).sendEvent(AnalyticEvent.AppVersionsUpdateNowNegButClick);
                    finish();
                }
                break;
            case DIALOG_UPDATE_AVAILABLE:
                if (selectedOption == 100) {
                    Analytics.from(this).sendEvent(AnalyticEvent.AppVersionsUpdateAvailablePosButClick);
                    Optional<VersionConfig> versionConfig = remoteConfig.getVersionConfig();
                    if (versionConfig.isPresent()) {
                        String appStoreUrl = versionConfig.get().getAppStoreUrl();
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appStoreUrl));
                        startActivity(browserIntent);
                    }
                } else {
                    Analytics.from(this).sendEvent(AnalyticEvent.AppVersionsUpdateAvailableNegButClick);
                    // Declining an optional update dismisses the dialog and resumes at the crash
                    // check; the next reminder time was already stored when the dialog was shown.
                    dialog.dismiss();
                    checkCrashAndStartApp();
                }

                break;
            default:
                break;

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        mLog.debug("StartActivity::onRequestPermissionsResult requestCode=" + requestCode);
        switch (requestCode) {
            case PERMISSIONS_REQUEST: {
                // A result for PERMISSIONS_REQUEST re-runs the version checks whatever the grant
                // results are; other request codes are ignored.
                checkWarningDialogs();
                break;
            }
        }
    }

}
