/*
 * Shows the connecting screen for a conference. It builds the screen from three flags passed in as
 * arguments: chairperson, mute-on-join toggle and keypad button. It reports which network the call
 * will use. The owner must supply the audio device through setAudioDevice before the keypad can
 * open, and it reads the user's mute choice through isMuteOnJoin. Cancelling navigates back to the
 * main fragment through the activity callback.
 */
package com.bt.voiceapps.dolby.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.activity.Preferences;
import com.bt.voiceapps.dolby.service.AudioDevice;
import com.bt.voiceapps.dolby.util.LogUtil;
import com.bt.voiceapps.dolby.util.NetworkUtil;
import com.bt.voiceapps.dolby.view.DTMFKeypadDialog;

import org.slf4j.Logger;

public class ConferenceConnectingFragment extends GroupFragment {

	/**
	 * These keys tie newInstance to the argument reads in onActivityCreated.
	 */
	private static String KEY_CHAIRPERSON = "KEY_CHAIRPERSON";

	private static String KEY_MUTE_ON_JOIN = "KEY_MUTE_ON_JOIN";

	private static String KEY_KEYPAD = "KEY_KEYPAD";

	private ViewGroup mRootView;
	
	private AudioDevice mDevice;

	private ToggleButton muteOnJoin;
	
	private Logger mLog = LogUtil.getLogger();
	
	Dialog mDTMFKeypad;

	/**
	 * The flags are stored as arguments, so they can be read back in onActivityCreated.
	 */
	public static ConferenceConnectingFragment newInstance(
			boolean bchairperson, boolean muteOnJoin, boolean hasKeypad) {

		ConferenceConnectingFragment ccf = new ConferenceConnectingFragment();
		Bundle args = ccf.getArguments();

		// A freshly constructed fragment has no arguments yet, so a new bundle is created here.
		if (args == null)
			args = new Bundle();
		args.putBoolean(KEY_CHAIRPERSON, bchairperson);
		args.putBoolean(KEY_MUTE_ON_JOIN, muteOnJoin);
		args.putBoolean(KEY_KEYPAD, hasKeypad);
		ccf.setArguments(args);

		return ccf;
	}

	/**
	 * Updated only by the toggle's listener; it stays false if the user never touches the toggle.
	 */
	private boolean isMutedOnJoin = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = (ViewGroup) inflater.inflate(
				R.layout.conference_connecting_using, container, false);
		return mRootView;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		TextView connectingParticipantMsg = (TextView) mRootView
				.findViewById(R.id.connecting_participant_msg);
		TextView connectingOption = (TextView) mRootView
				.findViewById(R.id.option_connecting);

		TextView connectingWifi = (TextView) mRootView
				.findViewById(R.id.option_wifi_best_audio_quality);

		ImageView connectingWifiBars = (ImageView) mRootView
				.findViewById(R.id.option_wifi_audio_quality_image);

		TextView optionUsing = (TextView) mRootView
				.findViewById(R.id.option_using);

		// Chairpersons get their own connecting text and do not see the participant message.
		boolean bchairperson = ConferenceConnectingFragment.this
				.getArguments().getBoolean(KEY_CHAIRPERSON);
		if (bchairperson) {
			connectingOption.setText(R.string.option_connecting_chair);
			connectingParticipantMsg.setVisibility(View.GONE);

		} else {
			connectingOption.setText(R.string.option_connecting_participant);
			connectingParticipantMsg.setVisibility(View.VISIBLE);

		}
		
		muteOnJoin = (ToggleButton) mRootView.findViewById(R.id.btnMuteOnJoin);
		muteOnJoin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				isMutedOnJoin = isChecked;
			}
		});

		// The toggle still exists when it is hidden, so isMuteOnJoin returns false unless it was
		// checked while visible.
		muteOnJoin.setVisibility(getArguments().getBoolean(
				ConferenceConnectingFragment.KEY_MUTE_ON_JOIN) ? View.VISIBLE
				: View.GONE);
		
		Button keypad = (Button) mRootView.findViewById(R.id.btnKeypad);
		keypad.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDtmfKeypad();
				
			}
		});
		keypad.setVisibility(getArguments().getBoolean(
				ConferenceConnectingFragment.KEY_KEYPAD) ? View.VISIBLE
				: View.GONE);

		Button connectingCancel = (Button) mRootView
				.findViewById(R.id.option_wifi_cancel);

		connectingCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				leaveMeeting();

			}
		});

		updateConnectionInfo();

	}

	/**
	 * Without a device, showDtmfKeypad does nothing.
	 */
	public void setAudioDevice(AudioDevice device) {
		mDevice = device;	
	}

	public boolean isMuteOnJoin() {
		return isMutedOnJoin;
	}
	
	/**
	 * Each tap creates a new dialog and replaces the reference, so hideDtmfKeypad only dismisses
	 * the most recent one.
	 */
	private void showDtmfKeypad() {
		if (mDevice != null) {
			mDTMFKeypad = new DTMFKeypadDialog(getContext(), mDevice);
			mDTMFKeypad.show();
		}
	}

	public void hideDtmfKeypad() {
		if (mDTMFKeypad != null) {
			mDTMFKeypad.dismiss();
		}
	}

	/**
	 * Wi-Fi takes priority. Mobile data is only considered when the user's mobile-data preference
	 * is on. For example, with no Wi-Fi, the preference on and no mobile connection, the
	 * no-network text is shown. With no Wi-Fi and the preference off, the text from the layout
	 * stays.
	 */
	private void updateConnectionInfo() {
		TextView optionUsing = (TextView) mRootView
				.findViewById(R.id.option_using);

		boolean usingMobileData = Preferences.getBooleanPreference(getActivity(), Preferences.PREF_USE_MOBILE_DATA, false);

		boolean mobileDataConnected = NetworkUtil.is3GNetworkAvailable(getActivity());
		boolean bestAudioQuality = NetworkUtil.isWifiNetworkAvailable(getActivity());

		// show which network the call is using
		if (bestAudioQuality){
			optionUsing.setText(R.string.option_wifi);
		}else if(usingMobileData){
			if(mobileDataConnected && usingMobileData) {
				optionUsing.setText(R.string.option_mobile);
			} else {
				optionUsing.setText(R.string.call_quality_connection_no_network);
			}
		}
	}

	/**
	 * If no callback is available, the tap is ignored.
	 */
	private void leaveMeeting(){
        ActivityCallback callBack = getActivityCallback();
        if (callBack != null) {
            callBack.onNextFragmentSelected(FragmentId.FRAGMENT_MAIN, null);
        }
	}
}
