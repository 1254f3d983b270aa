/*
 * Builds the settings screen and binds each row to its behaviour. onActivityCreated wires the
 * navigation rows to the activity callback, and binds each switch to a boolean preference. It sets
 * up the clear-history confirmation, which deletes hints through the application's DataManager,
 * and shows or hides optional rows. The mobile-data switch also broadcasts
 * ACTION_MOBILE_DATA_USAGE_UPDATE when it changes. onResume refreshes the title, the mobile-data
 * switch and the personal details subtitle from preferences each time the screen returns to the
 * foreground.
 */
package com.bt.voiceapps.dolby.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.bt.voiceapps.dolby.DolbyApplication;
import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.activity.Preferences;
import com.bt.voiceapps.dolby.database.DataManager;
import com.bt.voiceapps.dolby.util.Constants;

public class SettingsFragment extends GroupFragment {

    private Activity mActivity;

    public SettingsFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // mActivity is set here and later read by onResume and by the listeners, so onResume
        // relies on the platform calling onActivityCreated before it.
        mActivity = getActivity();
        // Declared final so the clear-history dialog's button listener can capture it.
        final DataManager db = ((DolbyApplication) mActivity.getApplication()).getDataManager();

        mActivity.findViewById(R.id.drawerItemPersonalDetails).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                // Each navigation row sends the same add-to-stack flag in a fresh bundle to the
                // activity callback; only the FragmentId differs between rows.
                bundle.putBoolean("com.bt.voiceapps.dolby.activity.EXTRA_ADD_TO_STACK", true);
                getActivityCallback().onNextFragmentSelected(FragmentId.FRAGMENT_PERSONAL_DETAILS, bundle);
            }
        });

        mActivity.findViewById(R.id.drawerItemResetApp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("com.bt.voiceapps.dolby.activity.EXTRA_ADD_TO_STACK", true);
                getActivityCallback().onNextFragmentSelected(FragmentId.FRAGMENT_RESET_APP, bundle);
            }
        });

        ((Switch) mActivity.findViewById(R.id.drawerItemWiFiUnavailableToggleButton)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The broadcast carries no extras, so the new value travels only through the
                // stored preference written just before it.
                Preferences.setBooleanPreference(mActivity, Preferences.PREF_USE_MOBILE_DATA, isChecked);

                Intent intent = new Intent();
                intent.setAction(Constants.ACTION_MOBILE_DATA_USAGE_UPDATE);
                mActivity.sendBroadcast(intent);
            }
        });

        Switch autoConnectSwitch = (Switch) mActivity.findViewById(R.id.option_voip_remember);
        // The stored state is loaded before the listener is attached, so this initial setChecked
        // does not write the preference back.
        autoConnectSwitch.setChecked(Preferences.getBooleanPreference(getActivity(), Preferences.PREF_AUTO_START_VOIP, false));
        autoConnectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Preferences.setBooleanPreference(getActivity(), Preferences.PREF_AUTO_START_VOIP, isChecked);
            }
        });

        // Devices without a vibrator get the option disabled
        Switch vibrateSwitch = (Switch) mActivity.findViewById(R.id.option_vibrate);
        Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) {
            vibrateSwitch.setEnabled(false);
            mActivity.findViewById(R.id.option_vibrate_disabled).setVisibility(View.VISIBLE);
        } else {
            // Vibration defaults to on when never stored, unlike the other switches on this
            // screen, which default to off.
            vibrateSwitch.setChecked(Preferences.getBooleanPreference(getActivity(), Preferences.PREF_VIBRATE_ON_POOR_CONN, true));
            vibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Preferences.setBooleanPreference(getActivity(), Preferences.PREF_VIBRATE_ON_POOR_CONN, isChecked);
                }
            });
        }
        boolean videoEnabled = getResources().getBoolean(R.bool.enable_pexip);
        // Whether video options appear is decided by a boolean resource, not by a stored
        // preference.
        mActivity.findViewById(R.id.video_options).setVisibility(videoEnabled ? View.VISIBLE : View.GONE);

        Switch sipHistorySwitch = (Switch) mActivity.findViewById(R.id.option_show_sip_history);
        // The switch's checked state is stored directly under PREF_DISABLE_SIP_HISTORY, defaulting
        // to false.
        sipHistorySwitch.setChecked(Preferences.getBooleanPreference(getActivity(), Preferences.PREF_DISABLE_SIP_HISTORY, false));
        sipHistorySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Preferences.setBooleanPreference(getActivity(), Preferences.PREF_DISABLE_SIP_HISTORY, isChecked);
            }
        });

        mActivity.findViewById(R.id.option_clear_sip_history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hints are deleted only from the Yes button; No has no listener, so that button
                // just closes the dialog.
                new AlertDialog.Builder(mActivity)
                        .setTitle(R.string.sip_history_delete_conf_title)
                        .setMessage(R.string.sip_history_delete_conf)
                        .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                db.deleteAllHints();
                            }
                        })
                        .setNegativeButton(R.string.btn_no, null)
                        .show();
            }
        });

        mActivity.findViewById(R.id.updateBaseUrl).setVisibility(View.GONE);

        TextView crashApp = (TextView) mActivity.findViewById(R.id.drawerItemCrashApp);
        crashApp.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                throw new RuntimeException( "This is a test crash" );
            }
        });
        crashApp.setVisibility(View.GONE);

        mActivity.findViewById(R.id.drawerItemAdvancedSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("com.bt.voiceapps.dolby.activity.EXTRA_ADD_TO_STACK", true);
                getActivityCallback().onNextFragmentSelected(FragmentId.FRAGMENT_ADVANCED_SETTINGS, bundle);
            }
        });
    }

    @Override
    public void onResume() {
        mActivity.setTitle(getString(R.string.drawer_item_settings));
        TextView personalDetailsSubtitle = (TextView) mActivity.findViewById(R.id.drawerItemPersonalDetailsSubtitle);
        Switch useMobileData = (Switch) mActivity.findViewById(R.id.drawerItemWiFiUnavailableToggleButton);
        // The mobile-data listener is already attached, so this setChecked runs it whenever the
        // stored value differs from the switch's current state, which writes the same value back
        // and sends the broadcast again.
        useMobileData.setChecked(Preferences.getBooleanPreference(mActivity, Preferences.PREF_USE_MOBILE_DATA, false));
        // Builds "name, country" and appends ", prefix+number" only when a number is stored; for
        // example name Sam, country Spain, prefix p and number 123 give "Sam, Spain, p123", and
        // with no number just "Sam, Spain". With nothing stored at all the text is ", ".
        personalDetailsSubtitle.setText(Preferences.getStringPreference(mActivity, Preferences.PREF_NAME, "")
                        + ", " + Preferences.getStringPreference(mActivity, Preferences.PREF_MOBILE_COUNTRY, "")
                        + (!Preferences.getStringPreference(mActivity, Preferences.PREF_MOBILE_NUMBER, "").equals("") ? ", " + Preferences.getStringPreference(mActivity, Preferences.PREF_MOBILE_COUNTRY_PREFIX, "") + Preferences.getStringPreference(mActivity, Preferences.PREF_MOBILE_NUMBER, "") : ""));
        super.onResume();
    }

}
