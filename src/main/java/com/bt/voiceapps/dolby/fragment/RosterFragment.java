/*
 * Shows a conference's live participant list with in-call controls: mute-all, leave, lock, record,
 * billing code, roll call, keypad tones, favorites, an external video app and SIP dial-out.
 * Configuration arrives in the argument bundle built by newInstance and is read back in
 * onCreateView and onActivityCreated, which also bind the list adapter to the data manager's
 * cursor. While the fragment is resumed, a local broadcast receiver reacts to property changes and
 * user-list changes by refreshing the status bar, options menu, mute-all button or roster. Control
 * actions go through the conferencing API with Retrofit callbacks, and the status bar and menu are
 * redrawn from data manager properties, not from the responses. The eject, rename, billing and SIP
 * dialogs report back to this fragment through the interfaces it implements.
 */
package com.bt.voiceapps.dolby.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bt.voiceapps.dolby.DolbyApplication;
import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.activity.Preferences;
import com.bt.voiceapps.dolby.analytics.AnalyticEvent;
import com.bt.voiceapps.dolby.analytics.Analytics;
import com.bt.voiceapps.dolby.btconferencing.api.BTConferencingAPI;
import com.bt.voiceapps.dolby.btconferencing.api.ConferenceControlResponse;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Conference;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Favorite;
import com.bt.voiceapps.dolby.btconferencing.api.domain.User;
import com.bt.voiceapps.dolby.database.DataManager;
import com.bt.voiceapps.dolby.database.ParticipantCursorAdapter;
import com.bt.voiceapps.dolby.dialog.BillingCodeDialog;
import com.bt.voiceapps.dolby.dialog.NameChangeDialog;
import com.bt.voiceapps.dolby.dialog.SipJoinDialog;
import com.bt.voiceapps.dolby.dialog.SipJoinErrorDialog;
import com.bt.voiceapps.dolby.omniture.OmnitureBaseTags;
import com.bt.voiceapps.dolby.omniture.OmnitureTag;
import com.bt.voiceapps.dolby.omniture.OmnitureTracker;
import com.bt.voiceapps.dolby.service.AudioDevice;
import com.bt.voiceapps.dolby.util.LogUtil;
import com.bt.voiceapps.dolby.util.NetworkUtil;
import com.bt.voiceapps.dolby.view.ConferenceControlClickListener;
import com.bt.voiceapps.dolby.view.ConferenceToggleCustomButton;
import com.bt.voiceapps.dolby.view.DTMFKeypadDialog;

import org.slf4j.Logger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements the adapter's roster callbacks (eject and rename) and the name-change and SIP dialog
 * notifications, so those components report user actions back to this fragment.
 */
public class RosterFragment extends GroupFragment implements ParticipantCursorAdapter.RosterListener,
		NameChangeDialog.NameChange, SipJoinDialog.SipJoinNotification, SipJoinErrorDialog.SipJoinErrorNotification {
	
	public static final String EXTRA_VIDEO_URI = "com.bt.voiceapps.dolby.fragment.EXTRA_VIDEO_URI";
	
	/**
	 * Argument bundle keys written by newInstance and read in onCreateView, onActivityCreated and
	 * the dialog handlers. The values live in the arguments, so they survive re-creation of the
	 * fragment.
	 */
	private static final String KEY_BILLBACK = "KEY_BILLBACK";
	private static final String KEY_CHAIRPERSON = "KEY_CHAIRPERSON";
	private static final String KEY_CONFID = "KEY_CONFID";
	private static final String KEY_CONF_PIN = "KEY_CONF_PIN";
	private static final String KEY_PARTICPANT_CODE = "KEY_PARTICPANT_CODE";
	private static final String KEY_GUEST_MUTE_OVERRIDE = "KEY_GUEST_MUTE_OVERRIDE";
	private static final String KEY_RECORDING = "KEY_RECORDING";
	private static final String KEY_USERID = "KEY_USERID";
	private static final String KEY_VIDEO = "KEY_VIDEO";
	private static final String KEY_SHOW_JUST_ROSTER = "KEY_SHOW_JUST_ROSTER";
	private static final String KEY_ROSTER_TYPE = "KEY_ROSTER_TYPE";

	private static final int ROSTER_POLLING_INTERVAL = 1000;

	/**
	 * Layout variant stored in the arguments as a Serializable. The shorter newInstance overload
	 * always passes SINGLE.
	 */
	public enum ROSTER_TYPE {
		SINGLE,
		SPLIT
	}

	private Activity mActivity;
	private boolean mShowJustRoster = false;
	private ROSTER_TYPE mRosterType = ROSTER_TYPE.SINGLE;
	private BTConferencingAPI mBTConfAPI;
	private ConferenceToggleCustomButton muteAll;
	private TextView leaveMtg;
	private View mStatusBar;
	private View mLockMtgStatusBar;
	private View mChairRecordMtgStatusBar;
	private View mPartRecordMtgStatusBar;
	/**
	 * Host activity callback. It is set in onAttach only when the activity implements
	 * ConferenceServiceCallBack and is cleared in onDetach. It is used for the leave dialog and
	 * the auto-breakdown warnings.
	 */
	private ConferenceServiceCallBack mConfControl;
	private View mVideoConference;
	private View mAddFavouriteLayout;
	private TextView participantListHeader;
	private String participantListHeaderTextSingle;
	private String participantListHeaderTextPlural;

	private Logger mLog;
	private Menu mOptionsMenu;
	private String mConfId;
	private String mConfPin;
	private String mParticipantCode;
	private boolean mBillBackEnabled;
	private boolean mRecordingEnabled;
	private boolean mIsChairperson;
	/**
	 * In-flight guards for the record and lock toggles. Each is set before its API call and
	 * cleared in both the success and failure callbacks, so taps made while a request is pending
	 * are dropped.
	 */
	private boolean mRecordingRequestInProgress;
	private boolean mLockRequestInProgress;
    /**
     * When a flag is set, onPrepareOptionsMenu disables the record or lock item until that item's
     * title changes.
     */
    private boolean mDisableRecordingIcon;
    private boolean mDisableLockMeetingIcon;
	/**
	 * Last SIP name and address, kept so that sipRetry can reopen the join dialog with the same
	 * values.
	 */
	private String sipName;
	private String sipUri;

	private ParticipantCursorAdapter mAdapter;
	private DataManager mDataManager;
	private Animation slideUp;
	private Animation slideDown;
	/**
	 * Keypad dialog created by showDtmfKeypad. mDevice is the audio device handed to it, supplied
	 * from outside through setAudioDevice.
	 */
	Dialog mDTMFKeypad;
	AudioDevice mDevice;

	/**
	 * Instantiate a new <code>RosterFragment</code>.
	 * 
	 * @param confId Conference id.
	 * @param confPin Conference pin.
	 * @param userId User id.
	 * @param participantCode Participant code/pin.
	 * @param chairperson Chairperson.
	 * @return <code>RosterFragment</code> instance.
	 */
	public static RosterFragment newInstance(String confId, String confPin, String userId, String participantCode,
			boolean chairperson, boolean billBack, boolean recording, String videoUri, boolean guestMuteOverride) {
		// Delegates with showJustRoster set to false and the SINGLE layout, so callers of this
		// overload get the full set of controls.
		return newInstance(confId, confPin, userId, participantCode, chairperson, billBack, recording, videoUri, guestMuteOverride, 	false, ROSTER_TYPE.SINGLE);
	}

	/**
	 * Instantiate a new <code>RosterFragment</code>.
	 * 
	 * @param confId Conference id.
	 * @param confPin Conference pin.
	 * @param userId User id.
	 * @param participantCode Participant code/pin.
	 * @param chairperson Chairperson.
	 * @return <code>RosterFragment</code> instance.
	 */
	public static RosterFragment newInstance(String confId, String confPin, String userId, String participantCode,
			boolean chairperson, boolean billBack, boolean recording, String videoUri, boolean guestMuteOverride,
			boolean showjustRoster, ROSTER_TYPE rosterType) {
		// A newly constructed fragment normally has no arguments yet, so a new Bundle is created
		// in that case.
		RosterFragment fragment = new RosterFragment();
		Bundle args = fragment.getArguments();
		args = (args == null) ? new Bundle() : args;
		args.putString(KEY_CONFID, confId);
		args.putBoolean(KEY_CHAIRPERSON, chairperson);
		args.putString(KEY_USERID, userId);
		args.putBoolean(KEY_BILLBACK, billBack);
		args.putBoolean(KEY_RECORDING, recording);
		args.putString(KEY_CONF_PIN, confPin);
		args.putString(KEY_PARTICPANT_CODE, participantCode);
		args.putBoolean(KEY_GUEST_MUTE_OVERRIDE, guestMuteOverride);
		args.putBoolean(KEY_SHOW_JUST_ROSTER, showjustRoster);
		args.putSerializable(KEY_ROSTER_TYPE, rosterType);
		// The video URI is stored only when it is non-empty. onActivityCreated shows the video
		// button only when this key is present, so both null and "" hide the button.
		if (videoUri != null && videoUri.length() > 0) {
			args.putString(KEY_VIDEO, videoUri);
		}
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Keeps this instance across configuration changes. The view is still rebuilt each time,
		// so every field below is read from the arguments again.
		this.setRetainInstance(true);
		mLog = LogUtil.getLogger();

		View roster = inflater.inflate(R.layout.roster_list, container, false);

		participantListHeader = (TextView)roster.findViewById(R.id.participantListHeader);
		
		mConfId = getArguments().getString(KEY_CONFID);
		mConfPin = getArguments().getString(KEY_CONF_PIN);

		mIsChairperson = getArguments().getBoolean(KEY_CHAIRPERSON, false);
		// Bill-back is always on here, so for a chairperson onPrepareOptionsMenu always refreshes
		// the billing item title.
		mBillBackEnabled = true;
		mRecordingEnabled = getArguments().getBoolean(KEY_RECORDING, false);
		mShowJustRoster = getArguments().getBoolean(KEY_SHOW_JUST_ROSTER, false);
		// Cast back from the Serializable stored by newInstance. The result is null if the
		// arguments lack this key.
		mRosterType = (ROSTER_TYPE)getArguments().getSerializable(KEY_ROSTER_TYPE);
		mParticipantCode = getArguments().getString(KEY_PARTICPANT_CODE);
		leaveMtg = (TextView)roster.findViewById(R.id.leaveConf);
		// Leaving is handed to the host activity's dialog, so the host must implement
		// ConferenceServiceCallBack.
		leaveMtg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mConfControl.showLeaveConferenceDialog();
			}
		});

		muteAll = (ConferenceToggleCustomButton)roster.findViewById(R.id.confMuteAll);

		muteAll.setOnClickListener(new ConferenceControlClickListener(mConfId, muteAll, true) {

			@Override
			public void executeAPICall(String pin, Callback<ConferenceControlResponse> responseCallback) {
				// Requests the opposite of the button's checked state. Checked means everyone is
				// muted now, so it logs the unmute event and sends false; unchecked logs the mute
				// event and sends true.
				boolean isMuteAll = RosterFragment.this.muteAll.isChecked();
				if (isMuteAll) {
					Analytics.from(mActivity).sendEvent(AnalyticEvent.InCallUnMuteAll);	
				} else {
					Analytics.from(mActivity).sendEvent(AnalyticEvent.InCallMuteAll);
				}
				mBTConfAPI.setMuteAll(pin, !isMuteAll, responseCallback);
			}
		});
		
		// Only a chairperson sees mute-all. Roster-only mode can hide it again in
		// onActivityCreated.
		muteAll.setVisibility((!mIsChairperson) ? View.GONE : View.VISIBLE);
		mStatusBar = roster.findViewById(R.id.statusBar);
		mLockMtgStatusBar = roster.findViewById(R.id.lockedStatusBar);
		// Tapping the lock or chair-record status strip toggles the same state as the matching
		// menu item. The participant recording strip has no click handler.
		mLockMtgStatusBar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleLockMeeting();
			}
		});

		mPartRecordMtgStatusBar = roster.findViewById(R.id.partRecordStatusBar);
		mChairRecordMtgStatusBar = roster.findViewById(R.id.chairRecordStatusBar);
		mChairRecordMtgStatusBar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleRecordMeeting();
			}
		});

		mVideoConference = roster.findViewById(R.id.switchVideo);
		mVideoConference.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switchToVideo();
			}
		});

		// Banner that offers to save this conference as a favorite; it is wired up in
		// initialiseFavoriteViews.
		mAddFavouriteLayout = roster.findViewById(R.id.addFavoriteLayout);
		return roster;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = getActivity();

		// The list view is looked up in the activity's view hierarchy, so it must already be part
		// of the activity's content when this runs.
		ListView lv = (ListView) mActivity.findViewById(R.id.participantList);
		DolbyApplication app = (DolbyApplication)mActivity.getApplication();
		mDataManager = app.getDataManager();
		mBTConfAPI = app.getBTConferencingAPI();
		// The adapter starts on the data manager's cursor of connected and disconnected users. The
		// mute-all flag comes from a stored string, and Boolean.valueOf gives false for null or
		// for anything other than "true" (any case).
		mAdapter = new ParticipantCursorAdapter(mActivity.getBaseContext(),
												getArguments().getString(KEY_CONFID),
												mDataManager.getConnectedAndDisconnectedCursor(),
												getArguments().getBoolean(KEY_CHAIRPERSON, false),
												Boolean.valueOf(mDataManager.getProperty("PROPERTY_MUTE_ALL_STATE")),
												getArguments().getBoolean(KEY_GUEST_MUTE_OVERRIDE, false),
												getArguments().getString(KEY_USERID),
												this);

		lv.setAdapter(mAdapter);
		participantListHeaderTextSingle = mActivity.getString(R.string.meeting_participants_single);
		participantListHeaderTextPlural = mActivity.getString(R.string.meeting_participants_plural);
		mVideoConference.setVisibility((getArguments().containsKey(KEY_VIDEO)) ? View.VISIBLE : View.GONE);
		setHasOptionsMenu(true);
		// The status bar and roster are drawn once here from stored state. Later changes arrive
		// through mConferenceReceiver while the fragment is resumed.
		updateStatusBar();
		refreshRoster();

		// Roster-only mode hides every control, overriding the chairperson and video visibility
		// set above.
		if (mShowJustRoster) {
			muteAll.setVisibility(View.GONE);
			leaveMtg.setVisibility(View.GONE);
			mStatusBar.setVisibility(View.GONE);
			mVideoConference.setVisibility(View.GONE);
		}
		initialiseFavoriteViews();
		// A non-chairperson whose conference pin is not already a favorite sees the save-favorite
		// banner slide in one second later. A null pin counts as not a favorite.
		boolean isFavorite = mConfPin != null && mDataManager.hasFavoriteForPasscode(mConfPin);
		if (!mIsChairperson && !isFavorite) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					animateFavorites(true);
				}
			}, 1000);
		} 

	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof ConferenceServiceCallBack) {
			mConfControl = (ConferenceServiceCallBack)activity;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mConfControl = null;
	}

	@Override
	public void onPause() {
		// Pairs with the registration in onResume, so property and user-list broadcasts are
		// handled only while the fragment is resumed.
		LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mConferenceReceiver);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The button is resynchronised from the stored property because broadcasts sent while the
		// fragment was paused were not received.
		muteAll.setChecked(Boolean.parseBoolean(mDataManager.getProperty("PROPERTY_MUTE_ALL_STATE")));
		IntentFilter inFilter = new IntentFilter("com.bt.voiceapps.dolby.database.data.LOCAL_BROADCAST_FILTER");
		inFilter.addAction("com.bt.voiceapps.dolby.service.USERLIST_CHANGED_FILTER");
		LocalBroadcastManager.getInstance(mActivity).registerReceiver(mConferenceReceiver, inFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mLog.info("RosterFragment::onDestroy");
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The menu is kept so that updateStatusBar and property changes can run this method again
		// later. Before onActivityCreated sets the data manager, nothing else is done.
		mOptionsMenu = menu;
		if (mDataManager == null) {
			return;
		}
		boolean favorite = (mConfId == null) ? false : mDataManager.hasFavoriteForPasscode(mConfPin);
		MenuItem favoriteItem = menu.findItem(R.id.confAddFavorite);
		// Only a non-chairperson gets the remove-favorite title and icon; otherwise the item keeps
		// its default.
		if (favoriteItem != null && (!mIsChairperson && favorite)) {
			favoriteItem.setTitle(R.string.favorite_remove_in_conference)
					.setIcon(getResources().getDrawable(R.drawable.ic_favorite_remove_default));
		}
		// In roster-only mode the lock, record and billing items are left as they were inflated.
		if (mShowJustRoster) return;
		boolean lockProp = mDataManager.getBooleanProperty("PROPERTY_LOCK_STATE");
		if (mIsChairperson) {
			MenuItem recordItem = menu.findItem(R.id.confRecord);
			MenuItem lockItem = menu.findItem(R.id.confLockMtg);
			String recordProp = mDataManager.getProperty("PROPERTY_RECORDING_STATE");
			// Recording counts as active only for the exact string "ACTIVE". Null or any other
			// value means inactive.
			boolean isRecordingActive = (recordProp != null && "ACTIVE".equals(recordProp));

			// The old title is kept so the item can be enabled again once the stored state flips.
			// If the disable flag is set, the item stays disabled while the title is unchanged.
			// When the property moves from unset to "ACTIVE", the new title differs and the item
			// is enabled again.
			String prevRecordTitle = recordItem.getTitle().toString();
			recordItem.setIcon((isRecordingActive) ? R.drawable.ic_record_selected : R.drawable.ic_record_default);
			recordItem.setTitle((isRecordingActive) ? R.string.menu_record_active : R.string.menu_record);

			// Get the current title and check before and after
			if (mDisableRecordingIcon)
				recordItem.setEnabled(false);
			if (!prevRecordTitle.equals(recordItem.getTitle().toString()))
				recordItem.setEnabled(true);

			// Same before-and-after title check as for recording, driven by the boolean lock
			// property.
			String prevLockTitle = lockItem.getTitle().toString();
			lockItem.setIcon((lockProp) ? R.drawable.ic_lock_selected : R.drawable.ic_lock_default);
			lockItem.setTitle((lockProp) ? R.string.menu_lock_active : R.string.menu_lock);

			if (mDisableLockMeetingIcon)
				lockItem.setEnabled(false);
			if (!prevLockTitle.equals(lockItem.getTitle().toString()))
				lockItem.setEnabled(true);

			if (mBillBackEnabled) {
				String billingCode = mDataManager.getProperty("PROPERTY_BILLING_REF");
				MenuItem billingItem = menu.findItem(R.id.confBillingCode);
				// A missing or empty billing reference gives the plain title. Otherwise the
				// reference is formatted into the menu_billing_with_code pattern.
				if (billingCode != null && billingCode.length() > 0) {
					billingItem.setTitle(String.format(getString(R.string.menu_billing_with_code), billingCode));
				} else {
					billingItem.setTitle(R.string.menu_billing);
				}
			}
			// The record item is shown only when recording was enabled through the arguments.
			menu.findItem(R.id.confRecord).setVisible(mRecordingEnabled);
		} else {
			// A non-chairperson sees only a "meeting is locked" indicator item, visible while the
			// lock property is true.
			menu.findItem(R.id.confMtgIsLocked).setVisible(lockProp);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items return true directly. The screen-share and favorite cases break out of the
		// switch and return the superclass result instead.
		switch (item.getItemId()) {
			case R.id.dtmfKeypad:
				showDtmfKeypad();
				return true;

			case R.id.confLockMtg:
				toggleLockMeeting();
				return true;
	
			case R.id.confBillingCode:
				showBillingCode();
				return true;

			case R.id.confRecord:
				toggleRecordMeeting();
				return true;
	
			case R.id.confRollCall:
				// The roll-call result is not acted on; both callbacks are empty.
				Callback<ConferenceControlResponse> callback = new Callback<ConferenceControlResponse>() {
	
					@Override
					public void success(ConferenceControlResponse response, Response rawResponse) {
					}
	
					@Override
					public void failure(RetrofitError error) {
					}
				};
				mBTConfAPI.rollcall(mConfId, callback);
				return true;
			case R.id.confStartWebexSS: {
				startWebexScreenShare(mConfPin);
				break;
			}
			case R.id.confAddFavorite: {
				// The item's current title decides the action. The add title slides in the save
				// banner. Any other title removes the favorite stored under the participant code
				// and resets the item to the add title and icon; with a null code nothing changes.
				if (item.getTitle().equals(getString(R.string.favorite_add_in_conference))) {
					animateFavorites(true);
				} else {
					if (mParticipantCode != null) {
						mDataManager.removeFavoriteByPasscode(mParticipantCode);
						item.setTitle(R.string.favorite_add_in_conference)
								.setIcon(getResources().getDrawable(R.drawable.ic_favorite_add_default));
					}
				}
				break;
			}
	
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}


	/**
	 * Handles the two actions registered in onResume. Property changes carry name and value extras
	 * and go to updateConferenceProperty; user-list changes reload the roster and its count.
	 */
	private BroadcastReceiver mConferenceReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.bt.voiceapps.dolby.database.data.LOCAL_BROADCAST_FILTER".equals(intent.getAction())) {
				updateConferenceProperty(intent.getStringExtra("com.bt.voiceapps.dolby.database.data.EXTRA_PROPERTY_NAME"),
										 intent.getStringExtra("com.bt.voiceapps.dolby.database.data.EXTRA_PROPERTY_VALUE"));
			} else if ("com.bt.voiceapps.dolby.service.USERLIST_CHANGED_FILTER".equals(intent.getAction())) {
				mLog.info("RosterFragment::USERLIST_CHANGED_FILTER");
				refreshRoster();
			}
		}
	};

	private void initialiseFavoriteViews(){
		View cancel = mAddFavouriteLayout.findViewById(R.id.btnDontAskAgainFavorite);
		final View add = mAddFavouriteLayout.findViewById(R.id.btnSaveFavorite);
		final EditText favoriteName = (EditText)mAddFavouriteLayout.findViewById(R.id.addFavoriteEditText);
		// The favorite name is pre-filled with the chairperson's name when one is known. The text
		// watcher is attached afterwards, so it does not run for this initial text.
		User chairUser = mDataManager.getChairUser();
		if (chairUser != null){
			String chairName = chairUser.getName();
			if (chairName != null && chairName.length()>0){
				favoriteName.setText(chairName);
			}
			
		}
		// Both animations are loaded once here and reused by animateFavorites on every show and
		// hide.
		slideUp = AnimationUtils.loadAnimation(mActivity, R.anim.slide_up_to_top);
		slideDown = AnimationUtils.loadAnimation(mActivity, R.anim.slide_down_from_top);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				animateFavorites(false);
				hideKeypad();
			}
		});
		add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Saves the favorite under the participant code with the typed name, then hides
				// the banner and dismisses the soft keyboard.
				mDataManager.saveFavorite(new Favorite(favoriteName.getText().toString(), mParticipantCode));
				animateFavorites(false);
				hideKeypad();
			}
		});
		
		// Saving is only possible with a non-empty name
		favoriteName.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {	
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Any non-empty text enables the save button, including text made only of spaces.
				if (!s.toString().equals("")) {
				    add.setEnabled(true);
				} else {
				    add.setEnabled(false);

				}
			}
		});
	}
	
	private void hideKeypad() {
        // Makes two calls against the banner's window token. HIDE_IMPLICIT_ONLY hides only a
        // keyboard that was shown implicitly; HIDE_NOT_ALWAYS also hides one shown explicitly,
        // unless it was forced.
        InputMethodManager inputMethodManager = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(mAddFavouriteLayout.getApplicationWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        inputMethodManager.hideSoftInputFromWindow(mAddFavouriteLayout.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
	
	private void animateFavorites(boolean show) {
		if (show) {
			// When showing, the banner is made visible before the slide-down starts so the
			// animation is drawn. When hiding, the banner is set to gone right after the slide-up
			// starts.
			mAddFavouriteLayout.setVisibility(View.VISIBLE);
			mAddFavouriteLayout.startAnimation(slideDown);
		} else {
			mAddFavouriteLayout.startAnimation(slideUp);
			mAddFavouriteLayout.setVisibility(View.GONE);
		}
		
	}

	private void startWebexScreenShare(String confId) {

		String userFirstName = "";
		String userLastName = "";
		// The saved full name is split at the first space: "Ann Lee Smith" gives first name "Ann"
		// and last name "Lee Smith". A name with no space, including an empty one, becomes the
		// whole first name, with "." as the last name.
		String fullUserName = Preferences.getStringPreference(mActivity,
				Preferences.PREF_NAME, "");
		int firstSpacePosition = fullUserName.indexOf(' ');
		if (firstSpacePosition > -1
				&& firstSpacePosition < fullUserName.length()) {
			userFirstName = fullUserName.substring(0, firstSpacePosition);
			userLastName = fullUserName.substring(firstSpacePosition + 1);
		} else {
			userFirstName = fullUserName;
			userLastName = ".";
		}
		String userEmail = Preferences.getStringPreference(mActivity,
				Preferences.PREF_EMAIL, "unknown@test.com");
		// The join URL pattern is filled with first name, last name, email and the id argument,
		// which callers pass as the conference pin. The URL is then opened with an ACTION_VIEW
		// intent.
		String webexWebjoin = String.format(
				getString(R.string.webex_webjoin_url), userFirstName,
				userLastName, userEmail, confId);
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(webexWebjoin));
		this.startActivity(i);

	}

	/**
	 * Applies a broadcast mute-all change to the button and to the adapter's presentation mode,
	 * then reloads the list so the rows redraw. Each part is skipped if its view or adapter has
	 * not been built yet.
	 */
	private void updateMuteAllState(boolean muteAllState) {
		if (muteAll != null) {
			muteAll.setChecked(muteAllState);
		}
		if (mAdapter != null) {
			mAdapter.updatePresentationMode(muteAllState);
			refreshList();
		}
	}

	private void updateStatusBar() {
		// Refreshes the menu first, so the menu items and the status bar reflect the same stored
		// properties.
		if (mOptionsMenu != null) {
			onPrepareOptionsMenu(mOptionsMenu);
		}
		boolean lockProperty = mDataManager.getBooleanProperty("PROPERTY_LOCK_STATE");
		String recordProperty = mDataManager.getProperty("PROPERTY_RECORDING_STATE");
		boolean isRecordingActive = (recordProperty != null && "ACTIVE".equals(recordProperty));
		// A chairperson sees a strip for whichever of lock and recording is on; for example,
		// locked but not recording shows only the lock strip. Anyone else sees only the
		// participant recording strip, and only while recording is active. With neither case met
		// the whole bar is hidden, so a locked meeting shows no strip to a non-chairperson.
		if (mIsChairperson && (lockProperty || isRecordingActive)) {
			mStatusBar.setVisibility(View.VISIBLE);
			mLockMtgStatusBar.setVisibility((lockProperty) ? View.VISIBLE : View.GONE);
			mChairRecordMtgStatusBar.setVisibility((isRecordingActive) ? View.VISIBLE : View.GONE);
			mPartRecordMtgStatusBar.setVisibility(View.GONE);
		} else if (isRecordingActive) {
			mStatusBar.setVisibility(View.VISIBLE);
			mLockMtgStatusBar.setVisibility(View.GONE);
			mChairRecordMtgStatusBar.setVisibility(View.GONE);
			mPartRecordMtgStatusBar.setVisibility(View.VISIBLE);
		} else {
			mStatusBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Asks the server to flip recording based on the stored property. When the response arrives,
	 * the status bar is redrawn from stored properties rather than from the response.
	 */
	private void toggleRecordMeeting() {
		/*
		 * Ignore the event if there is a request in progress.
		 */
		if (mRecordingRequestInProgress) {
			return;
		} else {
			mRecordingRequestInProgress = true;
		}
		// Requests the opposite of the stored state. Null or any value other than "ACTIVE" leads
		// to a start request, which is also the only case logged to analytics.
		String recordProperty = mDataManager.getProperty("PROPERTY_RECORDING_STATE");
		boolean isRecordingActive = (recordProperty != null && "ACTIVE".equals(recordProperty));
		if (!isRecordingActive) {
			Analytics.from(this).sendEvent(AnalyticEvent.InCallRecording);
		}
		mBTConfAPI.setConferenceRecorded(mConfId, !isRecordingActive, new Callback<ConferenceControlResponse>() {

			@Override
			public void success(ConferenceControlResponse responseObj, Response response) {
				updateStatusBar();
				mRecordingRequestInProgress = false;
			}

			@Override
			public void failure(RetrofitError error) {
				mRecordingRequestInProgress = false;
				updateStatusBar();
			}
		});
	}

	/**
	 * Only a chairperson can toggle the lock, and only one lock request may be pending at a time.
	 */
	private void toggleLockMeeting() {
		if (!mIsChairperson || mLockRequestInProgress) {
			return;
		} else {
			mLockRequestInProgress = true;
		}
		
		// The tracking tag records the click as a VoIP call, with connection type "Wifi" when a
		// Wi-Fi network is available and "Data" otherwise.
		String connectionType = (NetworkUtil.isWifiNetworkAvailable(mActivity)) ? "Wifi" : "Data";
		OmnitureTag inCallControlLocked = new OmnitureTag.TagBuilder(OmnitureBaseTags.Tags.OMInCallControlLockMeetingClicked)
																	.withCallType("Voip")
																	.withConnectionType(connectionType)
																	.build();
		
		OmnitureTracker.track(inCallControlLocked, mActivity);

		boolean lockProperty = mDataManager.getBooleanProperty("PROPERTY_LOCK_STATE");
		// Sends the inverse of the stored boolean lock property. Both callbacks clear the guard
		// before redrawing.
		mBTConfAPI.setConferenceLocked(mConfId, !lockProperty, new Callback<ConferenceControlResponse>() {

			@Override
			public void success(ConferenceControlResponse responseObj, Response response) {
				mLockRequestInProgress = false;
				updateStatusBar();
			}

			@Override
			public void failure(RetrofitError error) {
				mLockRequestInProgress = false;
				updateStatusBar();
			}
		});
	}

	/**
	 * Reloads the cursor first so the connected count taken from the adapter reflects the new
	 * data. Without an adapter the count is 0.
	 */
	private void refreshRoster() {
		refreshList();
		int connectedConferenceUserCount = (mAdapter != null) ? mAdapter.getConnectedCount() : 0;
		updateRosterCount(connectedConferenceUserCount);
	}

	private void refreshList() {
		if (mAdapter != null) {
			mAdapter.changeCursor(mDataManager.getConnectedAndDisconnectedCursor());
			mAdapter.notifyDataSetChanged();
		}
	}

	private void updateRosterCount(int size) {
		if (participantListHeader == null) {
			return;
		}
		
		// A count of exactly one uses the singular text as is. Any other count, including 0, is
		// formatted into the plural pattern; for example, 3 fills the pattern with 3.
		if (size == 1) {
			if (participantListHeaderTextSingle != null) {
				participantListHeader.setText(participantListHeaderTextSingle);
			}
		} else {
			if (participantListHeaderTextPlural != null) {
				participantListHeader.setText(String.format(participantListHeaderTextPlural, Integer.valueOf(size)));
			}
		}
	}

	/**
	 * Opens a separately installed video app through its package launch intent. If that app is not
	 * installed, the intent is null and nothing happens.
	 */
	protected void switchToVideo() {
		PackageManager manager = getActivity().getPackageManager();
		Intent launch = manager.getLaunchIntentForPackage("com.pexip.android");

		if (launch != null) {
			startActivity(launch);
		}
	}

	/**
	 * This method is called when there is property update/change from conference.
	 * <p>
	 * Please note that <b>EXTRA_PROPERTY_VALUE</b> could be null.
	 * 
	 * @param propertyName Property name.
	 * @param propertyValue Property value.
	 */
	private void updateConferenceProperty(String propertyName, String propertyValue) {
		// Warning properties matter only on the change into WARNING. The dialog is shown when the
		// new value is WARNING and the value held by the data manager is something else. A null
		// value is ignored.
		if ("PROPERTY_LONG_DURATION_WARNING".equals(propertyName) || "PROPERTY_MIN_PART_WARNING".equals(propertyName)) {
			if (propertyValue == null) {
				return;
			}
			String currentState = mDataManager.getProperty(propertyName);
			if (Conference.AutoBreakdownState.WARNING.name().equals(propertyValue) && !Conference.AutoBreakdownState.WARNING.name().equals(currentState)) {
				if ("PROPERTY_LONG_DURATION_WARNING".equals(propertyName)) {
					mConfControl.showLongDurationWarning();
				} else {
					mConfControl.showMinParticipantWarning();
				}
			}
		} else if ("PROPERTY_LOCK_STATE".equals(propertyName)) {
			// Lock and recording changes redraw the status bar, which also refreshes the menu.
			updateStatusBar();
		} else if ("PROPERTY_MUTE_ALL_STATE".equals(propertyName)) {
			// Boolean.valueOf turns a null value into false, so a missing value reads as mute-all
			// off.
			updateMuteAllState(Boolean.valueOf(propertyValue));
		} else if ("PROPERTY_RECORDING_STATE".equals(propertyName)) {
			updateStatusBar();
		} else if ("PROPERTY_BILLING_REF".equals(propertyName)) {
			// A billing reference change only affects the menu title, so only the menu is
			// refreshed, and only once it exists.
			if (mOptionsMenu != null) {
				onPrepareOptionsMenu(mOptionsMenu);
			}
		}
	}

	/**
	 * Asks the API to invalidate the session and only logs the outcome.
	 */
	private void invaldateSession() {
		mBTConfAPI.invalidateSession(new Callback<ConferenceControlResponse>() {

			@Override
			public void success(ConferenceControlResponse response, Response rawResponse) {
				mLog.info(String.format("%s::invalidateSession success", RosterFragment.class.getSimpleName()));
			}

			@Override
			public void failure(RetrofitError error) {
				mLog.error(String.format("%s::invalidateSession failure", RosterFragment.class.getSimpleName()));
			}
		});
	}

	/**
	 * Called by the adapter for a row's eject action. The dialog takes the conference id from the
	 * arguments and asks for confirmation before sending the request.
	 */
	@Override
	public void ejectUser(String username, String userId) {
		(new EjectDialog(mBTConfAPI, this.getArguments().getString(KEY_CONFID), username, userId))
			.show(getFragmentManager(), "ejectUser");
	}

	@Override
	public void changeName(long participantId) {
		// The dialog gets this fragment as its callback and reports the new name through
		// changeName(long, String).
		NameChangeDialog dialog = new NameChangeDialog(this, participantId);
		// The dialog finds this fragment again when the framework re-creates it.
		dialog.setTargetFragment(this, 0);
		dialog.show(getFragmentManager(), "nameChange");
	}
	
	@Override
	public void changeName(long id, String name) {
		// Stores the name locally through the data manager, then reloads the list so the row shows
		// it.
		mDataManager.updateLocalName(id, name);
		refreshList();
	}

	/**
	 * Confirmation dialog for removing a participant. All its details travel in the arguments, so
	 * a re-created instance can rebuild the prompt.
	 */
	public static class EjectDialog extends DialogFragment {

		private static final String KEY_EJECT = "EjectDialog_confId_username_userId";

		private String mUsername;
		private String mUserId;
		private String mConfId;
		private BTConferencingAPI mBTConfAPI;

		/**
		 * Used by the framework to recreate a showing dialog, e.g. after a rotation; the details
		 * come back from the arguments.
		 */
		public EjectDialog() {
		}

		public EjectDialog(BTConferencingAPI btConfAPI, String confId, String username, String userId) {
			mBTConfAPI = btConfAPI;
			Bundle args = new Bundle();
			// Packed in the fixed order confId, username, userId; onCreateDialog reads back the
			// same indices.
			args.putStringArray(KEY_EJECT, new String[] { confId, username, userId });
			setArguments(args);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			String[] eject = getArguments().getStringArray(KEY_EJECT);
			mConfId = eject[0];
			mUsername = eject[1];
			mUserId = eject[2];
			// After re-creation through the no-argument constructor the API reference is null, so
			// it is fetched from the application.
			if (mBTConfAPI == null) {
				mBTConfAPI = ((DolbyApplication) getActivity().getApplication()).getBTConferencingAPI();
			}
			/*
			 * Set the prompt for the action dialog and respond to affirmative
			 * or negative response.
			 */
			String promptWithName = String.format(getString(R.string.meeting_remove_msg), mUsername);
			return new AlertDialog.Builder(getActivity())
					.setMessage(promptWithName)
					.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Passes true as the third argument and ignores the outcome. The
							// dialog is dismissed at once, without waiting for the response.
							mBTConfAPI.ejectParticipant(mConfId, mUserId, true, new Callback<ConferenceControlResponse>() {

								@Override
								public void success(ConferenceControlResponse response, Response rawResponse) {
								}

								@Override
								public void failure(RetrofitError error) {
								}
							});
							dismiss();
						}
					})
					.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							dismiss();
						}
					})
					.create();
		}
	}

	/**
	 * Remembers the last name and address, then reopens the join dialog filled with them, the
	 * stored name and address hints, and up to MAX_HISTORY past calls.
	 */
	@Override
	public void sipRejoin(String lastName, String lastUri) {
		sipName = lastName;
		sipUri = lastUri;

		SipJoinDialog dialog = SipJoinDialog.newRejoinInstance(sipName,sipUri,mDataManager.getAllSipNameHints(),mDataManager.getAllSipUriHints(),mDataManager.getSipHistory(SipJoinDialog.MAX_HISTORY));
		showFragmentDialog(dialog, "sipJoinDialog");
	}

	@Override
	public void sipRetry() {
		// Retry reuses the name and address kept from the last sipRejoin or sipCall.
		SipJoinDialog dialog = SipJoinDialog.newRejoinInstance(sipName,sipUri,mDataManager.getAllSipNameHints(),mDataManager.getAllSipUriHints(),mDataManager.getSipHistory(SipJoinDialog.MAX_HISTORY));
		showFragmentDialog(dialog, "sipJoinDialog");
	}

	@Override
	public void sipCall(String name, String uri) {
		// A call with an empty name or address is ignored and leaves the stored values unchanged.
		if (TextUtils.isEmpty(name) || TextUtils.isEmpty(uri)) {
			return;
		}
		sipName = name;
		// Every "sip:" occurrence is removed before the address is stored and dialled; for
		// example, "sip:alice@host" becomes "alice@host".
		sipUri = uri.replaceAll("sip:", "");

		mLog.info("RosterFragment::sipCall " + sipName + " " + sipUri);
		
		mBTConfAPI.sipDialout(mConfId, "false", sipUri, "ATTENDEE", sipName, new Callback<ConferenceControlResponse>(){

			@Override
			public void success(ConferenceControlResponse response, Response rawResponse) {
				// The name and address are saved to history only after the server accepts the
				// dial-out. A confirmation dialog then offers a way back to the conference.
				mLog.debug("InVideoMeetingActivity::sipCall success!");
				mDataManager.saveSipDetails(sipName,sipUri);
				
				new AlertDialog.Builder(getActivity())
				.setTitle(String.format(getString(R.string.sip_join_conf_title),sipName))
			    .setMessage(String.format(getString(R.string.sip_join_conf_msg),sipName,sipUri))
			    .setPositiveButton(R.string.btn_return_to_conf,null)
			    .show();
			}

			@Override
			public void failure(RetrofitError err) {
				mLog.debug("InVideoMeetingActivity::sipCall error " + err);
				// A failed dial-out opens the error dialog, whose notifications come back to this
				// fragment through the SIP error interface.
				SipJoinErrorDialog dialog = new SipJoinErrorDialog();
				showFragmentDialog(dialog, "sipJoinErrorDialog");
			}
			
		});
	}

	private void showBillingCode() {
		(new BillingCodeDialog(mConfId)).show(getFragmentManager(), "billingCodeDialog");
	}

	/**
	 * Stores the device for the keypad. showDtmfKeypad passes whatever device was last set, or
	 * null if none was ever set.
	 */
	public void setAudioDevice(AudioDevice device) {
		this.mDevice = device;
	}
	/**
	 * Each call creates a new keypad dialog and replaces the reference held in mDTMFKeypad.
	 */
	private void showDtmfKeypad() {
		mDTMFKeypad = new DTMFKeypadDialog(getContext(), mDevice);
		mDTMFKeypad.show();
	}

	private void hideDtmfKeypad() {
		if (mDTMFKeypad != null) mDTMFKeypad.dismiss();
	}
}
