/*
 * Presents the video-meeting join choices (audio, video, and a control or view-only mode) and
 * switches between a main layout and a bandwidth picker. On each resume, updateButtonState shows
 * either the working video and control buttons or alternative views explaining missing camera and
 * microphone permission or missing network. Network here means Wi-Fi, or a mobile network when the
 * user has allowed mobile data. Permission is requested in onStart and its answer updates the
 * video views in onRequestPermissionsResult, while the mobile-data dialog reports back through
 * onActivityResult. Video and control each start a separate activity carrying the fragment
 * arguments and the meeting, plus the chosen bandwidth when one was picked.
 */
package com.bt.voiceapps.dolby.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.legacy.app.FragmentCompat;

import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.activity.InVideoControlActivity;
import com.bt.voiceapps.dolby.activity.InVideoMeetingActivity;
import com.bt.voiceapps.dolby.activity.Preferences;
import com.bt.voiceapps.dolby.analytics.AnalyticEvent;
import com.bt.voiceapps.dolby.analytics.Analytics;
import com.bt.voiceapps.dolby.btconferencing.MeetingHelper;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Meeting;
import com.bt.voiceapps.dolby.dialog.MobileDataDialog;
import com.bt.voiceapps.dolby.util.HtmlUtil;
import com.bt.voiceapps.dolby.util.LogUtil;
import com.bt.voiceapps.dolby.util.NetworkUtil;
import com.bt.voiceapps.dolby.video.VideoConferenceManager.VideoResolutions;

import org.slf4j.Logger;

/**
 * Displays the join meeting options screen for pexip video meeting
 *
 */
public class JoinMeetingVideoOptionsFragment extends GroupFragment implements View.OnClickListener
{
	Logger mLog = LogUtil.getLogger();
	/**
	 * View switcher - main view
	 */
	private View mainLayout;
	/**
	 * Main layout - bandwidth view to be displayed on click of video button
	 */
	private View bandwidthLayout;
	/**
	 * Control / view only button...
	 */
	private View mControlBtn;
	/**
	 * Button that displays if user has no data permission for control / view only
	 */
	private View mControlNo3GBtn;
	/**
	 * Video button...
	 */
	private View mVideoBtn;
	/**
	 * Button that displays if user has no data permission for Video
	 */
	private View mVideoNo3GBtn;
	/**
	 * Button that displays if user has no camera or microphone permission
	 */
	private View mVideoNoPermissions;
	/**
	 * Boolean representing chairperson status... true if chairperson, false if participant
	 */
	private boolean mIsChairperson;
	/**
	 * High bandwidth button
	 */
	private View highBandwidthBtn;
	/**
	 * Medium bandwidth button
	 */
	private View medBandwidthBtn;
	/**
	 * Low bandwidth button
	 */
	private View lowBandwidthBtn;
	/**
	 * Link to change bandwidth setting
	 */
	private View bandwidthLink;
	/**
	 * Allows user to keep the bandwidth setting the same instead of asking each time
	 */
	private Switch rememberThisSetting;

	/**
	 * Meeting
	 */
	Meeting mMtg ;
	
	/**
	 * Distinct request codes let the permission callback and onActivityResult tell their own
	 * results apart.
	 */
	private static final int PERMISSIONS_REQUEST = 100;
	private static final int MOBILE_DATA_UPDATE = 101;
	
	/**
	 * Creates the Join Meeting Option layout
	 * Sets the labels according to the chairperson status
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.join_meeting_video,container, false);
		
		mainLayout = rootView.findViewById(R.id.mainLayout);
		bandwidthLayout = rootView.findViewById(R.id.bandwidthLayout);
		rootView.findViewById(R.id.option_audio).setOnClickListener(this);

		// getArguments() must be non-null here. The chairperson flag picks the control wording and
		// icons for both the normal and the no-network control views.
		boolean isChairperson = getArguments().getBoolean(MeetingHelper.EXTRA_CHAIRPERSON);

        TextView controlLabel = (TextView)rootView.findViewById(R.id.controlLabel);
		TextView controlLabelMsg = (TextView)rootView.findViewById(R.id.controlLabelMsg);
		ImageView controlIcon = (ImageView) rootView.findViewById(R.id.controlIcon);
        TextView controlLabel2 = (TextView)rootView.findViewById(R.id.controlLabel2);
        ImageView control3GIcon = (ImageView) rootView.findViewById(R.id.control_3g_disabled_icon);
		if( isChairperson )
		{
            controlLabel.setText(R.string.option_control);
            controlLabel2.setText(R.string.option_control);
            controlLabelMsg.setText(R.string.option_new_feature_chair);
            controlIcon.setImageResource(R.drawable.ic_control_lg_default);
            control3GIcon.setImageResource(R.drawable.ic_control_lg_default);
		}
		else
		{
            controlLabel.setText(R.string.option_viewOnly);
            controlLabel2.setText(R.string.option_viewOnly);
            controlLabelMsg.setText(R.string.option_new_feature_participant);
            controlIcon.setImageResource(R.drawable.ic_view_only_lg_default);
            control3GIcon.setImageResource(R.drawable.ic_view_only_lg_default);
		}

		mVideoBtn = rootView.findViewById(R.id.option_video);
		mVideoBtn.setOnClickListener(this);

		mControlBtn = rootView.findViewById(R.id.option_control);
		mControlBtn.setOnClickListener(this);

		mVideoNoPermissions = rootView.findViewById(R.id.option_video_disabled);
		mVideoNoPermissions.setOnClickListener(this);
		
		mVideoNo3GBtn = rootView.findViewById(R.id.option_video_disabled_3G);
		mVideoNo3GBtn.setOnClickListener(this);

		mControlNo3GBtn = rootView.findViewById(R.id.option_control_3g_disabled);
		mControlNo3GBtn.setOnClickListener(this);
		
		// One TextView variable is reused to fill three HTML texts: the settings link for the
		// permissions view and the same disabled message for both no-network views.
		TextView no3GMsg = (TextView)mVideoNoPermissions.findViewById(R.id.option_video_disabled_text);
		no3GMsg.setText(HtmlUtil.fromHtml(getString(R.string.settings_link)));

		no3GMsg = (TextView)mVideoNo3GBtn.findViewById(R.id.option_video_3G_disabled_text);
		no3GMsg.setText(HtmlUtil.fromHtml(getString(R.string.option_dolby_voice_disabled)));

		no3GMsg = (TextView)mControlNo3GBtn.findViewById(R.id.controlLabelMsg2);
		no3GMsg.setText(HtmlUtil.fromHtml(getString(R.string.option_dolby_voice_disabled)));
		
		// A missing meeting argument is replaced by an empty Meeting, so later getChairperson
		// calls and intent extras never get null.
		mMtg = getArguments().getParcelable(Meeting.EXTRA_MEETING);
		if( mMtg == null )
			mMtg = new Meeting();

		/**
		 * Sets the Click listeners for highBandwidth, medBandwidth and LowBandwidth button layouts
		 * Sets the Click listener for changing the setting for prefered bandwidth and enables the switch accordingly
		 */
		highBandwidthBtn= rootView.findViewById(R.id.option_high);
		// Each bandwidth button and the change link route through onClick, which tells them apart
		// by view id.
		highBandwidthBtn.setOnClickListener(this);
		
		medBandwidthBtn= rootView.findViewById(R.id.option_med);
		medBandwidthBtn.setOnClickListener(this);
		
		lowBandwidthBtn= rootView.findViewById(R.id.option_low);
		lowBandwidthBtn.setOnClickListener(this);
		
		bandwidthLink = rootView.findViewById(R.id.videoBandwidthLink);
		bandwidthLink.setOnClickListener(this);
		
		rememberThisSetting = (Switch)rootView.findViewById(R.id.rememberBandwidth);

		View changeSetting = rootView.findViewById(R.id.changeBandwidthLayout);
		// The remembered-bandwidth preference (default false) sets both the visibility of the
		// change-setting row and the switch. The switch state later decides whether tapping video
		// starts at once or shows the picker first.
		boolean shouldRememberBandwidth = Preferences.getBooleanPreference(getActivity(), Preferences.PREF_VIDEO_RESOLUTION_USE_DEFAULT, false);
		changeSetting.setVisibility(shouldRememberBandwidth ? View.VISIBLE : View.GONE);
		rememberThisSetting.setChecked(shouldRememberBandwidth);
		
		TextView bandwidthLabel = ((TextView)rootView.findViewById(R.id.videoBandwidthLabel));
		// Shows the currently saved resolution, falling back to medium, next to the change link.
		bandwidthLabel.setText(getVideoResolutionPresentationString());
		
		// The screen always opens on the main layout, with the picker hidden.
		toggleBandwidthLayout(false);
		return rootView;
	}

	/**
	 * Toggles between Main view resources and the Bandwidth view
	 * @param showBandwidthScreen true to show the bandwidth view
	 */
	void toggleBandwidthLayout(boolean showBandwidthScreen)
	{
		mainLayout.setVisibility(showBandwidthScreen?View.GONE:View.VISIBLE);
		bandwidthLayout.setVisibility(showBandwidthScreen?View.VISIBLE:View.GONE);
	}
	
	/**
	 * Called when Activity is created
	 * Sets the title text for the Join Meeting Option screen based on mIsChairperson status
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Read here from the same argument used in onCreateView. onResume uses it for the action
		// bar title, and onActivityCreated runs before onResume, so the value is ready in time.
		mIsChairperson = getArguments().getBoolean(MeetingHelper.EXTRA_CHAIRPERSON);
		
		// Looked up in the activity's views, not this fragment's, so the hosting layout must
		// contain this id.
		TextView title = (TextView) getActivity().findViewById(R.id.video_options_subtitle);
		int resource = mIsChairperson ? R.string.option_video_title_chair : R.string.option_video_title;
		title.setText(resource);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		//On Start - Make sure we have permission to the microphone and camera.
		Activity context = getActivity();
 		// Checked on every start, so the request is repeated each time the screen starts while
 		// either permission is missing, including after a visit to system settings.
 		int hasCameraPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
 		
 		int hasAudioPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);
	    mLog.debug("JoinMeetingVideoOptionsFragment::onStart Checking camera permission ="+ hasCameraPermission);
        mLog.debug("JoinMeetingVideoOptionsFragment::onStart Checking microphone permission ="+ hasAudioPermission );
		
	    // Both permissions are requested together even if only one is missing, and the answer
	    // arrives in onRequestPermissionsResult with PERMISSIONS_REQUEST.
	    if( hasAudioPermission != PackageManager.PERMISSION_GRANTED || hasCameraPermission != PackageManager.PERMISSION_GRANTED)
	    	FragmentCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, PERMISSIONS_REQUEST);
	}
	
	/**
	 * Sets the title for the Application header
	 */
	@Override
    public void onResume() 
	{
        super.onResume();
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(mIsChairperson ? R.string.join_meeting_options_chair_title : R.string.join_meeting_options_part_title);	
        // Rechecked on each resume, so permission or network changes made while away are
        // reflected.
        updateButtonState();
    }
	
	/**
	 * Toggles between different buttons according to presence of mobile network as well as wifi
	 */
	void updateButtonState()
	{
	    Activity context = getActivity();
	    boolean hasWifi = NetworkUtil.isWifiNetworkAvailable(context);
	    boolean has3G = NetworkUtil.is3GNetworkAvailable(context);
	    boolean useMobileData = Preferences.getBooleanPreference(context, Preferences.PREF_USE_MOBILE_DATA, false);
	    
	    //need to make sure we have permission to the microphone and camera.
	    int hasCameraPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
 		int hasAudioPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);
 		
	    //Depending on whether we have permission or not - show the video button or the permissions error layout
	    if( hasCameraPermission != PackageManager.PERMISSION_GRANTED || hasAudioPermission != PackageManager.PERMISSION_GRANTED)
	    {
		    // Missing permission takes priority over network: the video button and its no-network
		    // view are both hidden and only the permissions view shows.
		    mVideoBtn.setVisibility(View.GONE);
	    	mVideoNo3GBtn.setVisibility(View.GONE);
	    	mVideoNoPermissions.setVisibility(View.VISIBLE);
	    }
	    else
	    {
	    	mVideoNoPermissions.setVisibility(View.GONE);
	    	// For example, no Wi-Fi and a mobile network with mobile data not allowed gives false
	    	// || (true && false), so the no-network video view is shown.
	    	if( hasWifi || (has3G && useMobileData) )
	    	{
	    		mVideoBtn.setVisibility(View.VISIBLE);
	    		mVideoNo3GBtn.setVisibility(View.GONE);
	    	}
	    	else
	    	{
	    		mVideoBtn.setVisibility(View.GONE);
	    		mVideoNo3GBtn.setVisibility(View.VISIBLE);
	    	}
	    }
	    
		// Control needs network but not camera or microphone, so it is decided separately with the
		// same network rule.
		boolean hasNetwork = hasWifi || (has3G && useMobileData);
		mControlBtn.setVisibility(hasNetwork ? View.VISIBLE : View.GONE);
		mControlNo3GBtn.setVisibility(hasNetwork ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		mLog.debug("JoinMeetingVideoOptionsFragment::onActivityResult requestCode="+requestCode);
		switch( requestCode )
		{
		// Only the mobile-data dialog's code is handled; the buttons then re-read the mobile-data
		// preference and network state.
		case MOBILE_DATA_UPDATE:
			updateButtonState();			
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		
		mLog.debug("JoinMeetingVideoOptionsFragment::onRequestPermissionsResult requestCode="+requestCode);
		switch( requestCode )
		{
			 case PERMISSIONS_REQUEST:
			 {
				 // grantResults follows the request order, CAMERA then RECORD_AUDIO, and both must
				 // be granted. A cancelled request gives an empty array and lands in the denied
				 // branch. Only the video and permissions views change here; the no-network video
				 // view keeps its state until updateButtonState next runs.
				 mLog.debug("JoinMeetingVideoOptionsFragment::onRequestPermissionsResult requestCode="+requestCode);
		         // If request is cancelled, the result arrays are empty.
		         if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) 
		         {
		        	// permission was granted, yay! 
		        	mVideoBtn.setVisibility(View.VISIBLE);
		    	    mVideoNoPermissions.setVisibility(View.GONE);
		         } else
		         {
		             //permission denied, unable to use camera and microphone for video
			    	mVideoBtn.setVisibility(View.GONE);
			    	mVideoNoPermissions.setVisibility(View.VISIBLE);
		         }
			 }
		}
	}

	/**
	 * Called when one of the options buttons are clicked
	 * Implements different features such as video resolution, bandwidth, Video, Control, Audio and settings
	 */
	@Override
	public void onClick(View v)
	{
		// Wi-Fi is read on each click, but only to pick analytics events; which buttons are
		// visible was already decided in updateButtonState.
		Activity context = getActivity();
		boolean hasWifi = NetworkUtil.isWifiNetworkAvailable(context);
		int id = v.getId();
		if (id == R.id.option_audio)
		{
			// The audio choice forwards the same arguments to the audio join-options fragment.
			mActivityCallback.onNextFragmentSelected(FragmentId.FRAGMENT_JOIN_MEETING_OPTIONS, getArguments());
		}
		else if (id == R.id.option_video)
		{
			// With the switch on, video starts at once with a null resolution, so no bandwidth
			// extra is sent; with it off, the picker is shown first.
			if (rememberThisSetting.isChecked())
			{
				startVideoConference(null, hasWifi);
			}
			else
			{
				toggleBandwidthLayout(true);
			}
		}
		else if (id == R.id.option_control)
		{
			// These analytics use the meeting's own chairperson flag rather than mIsChairperson.
			// Each click sends one mode event and then one Wi-Fi or data event.
			if (mMtg.getChairperson())
			{
				Analytics.from(this).sendEvent(AnalyticEvent.PexipJoinOptionsControl);
				if (hasWifi)
				{
					Analytics.from(this).sendEvent(AnalyticEvent.PexipJoinControlWifi);
				}
				else
				{
					Analytics.from(this).sendEvent(AnalyticEvent.PexipJoinControlData);
				}

			}
			else
			{
				Analytics.from(this).sendEvent(AnalyticEvent.PexipJoinOptionsViewOnly);
				if (hasWifi)
				{
					Analytics.from(this).sendEvent(AnalyticEvent.PexipJoinViewOnlyWifi);
				}
				else
				{
					Analytics.from(this).sendEvent(AnalyticEvent.PexipJoinViewOnlyData);
				}
			}

			// The control activity gets the fragment's argument Bundle under "meeting_bundle" and
			// the meeting parcel under its own key.
			Intent intent = new Intent(getActivity().getApplicationContext(), InVideoControlActivity.class);
			intent.putExtra("meeting_bundle", getArguments());
			intent.putExtra(Meeting.EXTRA_MEETING, mMtg);
			startActivity(intent);
		}
		else if (id == R.id.option_video_disabled)
		{
		    // Opens the system app-details screen for this package, where the permissions can be
		    // granted. onStart and onResume recheck them on return.
		    Intent intentNew = new Intent();
		    intentNew.setAction( Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		    Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
		    intentNew.setData(uri);
			startActivity(intentNew);
		}
		else if (id == R.id.option_video_disabled_3G || id == R.id.option_control_3g_disabled)
		{
			// Both no-network views open the mobile-data dialog targeted at this fragment with
			// MOBILE_DATA_UPDATE, so its result comes back to onActivityResult.
			MobileDataDialog dialog = new MobileDataDialog();
			dialog.setTargetFragment(this, MOBILE_DATA_UPDATE);
			showFragmentDialog(dialog, "MobileDataDialog");
		}
		else if (id == R.id.option_high)
		{
			// Each pick saves the switch state, but saves the resolution only when the switch is
			// on. For example, choosing high with the switch off starts at high this time and
			// leaves the saved resolution and label unchanged.
			Preferences.setBooleanPreference(getActivity(), Preferences.PREF_VIDEO_RESOLUTION_USE_DEFAULT, rememberThisSetting.isChecked());
			if (rememberThisSetting.isChecked())
			{
				Preferences.setStringPreference(getActivity(), Preferences.PREF_VIDEO_RESOLUTION, VideoResolutions.HIGH.name());
			}
			startVideoConference(VideoResolutions.HIGH, hasWifi);
		}
		else if (id == R.id.option_med)
		{
			// Same steps as the high option, using MEDIUM.
			Preferences.setBooleanPreference(getActivity(), Preferences.PREF_VIDEO_RESOLUTION_USE_DEFAULT, rememberThisSetting.isChecked());
			if (rememberThisSetting.isChecked())
			{
				Preferences.setStringPreference(getActivity(), Preferences.PREF_VIDEO_RESOLUTION, VideoResolutions.MEDIUM.name());
			}
			startVideoConference(VideoResolutions.MEDIUM, hasWifi);
		}
		else if (id == R.id.option_low)
		{
			// Same steps as the high option, using LOW.
			Preferences.setBooleanPreference(getActivity(), Preferences.PREF_VIDEO_RESOLUTION_USE_DEFAULT, rememberThisSetting.isChecked());
			if (rememberThisSetting.isChecked())
			{
				Preferences.setStringPreference(getActivity(), Preferences.PREF_VIDEO_RESOLUTION, VideoResolutions.LOW.name());
			}
			startVideoConference(VideoResolutions.LOW, hasWifi);
		}
		else if (id == R.id.videoBandwidthLink)
		{
			// The link reopens the picker even when the remembered setting would otherwise skip
			// it.
			toggleBandwidthLayout(true);
		}
	}
	
	private void startVideoConference(VideoResolutions res, boolean hasWifi)
	{
		// Sends the general video event and a Wi-Fi or data event, then starts the video meeting
		// activity with the same two extras as the control path.
		Analytics.from(this).sendEvent(AnalyticEvent.PexipJoinOptionsVideo);
		if( hasWifi )
		{
			Analytics.from(this).sendEvent(AnalyticEvent.PexipJoinVideoWifi);
		} else
		{
			Analytics.from(this).sendEvent(AnalyticEvent.PexipJoinVideoData);
		}
		
		Intent intent = new Intent(getActivity().getApplicationContext(), InVideoMeetingActivity.class);
		intent.putExtra("meeting_bundle", getArguments());
		intent.putExtra(Meeting.EXTRA_MEETING, mMtg);
		// A null resolution, from the remembered-setting path, leaves the bandwidth extra out;
		// otherwise the enum name, such as "LOW", is sent.
		if (res != null)
		{
			intent.putExtra("EXTRA_BANDWIDTH", res.name());
		}
		startActivity(intent);
	}

	/**
	 * Get video presentation name from resolution list
	 * Video bandwidth string
	 * @return string
	 */
	private String getVideoResolutionPresentationString()
	{
		// MEDIUM covers both a missing preference and a saved value that cannot be read.
		VideoResolutions resolution = VideoResolutions.MEDIUM;
		try
		{
			String resName = Preferences.getStringPreference(getActivity(), Preferences.PREF_VIDEO_RESOLUTION, VideoResolutions.MEDIUM.name());
			// Stored MAXIMUM setting is replaced by HIGH
			if (VideoResolutions.MAXIMUM.name().equals(resName))
			{
				// The replacement is also saved, so later reads find HIGH directly. For example, a
				// saved "MAXIMUM" becomes "HIGH" and shows the high label.
				resName = VideoResolutions.HIGH.name();
				Preferences.setStringPreference(getActivity(), Preferences.PREF_VIDEO_RESOLUTION, resName);
			}
			// valueOf throws for an unknown name; the catch below keeps MEDIUM in that case.
			resolution = VideoResolutions.valueOf(resName);
		} catch (Exception ex)
		{
			//Ignore
		}
		
		String label = "";
		switch(resolution)
		{
		case HIGH:
			label = getString(R.string.video_res_high);
			break;
		case LOW:
			label = getString(R.string.video_res_low);
			break;
		case MAXIMUM:
			label = getString(R.string.video_res_maximum);
			break;
		case MEDIUM:
			label = getString(R.string.video_res_medium);
			break;
		default:
			break;
		}
		// The chosen label fills the placeholder in the bandwidth label string; with no match in
		// the switch it stays empty.
		return String.format(getString(R.string.video_bandwith_label),label);
	}
}
