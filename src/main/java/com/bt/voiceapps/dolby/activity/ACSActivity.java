/*
 * Joins a booked conference by dialling out to a phone number through the Azure Communication
 * Services calling SDK, then switches to the roster view once the conference server reports this
 * user as connected. Control runs from onCreate through startConference, getAcsConfig and
 * startAcsCall. pollForJoin then polls the conference state on a background thread until the
 * user's state is CONNECTED, and selects the participant-list fragment, which starts the
 * longer-lived ConferencePollingService. The volatile mPolling and mRequestInProgress flags are
 * shared between that thread, the request callbacks and returnToMainApp, which clears mPolling to
 * stop the loop. Audio focus changes hold or resume the call, a route picker switches between
 * handset, speaker and a connected Bluetooth headset as codes 2, 3 and 1, and onDestroy hangs up,
 * disposes of the agent and releases the wake and Wi-Fi locks.
 */
package com.bt.voiceapps.dolby.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.azure.android.communication.calling.AudioOptions;
import com.azure.android.communication.calling.Call;
import com.azure.android.communication.calling.CallAgent;
import com.azure.android.communication.calling.CallAgentOptions;
import com.azure.android.communication.calling.CallClient;
import com.azure.android.communication.calling.CallEndReason;
import com.azure.android.communication.calling.CallState;
import com.azure.android.communication.calling.CallsUpdatedEvent;
import com.azure.android.communication.calling.CallsUpdatedListener;
import com.azure.android.communication.calling.ParticipantsUpdatedEvent;
import com.azure.android.communication.calling.ParticipantsUpdatedListener;
import com.azure.android.communication.calling.PropertyChangedEvent;
import com.azure.android.communication.calling.PropertyChangedListener;
import com.azure.android.communication.calling.StartCallOptions;
import com.azure.android.communication.common.CommunicationIdentifier;
import com.azure.android.communication.common.CommunicationTokenCredential;
import com.azure.android.communication.common.PhoneNumberIdentifier;
import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.btconferencing.MeetingHelper;
import com.bt.voiceapps.dolby.btconferencing.api.ConferenceControlResponse;
import com.bt.voiceapps.dolby.btconferencing.api.ConferenceStateResponse;
import com.bt.voiceapps.dolby.btconferencing.api.RetrofitConferenceControlResponse;
import com.bt.voiceapps.dolby.btconferencing.api.SIPJoinResponse;
import com.bt.voiceapps.dolby.btconferencing.api.domain.BrandingResponse;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Conference;
import com.bt.voiceapps.dolby.btconferencing.api.domain.SIP;
import com.bt.voiceapps.dolby.btconferencing.api.domain.User;
import com.bt.voiceapps.dolby.dialog.OperatorHelpDialog;
import com.bt.voiceapps.dolby.dialog.WaitingRoomDisabledDialog;
import com.bt.voiceapps.dolby.fragment.ActivityCallback;
import com.bt.voiceapps.dolby.fragment.ConferenceConnectingFragment;
import com.bt.voiceapps.dolby.fragment.CustomDialogFragment;
import com.bt.voiceapps.dolby.fragment.FragmentId;
import com.bt.voiceapps.dolby.fragment.MeetingFragment;
import com.bt.voiceapps.dolby.fragment.RosterFragment;
import com.bt.voiceapps.dolby.omniture.OmnitureBaseTags;
import com.bt.voiceapps.dolby.omniture.OmnitureTag;
import com.bt.voiceapps.dolby.omniture.OmnitureTracker;
import com.bt.voiceapps.dolby.service.ConferencePollingService;
import com.bt.voiceapps.dolby.service.InCallService;
import com.bt.voiceapps.dolby.util.LogUtil;
import com.bt.voiceapps.dolby.util.NetworkUtil;
import com.bt.voiceapps.dolby.view.ConferenceCustomButton;
import com.bt.voiceapps.dolby.view.MuteConferenceButton;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements the SDK listener interfaces itself: onCallsUpdated and onParticipantsUpdated only
 * log, while onPropertyChanged ends the screen when the call disconnects. It is also the
 * audio-focus listener and the callback for the fragments, the custom dialogs and the waiting-room
 * dialog.
 */
public class ACSActivity extends RosterActivity implements ActivityCallback, CustomDialogFragment.CustomDialogListener, AudioManager.OnAudioFocusChangeListener,
    CallsUpdatedListener, ParticipantsUpdatedListener, PropertyChangedListener, WaitingRoomDisabledDialog.LeaveConferenceCallback {
    
    /**
     * Bundle key for the joining user's id, read by the participant-list branch of
     * onNextFragmentSelected; pollForJoin adds it to the intent extras before selecting that
     * branch.
     */
    private static final String KEY_USERID = "KEY_USERID";

    /**
     * Tag given to both the partial wake lock and the Wi-Fi lock taken in acquireWakeLock.
     */
    private static String LOCK_TAG = "BTMeetMe:ACSClient";

    /**
     * Minimum gap between join polls. The loop sleeps in steps of this size until the outstanding
     * request finishes, so with 1000 ms and a request that takes 2.5 s, the next request goes out
     * after 3 s.
     */
    private int POLLING_INTERVAL_MS = 1000;

    private AudioManager mAudioManager; 
    private PowerManager mPowerManager;
    private WifiManager mWifiManager;
    private WifiManager.WifiLock mWifiLock;
    private PowerManager.WakeLock mWakeLock;
    private Call mCall;
    private CallAgent mCallAgent;
    private ConferencePollingService mConfPolling;
    private Intent inCallServiceIntent;
    /**
     * Route labels in the order handset, speaker, bluetooth. showAudioOptions maps list positions
     * 0, 1 and 2 to route codes 2, 3 and 1, and getAudioDevices drops the last entry when no
     * headset is connected, so the order built in onCreate must be kept.
     */
    private String[] mAudioTypes;
    private String mName;
    /**
     * Conference-server user id of this participant, set by pollForJoin and by the polling
     * service's meUserUpdated callback; participantLeave and the help dialog send it to the
     * server.
     */
    private String mMeUID;
    /**
     * Mirrors whether the on-hold layout is shown, so that showing the roster does not bring the
     * action bar back while the call is held.
     */
    private boolean mOnHold;
    /**
     * Time of the last successful join poll; a failed poll gives up only once
     * ConferencePollingService.FAILED_POLL_INTERVAL has passed since this time.
     */
    private long mLastGoodPoll;
    /**
     * True while join polling should go on; volatile because the poll thread reads it while
     * callbacks, returnToMainApp and onDestroy clear it.
     */
    private volatile boolean mPolling;
    /**
     * Set before each join request and cleared by its callback, so the poll loop keeps sleeping
     * and never has two state requests outstanding.
     */
    private volatile boolean mRequestInProgress;
    /**
     * Stream volume saved by muteVolume or lowerVolume and put back by returnVolume; each save
     * overwrites the previous one.
     */
    private int mLastVolume;
    private Logger mLog = LogUtil.getLogger();
    /**
     * Connecting screen, created only when the branding lookup answers, so it can still be null
     * when the call starts or the roster is shown; every use checks it.
     */
    private ConferenceConnectingFragment connectingFragment;
    private MuteConferenceButton mute;
    private ConferenceCustomButton spk;
    private View mOffHoldLayout;
    private View mOnHoldLayout;
    private View mConnectingView;

    /**
     * Order matters here. The audio manager must exist before setupConferenceViews, which reads
     * the current route to label the speaker button, and the views must exist before any join
     * callback reaches the mute button. The join request and the waiting screen are both started
     * last, and both complete asynchronously. Phones are locked to portrait, while tablets keep
     * rotation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.acs_conference);

        Resources res = getResources();
        if (!res.getBoolean(R.bool.is_tablet))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getSupportActionBar().hide();
        setTitle(R.string.meeting_inprogress_chair_title);

        mConnectingView = findViewById(R.id.connecting_view_container);

        mName = Preferences.getStringPreference(this, Preferences.PREF_NAME, "");
        mAudioTypes = new String[] { res.getString(R.string.handset), res.getString(R.string.speaker), res.getString(R.string.bluetooth) };
        mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        mPowerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);        
        requestAudioFocus();

        // Subclassed inline so that each time the service reports this user's record, the id is
        // stored and the device type, name and chairperson setting are sent to the server from a
        // worker thread.
        mConfPolling = new ConferencePollingService(this) {
            @Override
            protected void meUserUpdated(User user) {
                mMeUID = user.getUserId();
                //set client type and name
                setConferenceProperties(mMeUID, mName);
            }
        };

        mDtmfEnabled = true;

        // Forcing sHasPermanentMenuKey to false through reflection makes the framework treat the
        // device as having no menu key, so menu items go to the action bar overflow; any failure
        // is swallowed and the default behaviour stays.
        try {
            // Disable the hardware menu if allowed by the OS
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            // Ignore
        }

        setupConferenceViews();

        // Start the conference
        startConference(getIntent().getStringExtra(MeetingHelper.EXTRA_CONFERENCE_ID));

        //display the waiting dialog until ready to join the meeting
        onNextFragmentSelected(FragmentId.FRAGMENT_WAITING_FOR_CONF, getIntent().getExtras());
    }

    private void setupConferenceViews() {
        mute = (MuteConferenceButton)findViewById(R.id.confMuteMe);
        // The guest-override flag comes from the base class and is passed before the button is
        // initialized in the participant-list branch.
        mute.setGuestMuteOverride(mGuestOverride);
        mute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mute.onClickHandler();
            }
        });

        spk = (ConferenceCustomButton)findViewById(R.id.confSpeaker);
        spk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button stays checked while the route dialog is open; updateAudioButton
                // unchecks it once a route is chosen.
                spk.setChecked(true);
                showAudioOptions();
            }
        });
        // Labels the button with the route the AudioManager reports at start-up instead of
        // assuming a default.
        updateAudioButton(getSelectedAudioDevice());

        mOnHoldLayout = findViewById(R.id.in_conference_on_hold);
        View.OnClickListener leaveListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLeaveConferenceDialog();
            }
        };

        TextView leaveConf = (TextView) mOnHoldLayout.findViewById(R.id.leaveConf);
        leaveConf.setOnClickListener(leaveListener);

        mOffHoldLayout = findViewById(R.id.in_conference_off_hold);
    }

    /**
     * Records the hold state in mOnHold and swaps the two layouts; the action bar is hidden while
     * held and shown otherwise.
     */
    private void setOnHoldVisible(boolean onHold) {
        mOnHold = onHold;
        if (onHold) {
            getSupportActionBar().hide();
            mOnHoldLayout.setVisibility(View.VISIBLE);
            mOffHoldLayout.setVisibility(View.GONE);
        } else {
            getSupportActionBar().show();
            mOnHoldLayout.setVisibility(View.GONE);
            mOffHoldLayout.setVisibility(View.VISIBLE);
        }
    }

    private void showAudioOptions() {
        // Setup dialog
        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.AlertDialogTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
        // The list comes from getAudioDevices, so position 2, bluetooth, exists only while a
        // headset is connected.
        builder.setItems(getAudioDevices(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Maps the list position to a route code: 0 (handset) becomes 2, 1 (speaker)
                // becomes 3, and any other position, which can only be 2, keeps 1.
                int type = 1;   /* Bluetooth */
                if (which == 0)
                    type = 2;
                else if (which == 1)
                    type = 3;

                selectAudioDevice(type);
            }
        });
        builder.show();
    }

    private String[] getAudioDevices() {
        // The headset profile state is read each time the dialog opens, so a headset connected
        // mid-call is offered. For example, with three labels and no connected headset, copyOf
        // keeps length 2 and only handset and speaker are listed.
        int btState = BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothHeadset.HEADSET);
        boolean btHeadsetEnabled = (btState ==  BluetoothHeadset.STATE_CONNECTED);
        mLog.debug("ACSActivity::bt is connected " + btHeadsetEnabled);
        /* Only include the bluetooth option when a headset is connected */
        return Arrays.copyOf(mAudioTypes, btHeadsetEnabled ? mAudioTypes.length : mAudioTypes.length - 1);
    }

    /**
     * Pauses 300 ms on a background thread, then reads the route back in onPostExecute on the UI
     * thread and relabels the speaker button; an interrupted sleep only ends the pause early.
     */
    private void updateSelectedAudioDevice() {
        new AsyncTask<Void,Void,Void> () {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    /* Sleep for a given period of time */
                    Thread.sleep(300);
                } catch(InterruptedException e) { }
                return null;
            }

            @Override
            protected void onPostExecute(Void param) {
                /* Update the selected audio device */
                updateAudioButton(getSelectedAudioDevice());
            }
        }.execute();
    }

    /**
     * Type 1 switches to Bluetooth SCO only when the headset profile reports connected, and errors
     * from the SCO calls are ignored. Types 2 and 3 go through enableSpeakerPhone, which turns SCO
     * off first. The button shows the requested type in every case, even if routing did not
     * change.
     */
    private void selectAudioDevice(int type) {
        mLog.info("ACSActivity::selectAudioDevice type:" + type);
        /* Route to bluetooth, otherwise enable the speaker phone for speaker and disable it for handset */
        if(type == 1) {
            int profile = BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothHeadset.HEADSET);
            mLog.debug("ACSActivity::selectAudioDevice btState " + profile);
            if (profile == BluetoothHeadset.STATE_CONNECTED) {
                try {
                    mAudioManager.startBluetoothSco();
                    mAudioManager.setBluetoothScoOn(true);
                }catch (Exception ex) {}
            }
        } else
            enableSpeakerPhone(type == 3);

        updateAudioButton(type);
    }

    /**
     * Same codes as selectAudioDevice, but uses the AudioManager communication-device calls. The
     * first available device whose type matches the code is chosen. If none matches, routing is
     * left alone but the button is still relabelled. A false result from setCommunicationDevice is
     * only logged.
     */
    private void selectAudioDevice_SDK31(int type) {
        AudioDeviceInfo audioDevice = null;

        /* Get the device list and iterate through its list */
        List<AudioDeviceInfo> devices = mAudioManager.getAvailableCommunicationDevices();
        Iterator<AudioDeviceInfo> i = devices.iterator();
        while(i.hasNext()) {
            AudioDeviceInfo adi = i.next();
            if(type == 1 && adi.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                audioDevice = adi;
                break;
            }
            else if(type == 3 && adi.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                audioDevice = adi;
                break;
            }
            else if(type == 2 && adi.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                audioDevice = adi;
                break;
            }
        }

        mLog.info("ACSActivity::selectAudioDevice_SDK31 " + audioDevice);
        if (audioDevice != null) {
            if (!mAudioManager.setCommunicationDevice(audioDevice)) 
                mLog.warn("ACSActivity::selectAudioDevice_SDK31 failed");
        }

        updateAudioButton(type);
    }

    /**
     * Code 1 shows the Bluetooth icons and 2 the handset icons; any other value, including 3,
     * shows the speaker icons. The button is then unchecked, clearing the checked state set when
     * the route dialog opened.
     */
    private void updateAudioButton(int type) {
        mLog.info("ACSActivity::updateSelectedAudioDevice type:" + type);
        switch (type) {
            case 1:
                spk.updateStates(getResources().getDrawable(R.drawable.ic_speaker_bluetooth_default),
                        getResources().getDrawable(R.drawable.ic_speaker_bluetooth_selected), getString(R.string.bluetooth), getString(R.string.bluetooth));
                break;
            case 2:
                spk.updateStates(getResources().getDrawable(R.drawable.ic_speaker_handset_default),
                        getResources().getDrawable(R.drawable.ic_speaker_handset_selected), getString(R.string.handset), getString(R.string.handset));
                break;
            default:
                spk.updateStates(getResources().getDrawable(R.drawable.ic_speaker_spinner_default),
                        getResources().getDrawable(R.drawable.ic_speaker_spinner_selected), getString(R.string.speaker), getString(R.string.speaker));
                break;
        }
        spk.setChecked(false);
    }

    /**
     * Speakerphone is tested before SCO, so a device with both on reports 3, and a device with
     * neither on reports handset.
     */
    private int getSelectedAudioDevice() {
        /* 3 = speaker, 1 = bluetooth headset, 2 = handset */
        if (mAudioManager.isSpeakerphoneOn())
            return 3;
        if (mAudioManager.isBluetoothScoOn())
            return 1;
        return 2;
    }

    /*
     * Turn the speaker phone on or off, stopping any bluetooth audio.
     */
    private void enableSpeakerPhone(boolean enable) {
        mLog.debug("ACSActivity::enableSpeakerPhone " + enable);
        // SCO is stopped even when enabling the speaker, so choosing handset or speaker always
        // leaves Bluetooth routing off.
        mAudioManager.stopBluetoothSco();
        mAudioManager.setBluetoothScoOn(false);
        mAudioManager.setSpeakerphoneOn(enable);
    }

    /*
     * Check if the user is on speaker phone or not.
     */
    private boolean isOnSpeakerPhone() {
        boolean speaker = mAudioManager.isSpeakerphoneOn();
        mLog.debug("ACSActivity::isOnSpeakerPhone " + speaker);
        return speaker;
    }

    /*
     * Check if the user is on a bluetooth headset or not.
     */
    private boolean isOnBluetoothHeadset() {
        boolean bluetooth = mAudioManager.isBluetoothScoOn();
        mLog.debug("ACSActivity::isOnBluetoothHeadset " + bluetooth);
        return bluetooth;
    }

    /**
     * Chairpersons always get the default in-progress title. For others, a non-empty chair name is
     * placed into the participant title. A chair name of "restricted" in any letter case, such as
     * "RESTRICTED", gives the name-unavailable text instead. Any exception while reading the chair
     * keeps the default.
     */
    private String getMeetingTitle() {
        String title = getString(R.string.meeting_inprogress_chair_title);
        if (!mIsChairperson) {
            try {
                // Attempt to retrieve the name of the chairperson
                String chairName = mDataManager.getChairUser().getName();

                // If the name is null, leave text as is. If restricted, update text, else add name to text
                if ((null != chairName) && (chairName.length() > 0)) {
                    // If the name is set to a restricted (or test case equivalent), update to proper text
                    if (chairName.toLowerCase().equals("restricted"))
                        title = getString(R.string.meeting_inprogress_name_unavailable);
                    else
                        title = String.format(getString(R.string.meeting_inprogress_participant_title), chairName);
                }
            } catch (Exception e) { }
        }

        return title;
    }

    /**
     * Registered with LocalBroadcastManager only between onResume and onPause, so property and
     * state updates sent while the activity is paused are not applied. The two Bluetooth ACL
     * actions are only logged.
     */
    private BroadcastReceiver mConferenceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                mLog.info("ACSActivity::mBluetoothReceiver AudioDevice Bluetooth device connected");
            }
            else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                mLog.info("ACSActivity::mBluetoothReceiver AudioDevice Bluetooth device disconnected");
            }
            else if ("com.bt.voiceapps.dolby.database.data.LOCAL_BROADCAST_FILTER".equals(action)) {
                String propertyName = intent.getStringExtra("com.bt.voiceapps.dolby.database.data.EXTRA_PROPERTY_NAME");
                String propertyValue = intent.getStringExtra("com.bt.voiceapps.dolby.database.data.EXTRA_PROPERTY_VALUE");
                updateConferenceProperty(propertyName, propertyValue);
            }
            else if ("com.bt.voiceapps.dolby.service.CONFERENCE_STATE_FILTER".equals(action)) {
                // CONNECTED or ACTIVE starts the call timer from the polling service's start time
                // and refreshes the title with the chair's name. FAILED, DISCONNECTED or INACTIVE
                // leaves for the main app. Any other state is only logged.
                String state = intent.getStringExtra("EXTRA_NEW_STATE");
                mLog.info("ACSActivity::CConferencePollingService statechange " + state);
                if ("CONNECTED".equals(state) || "ACTIVE".equals(state)) {
                    startTimer(mConfPolling.getConferenceStartTimeMs());
                    setTitle(getMeetingTitle());
                } else if ("FAILED".equals(state) ||
                        "DISCONNECTED".equals(state) ||
                        "INACTIVE".equals(state)) {
                    onNextFragmentSelected(FragmentId.FRAGMENT_MAIN, null);
                }
            }
        }
    };

    /**
     * Null values are ignored for every property. The mute-all state changes the button only for
     * non-chairpersons. The two warnings show only when the value equals the WARNING name of
     * Conference.AutoBreakdownState, and any other value is ignored.
     */
    private void updateConferenceProperty(String name, String value) {
        if ("PROPERTY_ME_MUTED".equals(name) && value != null) {
            mLog.debug("ACSActivity::updateConferenceProperty lineMute " + value);
            // Boolean.parseBoolean gives true only for "true" in any letter case, so any other
            // text clears the line mute.
            mute.setLineMute(Boolean.parseBoolean(value));
        }
        else if ("PROPERTY_MUTE_ALL_STATE".equals(name) && value != null) {
            mLog.debug("ACSActivity::updateConferenceProperty muteAll: " + value + " chair: " + mIsChairperson);
            if (!mIsChairperson)
                mute.setPresentationMode(Boolean.parseBoolean(value));
        }
        else if (("PROPERTY_LONG_DURATION_WARNING".equals(name) || "PROPERTY_MIN_PART_WARNING".equals(name)) && value != null) {
            if (Conference.AutoBreakdownState.WARNING.name().equals(value)) {
                if ("PROPERTY_LONG_DURATION_WARNING".equals(name))
                    showLongDurationWarning();
                else
                    showMinParticipantWarning();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter("com.bt.voiceapps.dolby.database.data.LOCAL_BROADCAST_FILTER");
        filter.addAction("com.bt.voiceapps.dolby.service.CONFERENCE_STATE_FILTER");
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        LocalBroadcastManager.getInstance(this).registerReceiver(mConferenceReceiver, filter);

        /*
         * Ensure the conference polling hasn't stopped while a call is in progress
         */
        if (mCall != null && mConfPolling != null) {
            // After joining, pollForJoin has stopped and mConfPolling carries on. If neither is
            // polling, nothing is tracking the conference any more, so the user is sent back to
            // the main app.
            if (!mPolling && !mConfPolling.isPolling()) {
                mLog.debug("ACSActivity::onResume conference service has lost connection");
                returnToMainApp();
            }
        }
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mConferenceReceiver);

        super.onPause();
    }

    /**
     * FRAGMENT_MAIN leaves the conference screen, FRAGMENT_PARTICIPANT_LIST shows the roster once
     * joined, and every other id shows the connecting screen.
     */
    @Override
    public void onNextFragmentSelected(FragmentId newFragment, Bundle params) {
        switch (newFragment) {
        case FRAGMENT_MAIN:
            returnToMainApp();
            break;

        // params must be non-null and carry KEY_USERID; pollForJoin supplies the intent extras
        // with it added. The audio wrapper below is built around mCall, set earlier by
        // startAcsCall.
        case FRAGMENT_PARTICIPANT_LIST:
            if (!mOnHold) 
                getSupportActionBar().show(); 
            // The connecting view is hidden and its keypad closed before the roster takes its
            // place.
            mConnectingView.setVisibility(View.GONE);
            dismissConnectingKeypad();
            // Hands conference tracking from the join poll to the polling service, whose state
            // broadcasts then drive the timer, the title and the exit.
            mConfPolling.startPolling(mConfId);
        
            AudioDeviceWrapper device = new AudioDeviceWrapper(mCall, getApplicationContext());
            mute.initialize(device, mBTConfAPI, mConfId, params.getString(KEY_USERID));
            // Applies the connecting screen's mute-on-join choice; otherwise the button starts
            // from the call's current mute state.
            if (connectingFragment != null && connectingFragment.isMuteOnJoin()) {
                mLog.debug("ACSActivity::onNextFragmentSelected mute on join");
                device.setMute(true);
                mute.setDeviceMute(true);
            } else
                mute.setDeviceMute(device.getMuteStatus());

            RosterFragment rosterFragment = RosterFragment.newInstance(mConfId, mConfPin, 
                    params.getString(KEY_USERID), mParticipantCode, mIsChairperson, mBillBackEnabled, mRecordingEnabled, null, mGuestOverride);
            rosterFragment.setAudioDevice(device);
            // commitAllowingStateLoss lets the swap happen from a network callback even after the
            // activity's state has been saved, at the cost of the transaction not being restored.
            mFragmentManager.beginTransaction().replace(R.id.roster_view_container, rosterFragment).commitAllowingStateLoss();
            break;

        default: // ALL OTHER FRAGMENTS
            // The action bar is hidden while connecting and shown again, unless the call is on
            // hold, when the roster appears.
            getSupportActionBar().hide();
            mConnectingView.setVisibility(View.VISIBLE);
            // The connecting screen is created only when this branding lookup answers. A missing
            // result, or any value other than "true", hides the keypad. On failure, the stored
            // PREF_SHOW_DTMF_KEYPAD setting decides, with a default of false.
            mBTConfAPI.getBranding(mConfId, "appconfig_showkeypad", new Callback<BrandingResponse>() {
                public void success(BrandingResponse t, Response response) {
                    String value = null;
                    if(t.getBrandingResult() != null && t.getBrandingResult().getBranding() != null)
                        value = t.getBrandingResult().getBranding().getBrandedValue();

                    mLog.info(String.format("ACSActivity::fetchConferenceBrandingKey %s success %s=%s", mConfId, "appconfig_showkeypad", value));
                    boolean showKeypad = (value != null ? Boolean.parseBoolean(value) : false);
                    connectingFragment = ConferenceConnectingFragment.newInstance(mIsChairperson, true, showKeypad);
                    mFragmentManager.beginTransaction().replace(R.id.connecting_view_container, connectingFragment).commitAllowingStateLoss();
                }
                public void failure(RetrofitError error) {
                    mLog.warn(String.format("ACSActivity::fetchConferenceBrandingKey failed %s %s", mConfId, error));
                    boolean showKeypad = Preferences.getBooleanPreference(ACSActivity.this, Preferences.PREF_SHOW_DTMF_KEYPAD, false);
                    connectingFragment = ConferenceConnectingFragment.newInstance(mIsChairperson, true, showKeypad);
                    mFragmentManager.beginTransaction().replace(R.id.connecting_view_container, connectingFragment).commitAllowingStateLoss();
                }
            });
            break;
        }
    }

    /**
     * Does nothing until the connecting screen exists.
     */
    private void dismissConnectingKeypad() {
        if (connectingFragment != null)
            connectingFragment.hideDtmfKeypad();
    }

    /**
     * Only option 1 of DIALOG_GENERAL_ERROR retries. The retry starts again from startConference,
     * and the later steps release the previous call agent and locks before creating new ones.
     */
    @Override
    public void dialogOptionSelected(Dialog dialog, int dialogId, int selectedOption) {
        // The try again option of the connection error dialog has been selected
        if (dialogId == DIALOG_GENERAL_ERROR && selectedOption == 1) {
            // Try joining the conference using the previous parameters
            startConference(getIntent().getStringExtra(MeetingHelper.EXTRA_CONFERENCE_ID));
        }
        else
            // Call into the base class to manage the dialog
            super.dialogOptionSelected(dialog, dialogId, selectedOption);
    }

    /**
     * First of the chained server calls: only a successful start leads on to getAcsConfig. A
     * network failure shows the no-network dialog, and any other failure shows the general error.
     * The id comes from the intent extra, while the later requests use mConfId from the base
     * class.
     */
    private void startConference(String conferenceId) {
        /* Start the conference */
        mBTConfAPI.startConference(conferenceId, new Callback<ConferenceControlResponse>() {
            @Override
            public void success(ConferenceControlResponse response, Response httpResponse) {
                /* Get the acs config for devices */
                getAcsConfig();
            }

            @Override
            public void failure(RetrofitError error) {
                displayError(ACSActivity.this, error.isNetworkError() ? MeetingFragment.JoinConferenceError.NO_NETWORK : MeetingFragment.JoinConferenceError.ERROR);
            }
        });
    }

    /**
     * Asks the server for the dial-in details. The chairperson joins with the chair PIN and others
     * with the participant code, passed to startAcsCall as the passcode.
     */
    private void getAcsConfig() {
        /* Get the information required to join the conference */
        mBTConfAPI.joinConferenceViaSIP(mConfId, new Callback<SIPJoinResponse>() {
            @Override
            public void success(SIPJoinResponse response, Response httpResponse) {
                mLog.debug("ACSActivity::getAcsConfig succeeded ");

                // A missing SIP result, missing ACS data, an empty address list or a call that
                // cannot be placed throws, and that is reported as a join error. Only the first
                // address is dialled.
                try {
                    // Get the SIP object
                    SIP sip = response.getSIPResult().getSIP();

                    /* Start the ACS call */
                    startAcsCall(sip.getAcs().getUserToken(), mIsChairperson ? mConfPin : mParticipantCode, 
                            sip.getAddresses().get(0).getPhoneNumber(), sip.getRosterToken());

                    // The locks and the join poll start only after startAcsCall has returned
                    // without throwing.
                    acquireWakeLock();
                    pollForJoin(mConfId);
                } catch(Exception e) {
                        mLog.warn("ACSActivity::getAcsConfig() error starting ACS call ", e);
                        displayError(ACSActivity.this, MeetingFragment.JoinConferenceError.ERROR);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Network failures show the no-network dialog; anything else shows the general
                // error.
                MeetingFragment.JoinConferenceError conferenceError = MeetingFragment.JoinConferenceError.ERROR;

                if (error.isNetworkError()) {
                    conferenceError = MeetingFragment.JoinConferenceError.NO_NETWORK;
                }
                displayError(ACSActivity.this, conferenceError);
            }
        });
    }

    /**
     * Creates a call agent from the user token and dials the single phone number as a participant.
     * The agent's display name is the passcode and roster token joined by a colon, for example
     * "1234:abc". The alternate caller id is the same number with every plus removed, so
     * "+15550100" becomes "15550100". Any failure is logged, shown as a toast and rethrown as a
     * RuntimeException for getAcsConfig to report.
     */
    private void startAcsCall(String token, String passcode, String phoneNumber, String rosterToken) {
        String altCallerId = "";
        try {
            if (phoneNumber != null)
                altCallerId = phoneNumber.replaceAll("\\+", "");
            mLog.debug(String.format("ACSActivity::startAcsCall passcode:%s phone:%s altCallerId:%s roster:%s", passcode, phoneNumber, altCallerId, rosterToken));
            mLog.debug("ACSActivity::startAcsCall token " + (token != null ? "present" : "null"));

            // Points the hardware volume keys at the voice-call stream while this activity is in
            // front.
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            CommunicationTokenCredential credential = new CommunicationTokenCredential(token);
            CallClient callClient = new CallClient();

            CallAgentOptions callAgentOptions = new CallAgentOptions();
            callAgentOptions.setDisplayName(passcode + ":" + rosterToken);
            // get() blocks the calling thread until the agent is created. A failure lands in the
            // catch below, which logs, shows a toast and passes it on to the caller. Only one
            // agent may exist, so that of an earlier attempt is released first.
            if (mCallAgent != null)
                mCallAgent.dispose();
            mCallAgent = callClient.createCallAgent(getApplicationContext(), credential, callAgentOptions).get();
            mCallAgent.addOnCallsUpdatedListener(this);

            StartCallOptions startCallOptions = new StartCallOptions();
            startCallOptions.setAlternateCallerId(new PhoneNumberIdentifier(altCallerId));

            AudioOptions audioOptions = new AudioOptions();
            // The call starts unmuted; a mute-on-join choice is applied later, when the roster is
            // shown.
            audioOptions.setMuted(false);
            startCallOptions.setAudioOptions(audioOptions);

            List<CommunicationIdentifier> callParticipant = new ArrayList<>();
            PhoneNumberIdentifier participant = new PhoneNumberIdentifier(phoneNumber);
            callParticipant.add(participant);

            mCall = mCallAgent.startCall(getApplicationContext(), callParticipant, startCallOptions);
            mCall.addOnIdChangedListener(this);
            mCall.addOnRemoteParticipantsUpdatedListener(this);
            mCall.addOnStateChangedListener(this);

            // If the connecting screen already exists, it is given an audio wrapper around the new
            // call.
            if (connectingFragment != null)
                connectingFragment.setAudioDevice(new AudioDeviceWrapper(mCall, getApplicationContext()));
            initializeCallNotification();
        } catch(Exception e) {
            mLog.error("ACSActivity::startAcsCall failed to create call agent", e);
            Toast.makeText(getApplicationContext(), "Failed to create call agent.", Toast.LENGTH_LONG).show();
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends up to three property requests on a new thread, each with a
     * RetrofitConferenceControlResponse callback, so meUserUpdated returns at once. The name is
     * sent only when non-empty, and only the chairperson also sets ASN.
     */
    private void setConferenceProperties(final String userId, final String username) {
        new Thread() {
            @Override
            public void run() {
                /* Update the devices type - always set to mobile */
                mBTConfAPI.setClientDeviceProperty(mConfId, userId, User.ClientDevice.MOBILE, new RetrofitConferenceControlResponse());

                if (username != null && username.length() > 0)
                    mBTConfAPI.setUserNameProperty(mConfId, userId, username, new RetrofitConferenceControlResponse());
                if (mIsChairperson)
                    mBTConfAPI.setASN(mConfId, true, new RetrofitConferenceControlResponse());
            }
        }.start();
    }

    /**
     * The partial wake lock keeps the CPU running with the screen off, and the high-performance
     * Wi-Fi lock keeps Wi-Fi active; both are held until releaseWakeLock. The logged value shows
     * whether the app is exempt from battery optimisation.
     */
    private void acquireWakeLock() {
        // A retried join comes here again, so the locks of the earlier attempt are released first.
        releaseWakeLock();
        if (mPowerManager != null) {
            mLog.debug("ACSActivity::acquireWakeLock " + mPowerManager.isIgnoringBatteryOptimizations(getPackageName()));
            mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_TAG);
            mWakeLock.acquire();
        }
        if (mWifiManager != null) {
            mLog.debug("ACSActivity::acquireWifiLock");
            mWifiLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,LOCK_TAG);
            mWifiLock.acquire();
        }
    }

    /**
     * Each lock is released only if it exists and is held, so calling this twice, or before any
     * acquire, does nothing. The fields keep the old lock objects after release.
     */
    private void releaseWakeLock() {
        mLog.debug("ACSActivity::remove WakeLock " + (mWakeLock == null ? "Nill" : mWakeLock.isHeld()));
        if (mWakeLock != null && mWakeLock.isHeld())
            mWakeLock.release();
        mLog.debug("ACSActivity::remove WifiLock " + (mWifiLock != null ? mWifiLock.isHeld() : "Nill"));
        if (mWifiLock != null && mWifiLock.isHeld())
            mWifiLock.release();
    }

    /**
     * This method starts a thread which will poll the conference server attempting to get the active
     * users conference state. Once this state is returned we will then either return to the main app
     * or start the booked conference if ready. The thread will keep polling until successful or the
     * user cancels the action.
     * 
     * @param conferenceID The conference ID of the booked conference
     */
    public void pollForJoin(final String conferenceID) {
        // Each call starts a new worker thread, and all such threads share this one flag, so
        // clearing it stops every join loop at its next check.
        mPolling = true;

        new Thread() {
            // Last state seen for this user during this join; null means no state has been seen
            // yet, which decides how DISCONNECTED is treated.
            private String meConferenceState = null;
            // Ensures the locked-meeting handling runs at most once per join poll.
            private boolean lockedStateOnEntryUpdated = false;

            @Override
            public void run() {
                // The timeout starts at the first request, so it runs out even if no poll ever
                // succeeds.
                mLastGoodPoll = System.currentTimeMillis();
                while (mPolling) {
                    mRequestInProgress = true;
                    // Attempt to extract the active conference details from the conference server
                    mBTConfAPI.getConferenceState(conferenceID, true, new Callback<ConferenceStateResponse>() {

                        @Override
                        public void failure(RetrofitError error) {
                            // A failure ends the join only once no poll has succeeded for longer
                            // than FAILED_POLL_INTERVAL; until then the loop retries after the
                            // usual interval. returnToMainApp also clears mPolling, which stops
                            // the loop.
                            mLog.debug("ACSActivity:pollForJoin failed " + error);

                            // Indicate the request is complete
                            mRequestInProgress = false;
                            // Check if the failed poll period has been exceeded
                            if (mLastGoodPoll + ConferencePollingService.FAILED_POLL_INTERVAL < System.currentTimeMillis()) {
                                mLog.debug("ACSActivity:pollForJoin excceded failed poll timeout");
                                // Return to the main screen
                                returnToMainApp();
                            }
                        }

                        @Override
                        public void success(ConferenceStateResponse response, Response httpResponse) {
                            // A null body is only logged and does not refresh mLastGoodPoll.
                            if (response == null)
                                mLog.info("ConferencePollingService::Conference update returned null");
                            else {
                                mLastGoodPoll = System.currentTimeMillis();
                                User me = response.getConferenceResult().getMe();
                                Conference conference = response.getConferenceResult().getConference();

                                mLog.debug("ACSActivity:pollForJoin me=" + me);
                                // A response without a me record changes nothing, and the loop
                                // polls again.
                                if (me != null) {
                                    mMeUID = me.getUserId();
                                    String conferenceState = me.getState();
                                    mLog.debug("ACSActivity:polling state:" + conferenceState);

                                    // A locked conference matters only while this user has not yet
                                    // connected. With a waiting room the connecting text changes;
                                    // otherwise the waiting-room-disabled dialog is shown.
                                    if (!lockedStateOnEntryUpdated && conference.isLocked() != null && conference.isLocked() && !"CONNECTED".equals(conferenceState)) {
                                        lockedStateOnEntryUpdated = true;
                                        meetingLockedOnJoin(mWaitingRoomEnabled);
                                    }

                                    // Only CONNECTED shows the roster. DISCONNECTED after some
                                    // earlier state was seen returns to the main app. FAILED, or
                                    // DISCONNECTED before any state was seen, stops polling and
                                    // shows the error. Any other state is remembered in
                                    // meConferenceState and polling continues.
                                    if ("CONNECTED".equals(conferenceState)) {
                                        meConferenceState = conferenceState;
                                        // Stops this loop; from here the polling service takes
                                        // over in the participant-list branch.
                                        mPolling = false;
                                        
                                        Date startDate;
                                        try {
                                            // The timer starts from the conference's ISO 8601
                                            // start time. If that is missing or does not parse, no
                                            // timer starts here, and the polling service's
                                            // CONNECTED or ACTIVE broadcast can start it later.
                                            startDate = ConferencePollingService.ISO8601_FORMAT.parse(conference.getStarted());
                                            startTimer(startDate.getTime());
                                        } catch (Exception e) {}

                                        // The intent extras are reused as the fragment parameters,
                                        // with this user's id added under KEY_USERID.
                                        Bundle params  = getIntent().getExtras();
                                        params.putString(KEY_USERID, me.getUserId());
                                        onNextFragmentSelected(FragmentId.FRAGMENT_PARTICIPANT_LIST, params);
                                    } else if ("DISCONNECTED".equals(conferenceState) && meConferenceState != null) {
                                        returnToMainApp();
                                    } else if ("FAILED".equals(conferenceState) || ("DISCONNECTED".equals(conferenceState) && meConferenceState == null)) {
                                        mPolling = false;
                                        handleError();
                                    } else
                                        meConferenceState = conferenceState;
                                } 
                            }

                            // Indicate the request is complete
                            mRequestInProgress = false;
                        }
                    });

                    // Sleeps one interval, then keeps sleeping in whole intervals while the
                    // request is unanswered. An interrupt ends the wait, and the loop goes on to
                    // its next mPolling check.
                    try {
                        // Wait for the polling period
                        do {
                            Thread.sleep(POLLING_INTERVAL_MS);
                        } while (mRequestInProgress);
                    }
                    catch (InterruptedException e) { }
                }
            }
        }.start();
    }

    @Override
    public void participantLeave() {
        // Removes this user from the conference on the server. The post-meeting screen opens only
        // when that succeeds; a failure leaves the screen as it is.
        mBTConfAPI.ejectParticipant(mConfId, mMeUID, true, new Callback<ConferenceControlResponse>() {
            @Override
            public void success(ConferenceControlResponse response, Response httpResponse) {
                showPostMeetingScreen(PostMeetingActivity.DisconnectReason.USER_EXIT);
            }

            @Override
            public void failure(RetrofitError error) {}
        });
    }

    /**
     * Update the main UI to indicate the meeting is locked
     */
    private void meetingLockedOnJoin(boolean waitingRoomEnabled) {
        /* If the waiting room is enabled, then update the UI to state waiting room, else show dialog */
        if(waitingRoomEnabled) {
            // With a waiting room, the texts in the activity's layout switch to the locked wording
            // and the "using" line is hidden.
            TextView participantMessage = (TextView)findViewById(R.id.connecting_participant_msg);
            TextView optionConnecting = (TextView)findViewById(R.id.option_connecting);
            TextView optionUsing = (TextView)findViewById(R.id.option_using);

            optionConnecting.setText(R.string.option_connecting_participant_locked);
            optionUsing.setVisibility(View.GONE);
            participantMessage.setText(R.string.option_participant_locked);
        }
        else
            showLockedMeetingDialog();
    }

    /**
     * The dialog is given this activity, which implements
     * WaitingRoomDisabledDialog.LeaveConferenceCallback. setCancelable(false) stops back presses
     * and outside taps from dismissing it.
     */
    private void showLockedMeetingDialog() {
        /* Create/Show dialog with button listener */
        DialogFragment fragment = new WaitingRoomDisabledDialog(this);
        fragment.setShowsDialog(false);
        fragment.setCancelable(false);
        showFragmentDialog(fragment, "waitingRoomDisabled");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only the help item is handled, opening the operator-help dialog for this conference and
     * user. Every other item returns false without consulting the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.confHelp) {
            /* Create/Show dialog with button listener */
            OperatorHelpDialog fragment = new OperatorHelpDialog(mConfId, mMeUID);
            showFragmentDialog(fragment, "operatorHelp");
            return true;
        }
        return false;
    }

    @Override
    protected void returnToMainApp() {
        // Clears the join-poll flag first, so any join loop stops at its next check before the
        // base class leaves the screen.
        mPolling = false;

        super.returnToMainApp();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleanup runs in this order: stop both pollers, take audio off speaker and bluetooth,
        // stop the in-call service, hang up, release the call agent, and release the locks.
        mPolling = false;
        mConfPolling.stopPolling();
        enableSpeakerPhone(false);
        /* Stop the in-call service and hang up the call */
        if(inCallServiceIntent != null)
            stopService(inCallServiceIntent);
        if(mCall != null)
            mCall.hangUp();
        if(mCallAgent != null)
            mCallAgent.dispose();
        releaseWakeLock();
    }

    /* Start the in-call notification service */
    private void initializeCallNotification() {
        /* Invoke InCallService */
        inCallServiceIntent = new Intent(this, InCallService.class);
        // The intent is kept so onDestroy can stop the same service.
        startService(inCallServiceIntent);
    }

    /**
     * ERROR runs the base class's handleError and records an unable-to-connect tag. Its connection
     * type is Wifi, else Data, else None, checked in that order. NO_NETWORK shows the no-network
     * dialog and records the same tag with type None. Other values do nothing.
     */
    private void displayError(Context context, MeetingFragment.JoinConferenceError joinConferenceError) {
        // Handle the join error and track it
        switch (joinConferenceError) {
        case ERROR:
            handleError();

            OmnitureTag.TagBuilder omTagBuilder = new OmnitureTag.TagBuilder(
                    OmnitureBaseTags.Tags.OMErrorUnableToConnectToServer).withUserType(mIsChairperson ? "Chairperson" : "Participant")
                    .withCallType("DialOut");

            String connectionType = "None";
            if (NetworkUtil.isWifiNetworkAvailable(this)) {
                connectionType = "Wifi";
            }
            else if (NetworkUtil.is3GNetworkAvailable(this)) {
                connectionType = "Data";
            }
            omTagBuilder.withConnectionType(connectionType);
            OmnitureTracker.track(omTagBuilder.build(), this);
            break;
        case NO_NETWORK:
            handleNoNetworkError();
            OmnitureTracker.track(new OmnitureTag.TagBuilder(
                    OmnitureBaseTags.Tags.OMErrorUnableToConnectToServer).withUserType(mIsChairperson ? "Chairperson" : "Participant")
                    .withCallType("DialOut").withConnectionType("None").build(), this);

            break;
        default:
            break;
        }
    }

    /**
     * Uses result code 104, which buttonPressed turns into a return to the main app.
     */
    private void handleNoNetworkError() {
        // Display an information dialog to the user
        showFragmentDialog(
                CustomDialogFragment.newInstance(CustomDialogFragment.ONE_BUTTON_DIALOG, 104, getString(R.string.error_no_network_title),
                        getString(R.string.error_no_network_message), getString(R.string.btn_ok)), "NetworkError");
    }

    /**
     * Unlike the error tag, the connection type here is Wifi or else Data, never None.
     */
    @Override
    protected void sendEndCallAnalytics() {
        String userType = mIsChairperson ? "Chairperson" : "Participant";
        String connectionType = NetworkUtil.isWifiNetworkAvailable(this) ? "Wifi" : "Data";

        OmnitureTracker.track(
            new OmnitureTag.TagBuilder(mIsChairperson ? OmnitureBaseTags.Tags.OMEndChairpersonDialOutClicked : OmnitureBaseTags.Tags.OMEndParticipantDialOutClicked).withUserType(userType)
                   .withCallType("DialOut").withConnectionType(connectionType).build(), this);
    }

    /**
     * Result codes 103 and 104 both return to the main app whichever button was pressed; any other
     * code is ignored.
     */
    @Override
    public void buttonPressed(int buttonId, int resultCode) {

        if (resultCode == 103) {
            if (buttonId == CustomDialogFragment.DIALOG_BUTTON_TWO_PRESSED)
                returnToMainApp();
            else
                returnToMainApp();
        }
        else if (resultCode == 104) {
            returnToMainApp();
        }
    }

    /**
     * Only logs how many calls were added and removed.
     */
    @Override
    public void onCallsUpdated(CallsUpdatedEvent event) {
        mLog.debug(String.format("ACSActivity::onCallsUpdated added:%d removed:%d", event.getAddedCalls().size(), event.getRemovedCalls().size()));
    }

    /**
     * Only logs how many remote participants were added and removed.
     */
    @Override
    public void onParticipantsUpdated(ParticipantsUpdatedEvent event) {
        mLog.debug(String.format("ACSActivity::onParticipantsUpdated added:%d removed:%d", event.getAddedParticipants().size(), event.getRemovedParticipants().size()));
    }

    /**
     * Fires for both id and state changes of mCall, so the state is read each time. Only
     * DISCONNECTED acts: it logs the end code and subcode and leaves through FRAGMENT_MAIN.
     */
    @Override
    public void onPropertyChanged(PropertyChangedEvent event) {
        mLog.debug("ACSActivity::onPropertyChanged");
        if (mCall != null) {
            CallState callState = mCall.getState();
            mLog.debug("ACSActivity::onPropertyChanged callState=" + callState.name());
            if (callState.equals(CallState.DISCONNECTED)) {
                CallEndReason callEndReason = mCall.getCallEndReason();
                mLog.debug(String.format("ACSActivity::onPropertyChanged callState:%s endcode:%d subcode:%d", callState.name(), callEndReason.getCode(), callEndReason.getSubcode()));

                if (mCall != null) {
                    mLog.debug("ACSActivity::onPropertyChanged ending conference");
                    onNextFragmentSelected(FragmentId.FRAGMENT_MAIN, null);
                }
            }
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Uses the stream stored under PREF_AUDIO_STREAM, defaulting to voice call, the same
        // stream requestAudioFocus asks for. Both loss cases save the volume before silencing it,
        // and a later gain restores the saved value. Ducking lowers the volume without holding the
        // call.
        int audioStream = Preferences.getIntPreference(getApplicationContext(), Preferences.PREF_AUDIO_STREAM, AudioManager.STREAM_VOICE_CALL);
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            mLog.info("ACSActivity::AudioFocusChange: LOSS TRANSIENT");
            muteVolume(audioStream);
            setOnHoldVisible(true);
            if (mCall != null)
                mCall.hold();
        }
        else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            mLog.info("ACSActivity::AudioFocusChange: LOSS CAN DUCK");
            lowerVolume(audioStream);
        }
        else if (focusChange == AudioManager.AUDIOFOCUS_GAIN ||
                focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) {
            mLog.info("ACSActivity::AudioFocusChange: GAIN or GAIN TRANSIENT MAY DUCK " + focusChange);
            returnVolume(audioStream);
            setOnHoldVisible(false);
            if (mCall != null)
                mCall.resume();
        }
        else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            mLog.info("ACSActivity::AudioFocusChange: LOSS");
            setOnHoldVisible(true);
            muteVolume(audioStream);
            cleanupAudio();
            if (mCall != null)
                mCall.hold();
        }
    }

    /**
     * Saves the current volume, then sets a quarter of the maximum, rounded down: with a maximum
     * of 15, the stream goes to 3. No UI flags are passed.
     */
    private void lowerVolume(int stream) {
        mLastVolume = mAudioManager.getStreamVolume(stream);
        int maxVolume = mAudioManager.getStreamMaxVolume(stream);
        float duckPercent = 0.25f;
        int duckedVolume = (int) (maxVolume * duckPercent);
        mAudioManager.setStreamVolume(stream, duckedVolume, 0);
    }

    /**
     * Saves the current volume before setting it to zero, so returnVolume can restore it.
     */
    private void muteVolume(int stream) {
        mLastVolume = mAudioManager.getStreamVolume(stream);
        mAudioManager.setStreamVolume(stream, 0, 0);
    }

    /**
     * Restores whatever lowerVolume or muteVolume saved last.
     */
    private void returnVolume(int stream) {
        mAudioManager.setStreamVolume(stream, mLastVolume, 0);
    }

    /**
     * Gives up audio focus and returns the audio mode to normal, undoing requestAudioFocus.
     */
    protected void cleanupAudio() {
        mAudioManager.abandonAudioFocus(this);
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
    }

    /**
     * Called from onCreate before the views exist. The mode switches to in-communication before
     * asking for full focus on the preferred stream. The result is only logged, so the join goes
     * ahead even when focus is refused.
     */
    protected void requestAudioFocus() {
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        int res = mAudioManager.requestAudioFocus(this, Preferences.getIntPreference(getApplicationContext(), Preferences.PREF_AUDIO_STREAM, AudioManager.STREAM_VOICE_CALL), AudioManager.AUDIOFOCUS_GAIN);
        boolean requestGranted = res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        mLog.info("ACSActivuty::requestAudioFocus request " + (requestGranted ? "granted" : "failed"));
    }
}
