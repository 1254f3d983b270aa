/*
 * Lets the user choose the tunnel policy from a list dialog, stores the choice in preferences, and
 * shows the policy that is currently in force. A separate behaviour preference can force a policy;
 * when it does, the row is disabled and shows the forced value. The label is refreshed after each
 * choice and on resume.
 */
package com.bt.voiceapps.dolby.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.activity.Preferences;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Tunnel;

public class AdvancedSettingsFragment extends GroupFragment {

    private TextView tsmValue;

    private String[] menuItems;

    private View tsmSetting;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.advanced_settings, container, false);

        tsmValue = (TextView) rootView.findViewById(R.id.tsm_setting);
        // The position in this array is tied to the policy: 0 is auto, 1 is dtls and 2 is tls,
        // both in the dialog handler and in updateTSMSettingState.
        menuItems = getResources().getStringArray(R.array.tsm_type);

        tsmSetting = rootView.findViewById(R.id.tsm_type);

        tsmSetting.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // dialog to set tsm type
                final ContextThemeWrapper ctw = new ContextThemeWrapper(AdvancedSettingsFragment.this.getActivity(),
                        R.style.AlertDialogTheme);
                AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(ctw);

                dialogbuilder.setItems(menuItems, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Tunnel.Policy selection;
                        // A tap on item 2 stores tls, and any index other than 1 or 2 falls back
                        // to auto.
                        switch(which) {
                            case 1:
                                selection = Tunnel.Policy.dtls;
                                break;
                            case 2:
                                selection = Tunnel.Policy.tls;
                                break;
                            default:
                                selection = Tunnel.Policy.auto;
                                break;

                        }
                        // The enum name is stored so that updateTSMSettingState can read it back
                        // with valueOf.
                        Preferences.setStringPreference(getActivity(), Preferences.PREF_TSM_SETTING, selection.name());
                        updateTSMSettingState();
                    }

                });
                dialogbuilder.show();
            }
        });

        updateTSMSettingState();

        return rootView;
    }

    /**
     * Works out which policy to display. It reads the behaviour preference first. A missing value
     * makes valueOf throw on null, and an unknown name makes it throw as well, so both fall back
     * to auto.
     */
    private void updateTSMSettingState() {
        Tunnel.Policy selectedBehaviour;
        try {
            selectedBehaviour = Tunnel.Policy.valueOf(Preferences.getStringPreference(getActivity(),
                    Preferences.PREF_TSM_BEHAVIOUR, null));
        } catch(Exception e) {
            selectedBehaviour = Tunnel.Policy.auto;
        }

        // The row can only be used while the behaviour is auto; any other behaviour locks the
        // displayed policy.
        tsmSetting.setEnabled(Tunnel.Policy.auto.equals(selectedBehaviour));

        // Only under auto does the user's own choice apply. For example, behaviour auto with a
        // stored setting of tls shows item 2.
        if(Tunnel.Policy.auto.equals(selectedBehaviour)) {
            try {
                selectedBehaviour = Tunnel.Policy.valueOf(Preferences.getStringPreference(getActivity(),
                        Preferences.PREF_TSM_SETTING, null));
            } catch(Exception e) {
                selectedBehaviour = Tunnel.Policy.auto;
            }
        }

        switch(selectedBehaviour) {
            case dtls:
                tsmValue.setText(menuItems[1]);
                break;
            case tls:
                tsmValue.setText(menuItems[2]);
                break;
            default:
                tsmValue.setText(menuItems[0]);
                break;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Preferences may have changed while the screen was hidden, so the label and enabled state
        // are worked out again here.
        updateTSMSettingState();
        getActivity().setTitle(getString(R.string.advanced_settings));
    }
}
