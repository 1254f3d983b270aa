/*
 * Drives the first join screen, whose three views lead to joining by passcode, hosting the user's
 * own meeting, or scheduling one. Each choice goes to the activity callback as a fragment id,
 * except hosting, which passes details read from Preferences to getMeetingDetails. Views are
 * looked up in onCreateView and their listeners are attached in onActivityCreated, so the views
 * must exist before the listeners are set. onResume either forwards a fragment choice held in
 * mProceedOnResume or restores the title and shows a dialog queued through mShowDialogOnResume.
 * The static buildMeetingBody assembles invitation text from preferences, stored country data and
 * the first stored meeting.
 */
package com.bt.voiceapps.dolby.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.bt.voiceapps.dolby.DolbyApplication;
import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.activity.Preferences;
import com.bt.voiceapps.dolby.btconferencing.api.BTConferencingAuthHelper;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Country;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Meeting;
import com.bt.voiceapps.dolby.database.DataManager;
import com.bt.voiceapps.dolby.omniture.OmnitureBaseTags;
import com.bt.voiceapps.dolby.omniture.OmnitureTag;
import com.bt.voiceapps.dolby.omniture.OmnitureTracker;

import java.util.List;

/**
 * Main join meeting screen with three options :
 * 1.Join meeting by entering passcode
 * 2.Host my meeting
 * 3.Schedule a meeting
 */
public class JoinMeetingMainFragment extends MeetingFragment {
    /**
     * Set in onCreateView and null before it; hideKeypad needs mEnterPasscode to be set.
     */
    private View mEnterPasscode,mSchedule,mHostMeeting;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.join_meeting,container, false);
        TextView title = (TextView)rootView.findViewById(R.id.join_option_title);
        // The header string holds a format placeholder that receives the app title.
        title.setText(String.format(getString(R.string.join_meeting_header),getString(R.string.app_title)));
        mEnterPasscode = rootView.findViewById(R.id.enter_passcode);
        mHostMeeting = rootView.findViewById(R.id.host_meeting);
		mSchedule = rootView.findViewById(R.id.scheduleMtg);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		mEnterPasscode.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getActivityCallback().onNextFragmentSelected(FragmentId.FRAGMENT_JOIN_MEETING_VIA_PASSCODE, null);
			}
		});

		mHostMeeting.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// With expired authentication the user is sent to sign-in first. Otherwise the
				// saved chairperson PIN, email and name are passed on, and each is an empty string
				// if it was never saved.
				if( BTConferencingAuthHelper.hasAuthExpired(mActivity))
					getActivityCallback().onNextFragmentSelected(FragmentId.FRAGMENT_SIGNIN_MEETME, null);
				else
				{
					String chairPersonPin = Preferences.getStringPreference(mActivity, Preferences.PREF_CHAIRPERSON_PIN, "");
					OmnitureTracker.track(new OmnitureTag.TagBuilder(OmnitureBaseTags.Tags.OMJoinChairpersonStartClicked).
							withUserType("Chairperson").build(), mActivity);
					getMeetingDetails(mActivity, chairPersonPin, Preferences.getStringPreference(mActivity, Preferences.PREF_CHAIRPERSON_EMAIL, ""), 
							Preferences.getStringPreference(mActivity, Preferences.PREF_NAME, ""), 0, true);
				}
			}
		});

		mSchedule.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String chairPersonPin = Preferences.getStringPreference(
						mActivity, Preferences.PREF_CHAIRPERSON_PIN, "");
				// An empty or never-saved PIN (default "") opens the chairperson details screen
				// instead of the schedule options.
				if( chairPersonPin.length() < 1 )
				{
					getActivityCallback().onNextFragmentSelected(FragmentId.FRAGMENT_CHAIRPERSON_DETAILS, null);
				}
				else
					showScheduleOptions();
			}
		});
		
		boolean isInviteEnabled = getResources().getBoolean(R.bool.enable_invite);
		// The schedule option is visible only when the enable_invite resource is true and invites
		// are not suppressed. The suppress preference defaults to true, so with nothing stored the
		// option is hidden. For example, resource true and stored false gives true && !false,
		// which is VISIBLE.
		boolean hideInvite = Preferences.getBooleanPreference(mActivity, Preferences.PREF_SUPRESS_INVITE, true);
		isInviteEnabled = isInviteEnabled && !hideInvite;
		mSchedule.setVisibility(isInviteEnabled ? View.VISIBLE : View.GONE);
	}

	/**
	 * Appends, in order, a header with the user's name, a Dolby section and a dial-out section
	 * when each is enabled, one of two dial-in sections, the access numbers for the saved country,
	 * and a footer. The context's Application must be a DolbyApplication, because it is cast to
	 * reach the DataManager.
	 */
	public static String buildMeetingBody(Activity context)
	{
		Resources resources = context.getResources();

		String host = context.getString(R.string.apiHost);
		String country = Preferences.getStringPreference(context, Preferences.PREF_MOBILE_COUNTRY, "");
		String fullName = Preferences.getStringPreference(context, Preferences.PREF_NAME, "");
		String passcode = Preferences.getStringPreference(context, Preferences.PREF_PARTICIPANT_PIN, "");


		DataManager dm = ((DolbyApplication) context.getApplication()).getDataManager();
		Country countryRec = dm.getCountryByName(country);
		boolean useDolby = false;
		boolean useDialOut = false;
		// Only the first stored meeting decides the Dolby and dial-out flags; a null or empty list
		// leaves both false.
		List<Meeting> unscheduledMeetings = dm.getAllMeetings();
		if( unscheduledMeetings != null && unscheduledMeetings.size() > 0 )
		{
			Meeting mtg = unscheduledMeetings.get(0);
			useDolby = mtg.getDolbyEnabled() 
					&& !Preferences.getBooleanPreference(context, Preferences.PREF_SUPRESS_DOLBY, false);
			useDialOut = mtg.isDialoutEnabled();
		}

		
		// Both numbers come from the saved country record, one with true and one with false, and
		// both feed the standard access section.
		String accessNumber = DialInFragment.getDefaultNumber(true, countryRec, "");
		String contactNumber = DialInFragment.getDefaultNumber(false, countryRec, "");
		
		StringBuffer message = new StringBuffer();
		String template = resources.getString(R.string.invite_msg_template_Header);
		message.append(String.format(template, fullName));

		if (useDolby)
		{
			template = resources.getString(R.string.invite_msg_template_Dolby);
			message.append(String.format(template, host, passcode));

		}
		
		if (useDialOut)
		{
			template = resources.getString(R.string.invite_msg_template_DialOut);
			message.append(String.format(template, host, passcode));

		}
		
		if( !useDolby && !useDialOut) // None are implying dial-in only so make dialin the default.
			template = resources.getString(R.string.invite_msg_template_DialIn_Only);
		else
			template = resources.getString(R.string.invite_msg_template_DialIn);
		
		// Both dial-in templates take only the participant passcode. For example, with Dolby and
		// dial-out both off, the message is header, DialIn_Only, access section, footer.
		message.append(String.format(template, passcode));

		template = resources.getString(R.string.invite_msg_template_StandardAccess);
		// Arguments fill the template in the order country name, access number, contact number.
		message.append(String.format(template, country, accessNumber, contactNumber));

		message.append(resources.getString(R.string.invite_msg_template_Footer));
		return message.toString();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Only the path in onResume that stays on this screen sets the flag back to true.
		mIsActivityActive = false;
	}
	
    @Override
    public void onResume() 
	{
        super.onResume();
        hideKeypad();
        
        // A fragment choice stored while paused is acted on now and cleared so it fires only once.
        // On this path the title, active flag and queued dialog are left untouched.
        if( mProceedOnResume != null)
        {
        	getActivityCallback().onNextFragmentSelected(mProceedOnResume, mBundle);
        	mProceedOnResume = null;
        }
        else
        {
	        mActivity.getSupportActionBar().setTitle(getString(R.string.app_title));
	        mIsActivityActive = true;
	        
	        if( mShowDialogOnResume )
	        {
	        	// The flag is cleared before showing, so the queued dialog appears on this resume
	        	// only.
	        	mShowDialogOnResume = false;
	        	mDialogFragment.show(mActivity.getFragmentManager().beginTransaction(), "dialog");
	        }
        }

    }

	/**
	 * Hides the soft keyboard
	 */
	private void hideKeypad()
	{
		// The window token comes from mEnterPasscode, so this must run after onCreateView. The
		// second call, with HIDE_NOT_ALWAYS, also hides a keyboard the user opened explicitly,
		// which HIDE_IMPLICIT_ONLY leaves showing.
		InputMethodManager imm = (InputMethodManager) 
				mActivity.getSystemService(Context.INPUT_METHOD_SERVICE); 
		imm.hideSoftInputFromWindow(mEnterPasscode.getApplicationWindowToken(),
		InputMethodManager.HIDE_IMPLICIT_ONLY); 

		imm.hideSoftInputFromWindow(mEnterPasscode.getApplicationWindowToken(),
		InputMethodManager.HIDE_NOT_ALWAYS); 
	}
}
