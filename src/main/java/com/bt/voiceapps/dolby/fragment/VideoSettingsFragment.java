/*
 * Shows and edits video-call settings: three switches, a default audio output and a video
 * resolution, each stored through Preferences. onCreateView inflates the layout, builds the audio
 * device names and wires click listeners that save a preference as soon as the user changes it.
 * onActivityCreated captures the host activity that every preference call uses. onResume reads the
 * stored values back into the switches and both summary texts, so the screen matches the saved
 * preferences each time it becomes visible. After saving a choice, each dialog refreshes only its
 * own summary text.
 */
package com.bt.voiceapps.dolby.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.activity.Preferences;
import com.bt.voiceapps.dolby.video.VideoConferenceManager.VideoResolutions;

public class VideoSettingsFragment extends Fragment {

    /**
     * Host activity, null until onActivityCreated; the click listeners and onResume use it, which
     * works because in the fragment lifecycle they run after that callback.
     */
    private Activity mActivity;

    private Switch mShowNames;
    private Switch mMuteOnJoin;
    private Switch mMuteSelfView;
    private TextView mAudioOutput;
    private TextView mVideoResolution;
    /**
     * Localized names for handset, speaker and bluetooth, in that order; updateAudioOutput relies
     * on indexes 0, 1 and 2, and the audio preference stores one of these strings itself rather
     * than an index.
     */
    private String[] mAudioDevices;

    /**
     * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.video_settings, container, false);

        // Built here rather than in a field initializer because getString needs the fragment
        // attached to its resources, which is not yet the case when fields are initialized.
        mAudioDevices = new String[] { getString(R.string.handset), getString(R.string.speaker), getString(R.string.bluetooth) };

        mMuteOnJoin = (Switch) rootView.findViewById(R.id.videoSettingMuteOnJoin);
        // By the time the click listener runs the switch has already toggled, so isChecked gives
        // the new state, and each tap is saved on its own.
        mMuteOnJoin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                boolean checked = ((Switch) view).isChecked();
                Preferences.setBooleanPreference(mActivity, Preferences.PREF_VIDEO_MUTE_ON_JOIN, checked);
            }
        });

        mShowNames = (Switch) rootView.findViewById(R.id.videoSettingShowNames);
        mShowNames.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Preferences.setBooleanPreference(mActivity, Preferences.PREF_VIDEO_SHOW_NAMES, ((Switch) view).isChecked());
            }
        });

        mMuteSelfView = (Switch) rootView.findViewById(R.id.videoSettingMuteSelfview);
        mMuteSelfView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                boolean checked = ((Switch) view).isChecked();

                Preferences.setBooleanPreference(mActivity, Preferences.PREF_VIDEO_MUTE_SELF_VIEW, checked);
            }
        });

        mAudioOutput = (TextView) rootView.findViewById(R.id.audioOutputSetting);
        mAudioOutput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAudioOptions();
            }
        });

        mVideoResolution = (TextView) rootView.findViewById(R.id.videoBandwidthSetting);
        mVideoResolution.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Labels map by position to which: 0 is low, 1 is medium with the recommended
                // suffix appended, and 2 is high.
                final CharSequence[] resolutions = { getString(R.string.video_res_low), getString(R.string.video_res_medium) + getString(R.string.video_res_recommended), getString(R.string.video_res_high) };
                ContextThemeWrapper ctw = new ContextThemeWrapper(mActivity, R.style.AlertDialogTheme);

                AlertDialog.Builder builder = new AlertDialog.Builder(ctw);

                builder.setItems(resolutions, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Starts as MEDIUM, so index 1 needs no assignment; for example, tapping
                        // the second item stores "MEDIUM".
                        VideoResolutions resolution = VideoResolutions.MEDIUM;
                        switch (which) {
//@formatter:off
                        case  0:resolution = VideoResolutions.LOW;    break;
                        case  1:                                      break;
                        case  2:resolution = VideoResolutions.HIGH;   break;
                        case  3:resolution = VideoResolutions.MAXIMUM;break;
//@formatter:on
                        }
                        // The enum constant's name is stored, and
                        // getVideoResolutionPresentationString parses it back with valueOf.
                        Preferences.setStringPreference(mActivity, Preferences.PREF_VIDEO_RESOLUTION, resolution.name());

                        // The summary is rebuilt from the saved preference rather than from the
                        // local variable, so it shows what was actually stored.
                        mVideoResolution.setText(getVideoResolutionPresentationString());
                    }
                });

                builder.show();

            }
        });

        return rootView;
    }

    /**
     * @see android.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = getActivity();
    }

    /**
     * @see android.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        // Each switch shows false when its preference has never been written.
        mMuteOnJoin.setChecked(Preferences.getBooleanPreference(mActivity, Preferences.PREF_VIDEO_MUTE_ON_JOIN, false));
        mShowNames.setChecked(Preferences.getBooleanPreference(mActivity, Preferences.PREF_VIDEO_SHOW_NAMES, false));
        mMuteSelfView.setChecked(Preferences.getBooleanPreference(mActivity, Preferences.PREF_VIDEO_MUTE_SELF_VIEW, false));

        mVideoResolution.setText(getVideoResolutionPresentationString());

        updateAudioOutput();

        // The activity title is set on every resume, so it is restored after another screen has
        // changed it.
        mActivity.setTitle(getString(R.string.drawer_item_video_settings));

    }

    /**
     * Builds the resolution summary from the stored name. With no stored value, MEDIUM is used. A
     * stored MAXIMUM is rewritten to HIGH and shown as high. Any other string that is not an enum
     * constant name makes valueOf throw; the exception is swallowed and res stays MEDIUM. The
     * chosen label fills the video_res format, so a stored "LOW" puts the low label into it.
     */
    private String getVideoResolutionPresentationString() {
        String resValue;

        VideoResolutions res = VideoResolutions.MEDIUM;

        try {

            resValue = Preferences.getStringPreference(mActivity, Preferences.PREF_VIDEO_RESOLUTION, VideoResolutions.MEDIUM.name());
            if (VideoResolutions.MAXIMUM.name().equals(resValue)) { // Migrate a saved maximum preference
                Preferences.setStringPreference(mActivity, Preferences.PREF_VIDEO_RESOLUTION, VideoResolutions.HIGH.name()); // No support for
                                                                                                                            // maximum so set
                                                                                                                            // preference to high.
                res = VideoResolutions.HIGH;
            } else {
                res = VideoResolutions.valueOf(resValue);
            }

        } catch (Exception e) {

        }

        String quality;
        switch (res) {
//@formatter:off
        case  LOW:   quality = getString(R.string.video_res_low);    break;
        case  MEDIUM:quality = getString(R.string.video_res_medium); break;
        case  HIGH:  quality = getString(R.string.video_res_high);   break;
        case  MAXIMUM:quality = getString(R.string.video_res_maximum);   break;
        default:     quality = "";
//@formatter:on
        }
        return String.format(getString(R.string.video_res), quality);

    }

    /**
     * Shows the stored default audio device and picks its icon by comparing it with the current
     * localized names; with no stored value, the speaker name at index 1 is used. A stored string
     * that matches neither bluetooth nor handset, including one saved under another language, gets
     * the speaker icon.
     */
    private void updateAudioOutput() {
        String audio = Preferences.getStringPreference(mActivity, Preferences.PREF_AUDIO_DEFAULT_DEVICE, mAudioDevices[1]);

        mAudioOutput.setText(String.format(getString(R.string.audio_setting), audio));
        if (mAudioDevices[2].equals(audio)) {
            mAudioOutput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_app_menu_bluetooth_device, 0);
        } else if (mAudioDevices[0].equals(audio)) {
            mAudioOutput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_app_menu_phone, 0);
        } else {
            mAudioOutput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_app_menu_speaker, 0);
        }
    }

    private void showAudioOptions() {

        ContextThemeWrapper ctw = new ContextThemeWrapper(mActivity, R.style.AlertDialogTheme);

        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);

        // The dialog lists mAudioDevices directly, so which indexes that array and the stored
        // value is exactly the label the user tapped.
        builder.setItems(mAudioDevices, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Preferences.setStringPreference(mActivity, Preferences.PREF_AUDIO_DEFAULT_DEVICE, mAudioDevices[which].toString());
                // Refreshes the summary text and icon right away, instead of waiting for the next
                // onResume.
                updateAudioOutput();
            }
        });

        builder.show();

    }
}
