/*
 * Help screen with three actions, FAQ, call the helpdesk and email support, plus links to the
 * app's system settings page shown when permissions are missing. Each action first logs an
 * analytics tag with the connection type, then navigates through the activity callback or sends a
 * support email with the zipped app logs attached. onActivityCreated checks once whether an email
 * app exists, while onResume sets the title, hides the storage notice and enables the helpdesk
 * button only when CALL_PHONE is granted. Sending an email sets a flag, so the next onResume
 * deletes the log files ten seconds later.
 */
package com.bt.voiceapps.dolby.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.activity.Preferences;
import com.bt.voiceapps.dolby.activity.SelectCountryActivity;
import com.bt.voiceapps.dolby.omniture.OmnitureBaseTags;
import com.bt.voiceapps.dolby.omniture.OmnitureTag;
import com.bt.voiceapps.dolby.omniture.OmnitureTracker;
import com.bt.voiceapps.dolby.util.EmailHandler;
import com.bt.voiceapps.dolby.util.HtmlUtil;
import com.bt.voiceapps.dolby.util.LogUtil;
import com.bt.voiceapps.dolby.util.NetworkUtil;

import java.io.File;
import java.util.ArrayList;

import org.slf4j.Logger;

public class HelpFragment extends GroupFragment implements View.OnClickListener {

    /**
     * Set after the support email is sent; onResume reads it and clears it.
     */
    private boolean removeLogs = false;
    private boolean mCanSendEmail = false;
    private Logger mLog = LogUtil.getLogger();
    /**
     * Set in onActivityCreated; onClick and onResume rely on it being set by then.
     */
    private Activity mActivity;
    private View mCallHelpDesk;
    private View mStoragePermission;
    private View mPhonePermission;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.help, container, false);
        TextView helpTitle = (TextView) viewGroup.findViewById(R.id.helpHeaderText);
        // helpPara1 is a format string that takes the app title as its argument.
        helpTitle.setText(String.format(getString(R.string.helpPara1), getString(R.string.app_title)));


        viewGroup.findViewById(R.id.helpFAQbtn).setOnClickListener(this);
        mCallHelpDesk = viewGroup.findViewById(R.id.helpCallHelpdeskBtn);
        mCallHelpDesk.setOnClickListener(this);
        viewGroup.findViewById(R.id.helpEmailbtn).setOnClickListener(this);

        mStoragePermission = viewGroup.findViewById(R.id.helpStorageDenied);
        mPhonePermission = viewGroup.findViewById(R.id.phoneDenied);

        TextView phoneSettings= (TextView) viewGroup.findViewById(R.id.helpPermissionLink);
        phoneSettings.setText(HtmlUtil.fromHtml(getString(R.string.settings_link)));
        // Both settings links open the same app settings page.
        phoneSettings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showAppSettings();
            }
        });

        TextView permissionLink= (TextView) viewGroup.findViewById(R.id.phonePermissionLink);
        permissionLink.setText(HtmlUtil.fromHtml(getString(R.string.settings_link)));
        permissionLink.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showAppSettings();
            }
        });

        return viewGroup;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = this.getActivity();
        mCanSendEmail = deviceCanSendEmails();
        // Checked once per activity creation, so a mail app installed later is not noticed until
        // the activity is recreated.
        mActivity.findViewById(R.id.helpEmailbtn).setEnabled(mCanSendEmail);

    }

    /**
     * Opens the system details page for this package, where the user can change its permissions.
     */
    private void showAppSettings()
    {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);

    }

    @Override
    public void onClick(View v) {
        String networkType;
        // Any state without Wi-Fi, including no connection at all, is reported as "Data".
        if (NetworkUtil.isWifiNetworkAvailable(mActivity)) {
            networkType = "Wifi";
        } else {
            networkType = "Data";
        }

        switch (v.getId()) {
            case R.id.helpFAQbtn:
                //Analytics
                OmnitureTracker.track(new OmnitureTag.TagBuilder(OmnitureBaseTags.Tags.OMHelpFAQ)
                        .withConnectionType(networkType).withUserType("None").build()
                        , mActivity);

                mActivityCallback.onNextFragmentSelected(FragmentId.FRAGMENT_HELP_FAQ, null);
                break;
            case R.id.helpCallHelpdeskBtn:
                //Analytics
                OmnitureTracker.track(new OmnitureTag.TagBuilder(OmnitureBaseTags.Tags.OMHelpContactSupport)
                        .withConnectionType(networkType).withUserType("None").build()
                        , mActivity);

                //Country taken from the user's preference, defaulting to United Kingdom

                Bundle extras = new Bundle();
                // Falls back to "United Kingdom" when no mobile country has been saved.
                extras.putString(SelectCountryActivity.CURRENT_COUNTRY,
                                    Preferences.getStringPreference(mActivity,
                                            Preferences.PREF_MOBILE_COUNTRY, "United Kingdom"));
                mActivityCallback.onNextFragmentSelected(FragmentId.FRAGMENT_HELPDESK_NUMBERS, extras);
                break;

            case R.id.helpEmailbtn:
                //Analytics
                OmnitureTracker.track(new OmnitureTag.TagBuilder(OmnitureBaseTags.Tags.OMHelpFeedback)
                        .withConnectionType(networkType).withUserType("None").build()
                        , mActivity);

                gatherLogsAndSendEmail();
                // The logs are not deleted here; that is deferred to the next onResume.
                removeLogs = true;
                break;
        }
    }

    /**
     * The email is still sent with an empty attachment list when there is no zip or zipping
     * throws; the error is only logged.
     */
    private void gatherLogsAndSendEmail() {
        ArrayList<File> attachment = new ArrayList<>();


        try {
            File zipFile = LogUtil.getZippedAppLogs(mActivity);
            if (zipFile != null) {
                attachment.add(zipFile);
            } else
                mLog.warn("HelpFragment::gatherLogsAndSendEmail No log files");
        } catch (Exception e) {
            mLog.warn("HelpFragment::gatherLogsAndSendEmail " + e.getMessage());
        }

        EmailHandler.sendSupportEmail(mActivity, attachment);
    }

    @Override
    public void onResume() {
        mActivity.setTitle(getString(R.string.drawer_item_help));

        /* Tidy up */
        if (removeLogs) {
            removeLogs = false;
            // A Handler created here posts to the current thread's looper, so the deletion runs
            // there after 10000 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    LogUtil.removeLogFiles(mActivity);
                }
            }, 10000);
        }

        // The storage notice is always hidden here.
        mStoragePermission.setVisibility(View.GONE);

        // check phone permission
        boolean phoneDenied = (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED);
        // Re-checked on every resume, so a permission change made in settings shows as soon as the
        // user returns.
        if (phoneDenied) {

            mPhonePermission.setVisibility(View.VISIBLE);
            mCallHelpDesk.setEnabled(false);
        } else {

            mPhonePermission.setVisibility(View.GONE);
            mCallHelpDesk.setEnabled(true);
        }

        super.onResume();
    }

    /**
     * Resolves an ACTION_SEND_MULTIPLE intent of type message/rfc822 and reports whether any
     * activity can handle it. Intent resolution goes by action, type, data and categories, not
     * extras, so the extras put here do not change the result.
     */
    private boolean deviceCanSendEmails() {
        final PackageManager packageManager = mActivity.getPackageManager();
        final Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"email"});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "subject");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "text");

        return packageManager.resolveActivity(emailIntent, 0) != null;
    }
}
