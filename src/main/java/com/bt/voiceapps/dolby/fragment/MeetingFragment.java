/*
 * Looks up a meeting by conference PIN and chairperson email through the conferencing API, follows
 * server redirects, and sends the user to the next screen or to an error dialog. getMeetingDetails
 * shows a spinner and calls findMeeting; on success it calls findAll to choose between a meeting
 * picker and the join options, and goToNextFragment fills the shared mBundle and asks
 * getActivityCallback() to switch screens. Failures go to displayError, which builds a dialog
 * through a handle* method and sends analytics tags; showDialogFragmentUsingRequestCode adds that
 * dialog with this fragment as its target. When mIsActivityActive is false, the next screen and
 * the dialog are stored in mProceedOnResume and mShowDialogOnResume instead of being shown.
 * onActivityResult repeats the last lookup when the no-network dialog returns its own request
 * code.
 */
package com.bt.voiceapps.dolby.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.bt.voiceapps.dolby.DolbyApplication;
import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.btconferencing.MeetingHelper;
import com.bt.voiceapps.dolby.btconferencing.api.BTConferencingAuthHelper;
import com.bt.voiceapps.dolby.btconferencing.api.MeetingAllResultResponse;
import com.bt.voiceapps.dolby.btconferencing.api.MeetingResultResponse;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Meeting;
import com.bt.voiceapps.dolby.dialog.ButtonStackDialog;
import com.bt.voiceapps.dolby.omniture.OmnitureBaseTags;
import com.bt.voiceapps.dolby.omniture.OmnitureTag;
import com.bt.voiceapps.dolby.omniture.OmnitureTracker;
import com.bt.voiceapps.dolby.util.LogUtil;
import com.bt.voiceapps.dolby.util.NetworkUtil;
import com.bt.voiceapps.dolby.view.CustomIndeterminateEmptyDialog;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Built to be subclassed, so its fields and steps are protected. onActivityCreated must run before
 * getMeetingDetails or displayError, because those use mActivity, mApplication and log.
 */
@SuppressWarnings("ResourceType")
public class MeetingFragment extends GroupFragment {

/**
 * Caps the chain of recursive retries after a 301 or 307. Attempts run with redirectionCount 0 up
 * to 5, so at most five redirects are followed. A redirect answer to the attempt at count 5 shows
 * the invalid-passcode dialog.
 */
public static final int MAX_REDIRECTIONS = 5;
	/**
	 * Request code for the schedule-options dialog, kept apart from the 100 to 400 error codes.
	 */
	public static final int SHOW_SCHEDULE_OPTIONS = 500;

	public enum JoinConferenceError {
		PASSCODE_NOT_VALID, NO_NETWORK, ERROR, DIALOUT_COUNTRY_BLOCKED;
	}

	/**
	 * Request codes passed to setTargetFragment, so a dialog's answer reaches onActivityResult
	 * under the code of the dialog that sent it.
	 */
	protected static final int PASSCODE_NOT_VALID_REQ_CODE = 100;
	protected static final int NO_NETWORK_REQ_CODE = 200;
	protected static final int SAVE_CHAIRPERSON_DETAILS_REQ_CODE = 300;
	protected static final int SERVER_ERROR_REQ_CODE = 400;

	protected Logger log;

	/**
	 * Starts true. While it is false, goToNextFragment and showDialogFragmentUsingRequestCode
	 * record what to do instead of doing it.
	 */
	protected boolean mIsActivityActive = true;

	/**
	 * Set when a dialog could not be added because the activity was inactive. The dialog stays in
	 * mDialogFragment with its target already set.
	 */
	protected boolean mShowDialogOnResume = false;


	/**
	 * Dialog fragment to be launched
	 */
	protected DialogFragment mDialogFragment;

	/**
	 * 
	 * the fragment to go to once the activity is active again
	 */
	protected FragmentId mProceedOnResume;

	/**
	 * Inputs of the latest getMeetingDetails call. The try-again path in onActivityResult reuses
	 * them, and they stay empty strings until the first lookup.
	 */
	protected String mLastAttemptedEmail = "";
	protected String mLastAttemptedPIN = "";
	protected String mLastAttemptedName = "";

	protected DolbyApplication mApplication;

	protected AppCompatActivity mActivity;

	/**
	 * One Bundle is reused for every navigation from this fragment. Keys written earlier, such as
	 * the SSO extras, remain when goToNextFragment adds its own, and the same object is handed to
	 * the activity callback.
	 */
	protected Bundle mBundle = new Bundle();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The casts require an AppCompatActivity host whose application is a DolbyApplication; any
		// other host throws ClassCastException here.
		this.mActivity = (AppCompatActivity) getActivity();
		this.mApplication = (DolbyApplication) mActivity.getApplication();
		this.log = LogUtil.getLogger();

	}

	/**
	 * 30 × 24 × 3600 × 1000 = 2,592,000,000 milliseconds.
	 */
	protected final long THIRTY_DAYS = TimeUnit.DAYS.toMillis(30);
	/**
	 * Look up a meeting via Meetme api
	 * 
	 * @param act
	 * @param conferenceId
	 * @param chairperson
	 * @param name
	 * @param redirectionCount
	 * @param ssoCheck
	 */
	protected void getMeetingDetails(final Activity act,
			final String conferenceId,
			final String chairperson,
			final String name,
			int redirectionCount,
			boolean ssoCheck) {

		// The anonymous Retrofit callbacks reach this fragment through instance. The three inputs
		// are stored before any early return, so a later retry repeats exactly this lookup.
		final MeetingFragment instance = this;
		this.mLastAttemptedEmail = chairperson;
		this.mLastAttemptedPIN = conferenceId;
		this.mLastAttemptedName = name;
		// Each call, recursive redirect calls included, opens its own spinner. The early sign-in
		// return dismisses it directly, and the callbacks dismiss it through cancelSpinner before
		// routing.
		final Dialog spinner = CustomIndeterminateEmptyDialog.show(act, "", "", true);
		spinner.setCancelable(true);

		//reset the conference url to the default on the first attempt
		if (redirectionCount < 1) {
			// Only the first attempt (count 0) resets the base URL, so a redirect target from an
			// earlier lookup does not carry over. Recursive calls keep the URL just set by
			// updateBTConferenceUrl.
			this.mApplication.resetBTConferenceUrlToDefault();
			//if the auth token has expired, go to sign in
			if (ssoCheck && BTConferencingAuthHelper.hasAuthExpired(act)) {
				spinner.dismiss();
				this.getActivityCallback().onNextFragmentSelected(
						FragmentId.FRAGMENT_SIGNIN_MEETME,
						null);
				return;
			}
		}

		final BTConferencingAuthHelper confApiHelper = new BTConferencingAuthHelper(act);

		// The third argument is "true" on redirected attempts (count above 0) and null on the
		// first one.
		confApiHelper.findMeeting(conferenceId, chairperson, redirectionCount > 0 ? "true" : null, new Callback<MeetingResultResponse>() {
			@Override
			public void success(final MeetingResultResponse meetingResultResponse, Response response) {
				//success, check for multiple meetme and proceed when appropriate
				final Meeting mtg = meetingResultResponse.getMeetingResult().getMeeting();
				instance.log.info("MeetingFragment::Find success " + mtg.getConferenceid());
				instance.log.debug("MeetingFragment::Meeting details:" + mtg.toString());
				// The meeting from findMeeting is passed on, and the spinner stays up until
				// findAll answers.
				confApiHelper.findAll(conferenceId, chairperson, mtg, new Callback<MeetingAllResultResponse>() {
					@Override
					public void success(MeetingAllResultResponse meetingAllResultResponse, Response response) {
						cancelSpinner(spinner);
						instance.log.info("MeetingFragment::FindAll success");
						//more than one meeting found: let the user choose
						List<Meeting> meetings = meetingAllResultResponse.getMeetingAllResult().getMeetings();
						// Two or more meetings open the picker. A null list or a single meeting
						// goes straight to the join options. Both routes name
						// FRAGMENT_JOIN_MEETING as the back-stack target.
						if (meetings != null && meetings.size() > 1) {
							instance.log.info("MeetingFragment::FindAll found " + meetings.size());
							instance.goToNextFragment(FragmentId.FRAGMENT_MULTIPLE_MEETMES, name, chairperson, conferenceId, mtg, FragmentId.FRAGMENT_JOIN_MEETING);
						} else {
							instance.goToNextFragment(FragmentId.FRAGMENT_JOIN_MEETING_OPTIONS, name, chairperson, conferenceId, mtg, FragmentId.FRAGMENT_JOIN_MEETING);
						}
					}

					@Override
					public void failure(RetrofitError retrofitError) {
						cancelSpinner(spinner);
						instance.log.info("MeetingFragment::FindAll fail");
						//we failed to verify one way or the other, so proceed, meeting is found fine
						instance.goToNextFragment(FragmentId.FRAGMENT_JOIN_MEETING_OPTIONS, name, chairperson, conferenceId, mtg, FragmentId.FRAGMENT_JOIN_MEETING);
					}
				});
			}

			@Override
			public void failure(RetrofitError retrofitError) {
				cancelSpinner(spinner);
				Response response = retrofitError.getResponse();
				// A 301 or 307 body carries a meeting result that gives the redirect URL and says
				// whether SSO is required.
				if (response != null && (response.getStatus() == 301 || response.getStatus() == 307)) {
					if (redirectionCount < MeetingFragment.MAX_REDIRECTIONS) {

						//parse the response and redirect to correct server / or sso for chairperson sso cases
						try {
							// Any failure while reading the body, such as a missing body or a null
							// meeting result, ends in the catch and shows the invalid-passcode
							// dialog.
							MeetingResultResponse body = (MeetingResultResponse) retrofitError.getBodyAs(MeetingResultResponse.class);
							String redirectedUrl = body.getMeetingResult().getRedirectUrl();
							if (body.getMeetingResult().requiresSSO()) {
								if (ssoCheck) {
									//handle a possibly expired SSO token with a request to the login screen
									instance.getActivityCallback().onNextFragmentSelected(
											FragmentId.FRAGMENT_SIGNIN_MEETME,
											null);
								} else {
									instance.log.debug("MeetingFragment::SSO redirectedUrl=" + redirectedUrl);
									//land on the sso page
									instance.mBundle.putString("com.bt.voiceapps.dolby.fragment.EXTRA_SSO_URL", redirectedUrl);
									instance.mBundle.putString("com.bt.voiceapps.dolby.fragment.EXTRA_CHAIRPERSON_NAME", name);
									instance.mBundle.putString("com.bt.voiceapps.dolby.fragment.EXTRA_CHAIRPERSON_EMAIL", chairperson);
									// A null conferenceId makes toString() throw; the catch below
									// turns that into the invalid-passcode dialog.
									instance.mBundle.putString(MeetingHelper.EXTRA_CONFERENCE_PIN, conferenceId.toString());
									instance.getActivityCallback().onNextFragmentSelected(
											FragmentId.FRAGMENT_SIGIN_SSO,
											instance.mBundle);
								}
							} else {
								//try the redirection
								instance.log.debug("MeetingFragment::redirectedUrl=" + redirectedUrl);
								// The base URL is updated before the recursive call so that the
								// next findMeeting goes to the new server. The recursion adds one
								// to the count and passes ssoCheck through unchanged.
								instance.mApplication.updateBTConferenceUrl(redirectedUrl);
								instance.getMeetingDetails(act, conferenceId, chairperson, name, redirectionCount + 1, ssoCheck);
							}
						} catch (Throwable t) {
							instance.displayError(act, JoinConferenceError.PASSCODE_NOT_VALID);
						}

					} else {
						instance.displayError(act, JoinConferenceError.PASSCODE_NOT_VALID);
					}
				} else if (response != null && response.getStatus() == 404) {
					instance.displayError(act, JoinConferenceError.PASSCODE_NOT_VALID);
				} else if (retrofitError.isNetworkError()) {
					instance.displayError(act, JoinConferenceError.NO_NETWORK);
				} else {
					instance.displayError(act, JoinConferenceError.ERROR);
				}
			}

			// dismiss can throw once the spinner's window has gone. The exception is logged and
			// ignored, so the callback still routes the user.
			private void cancelSpinner(final Dialog spinner) {
				try {
					spinner.dismiss();
				} catch (Exception e) {
					instance.log.warn("MeetingFragment::Spinner could not be dismissed", e);
				}
			}
		});
	}

	/**
	 * @param fragmentId
	 * @param name
	 * @param chairperson
	 * @param passcode
	 * @param meeting
	 * @param popFragment
	 */
	protected void goToNextFragment(FragmentId fragmentId, final String name, final String chairperson,
			final String passcode, Meeting meeting, FragmentId popFragment) {
		//save the chairperson details from the api response
		if (meeting.getChairperson()) {
			// For a chairperson meeting, the chair details are saved before navigating. They pair
			// the meeting's conference id with the typed passcode, the chairperson email and name,
			// and the meeting's participant passcode.
			BTConferencingAuthHelper authApi = new BTConferencingAuthHelper(mActivity);
			authApi.saveChairDetails(meeting.getConferenceid(), passcode, chairperson, name, meeting.getParticipantPasscode());
		}
		// Each put overwrites that key from an earlier navigation, while keys not written here
		// stay in mBundle.
		mBundle.putString(MeetingHelper.EXTRA_CONFERENCE_PIN, passcode);
		mBundle.putParcelable(Meeting.EXTRA_MEETING, meeting);

		mBundle.putString(MeetingHelper.EXTRA_PARTICIPANT_PIN,
				meeting.getParticipantPasscode());

		mBundle.putBoolean(MeetingHelper.EXTRA_CHAIRPERSON,
				meeting.getChairperson());

		mBundle.putString(MeetingHelper.EXTRA_CONFERENCE_ID,
				meeting.getConferenceid());

		mBundle.putString(MeetingHelper.EXTRA_NAME, name);

		// The back-stack target travels as the enum's name string.
		mBundle.putString("com.bt.voiceapps.dolby.activity.EXTRA_POP_BACKSTACK", popFragment.name());

		final Resources resources = mActivity.getResources();

		// Only a join-options target switches to the video screen, and only when the meeting's
		// video flag and the boolean resource are both true. A multi-meeting result still goes to
		// the picker.
		if (meeting.isPexipEnabled() &&
				FragmentId.FRAGMENT_JOIN_MEETING_OPTIONS.equals(fragmentId) &&
				resources.getBoolean(R.bool.enable_pexip)) {
			fragmentId = FragmentId.FRAGMENT_JOIN_MEETING_VIDEO;
		}

		if (mIsActivityActive) {
			this.getActivityCallback().onNextFragmentSelected(fragmentId, mBundle);
		} else {
			// Only the screen id is stored; the arguments stay in mBundle for when the deferred
			// step runs.
			mProceedOnResume = fragmentId;
		}

	}

	/**
	 * Show the error dialog and track the error
	 * 
	 * @param context
	 * @param error
	 */
	protected void displayError(Context context, JoinConferenceError error) {

		// Each handled case shows its dialog first and then sends its tags. The connection type is
		// "Wifi" when Wi-Fi is available, else "Data" when mobile data is, else "None"; NO_NETWORK
		// always reports "None". DIALOUT_COUNTRY_BLOCKED falls to default, which shows nothing and
		// sends nothing.
		switch (error) {
		case PASSCODE_NOT_VALID:
			handlePasscodeNotValidError();
			// An invalid passcode sends two tags: one for the failed join and one for the error
			// itself.
			OmnitureTracker.track(new OmnitureTag.TagBuilder(OmnitureBaseTags.Tags.OMJoinInvalidDetails)
					.withUserType("None")
					.withConnectionType(NetworkUtil.isWifiNetworkAvailable(mActivity) ? "Wifi" : NetworkUtil.is3GNetworkAvailable(mActivity) ? "Data" : "None")
					.build(), mActivity);
			OmnitureTracker.track(new OmnitureTag.TagBuilder(OmnitureBaseTags.Tags.OMErrorInvalidPasscode)
					.withUserType("None")
					.withConnectionType(NetworkUtil.isWifiNetworkAvailable(mActivity) ? "Wifi" : NetworkUtil.is3GNetworkAvailable(mActivity) ? "Data" : "None")
					.build(), mActivity);
			break;
		case NO_NETWORK:
			handleNoNetworkError();
			OmnitureTracker.track(new OmnitureTag.TagBuilder(OmnitureBaseTags.Tags.OMErrorUnableToConnectToServer)
					.withUserType("None")
					.withConnectionType("None")
					.build(), mActivity);
			break;
		case ERROR:
			handleServerError();
			OmnitureTracker.track(new OmnitureTag.TagBuilder(OmnitureBaseTags.Tags.OMErrorUnableToConnectToServer)
					.withUserType("None")
					.withConnectionType(NetworkUtil.isWifiNetworkAvailable(mActivity) ? "Wifi" : NetworkUtil.is3GNetworkAvailable(mActivity) ? "Data" : "None")
					.build(), mActivity);
			break;
		default:
			break;
		}
	}

	/**
	 * Each handle* method replaces mDialogFragment and passes its own request code to
	 * showDialogFragmentUsingRequestCode, so the dialog's result comes back under that code.
	 */
	protected void handleServerError() {
		mDialogFragment = CustomDialogFragment.newInstance(CustomDialogFragment.ONE_BUTTON_DIALOG,
				SERVER_ERROR_REQ_CODE, mActivity.getString(R.string.error_cannot_connect_title),
				mActivity.getString(R.string.error_server_problem_message), mActivity.getString(R.string.btn_ok));
		showDialogFragmentUsingRequestCode(SERVER_ERROR_REQ_CODE);
	}

	protected void handleNoNetworkError() {
		// Two buttons, close and try again. Only a result equal to NO_NETWORK_REQ_CODE triggers
		// the retry in onActivityResult.
		mDialogFragment = CustomDialogFragment.newInstance(
				CustomDialogFragment.TWO_BUTTON_DIALOG,
				NO_NETWORK_REQ_CODE, mActivity.getString(R.string.error_no_network_title),
				mActivity.getString(R.string.error_no_network_message),
				mActivity.getString(R.string.btn_close),
				mActivity.getString(R.string.btn_try_again));
		showDialogFragmentUsingRequestCode(NO_NETWORK_REQ_CODE);
	}

	protected void handlePasscodeNotValidError() {
		mDialogFragment = CustomDialogFragment.newInstance(CustomDialogFragment.ONE_BUTTON_DIALOG,
				PASSCODE_NOT_VALID_REQ_CODE,
				getString(R.string.error_invalid_passcode_title),
				mActivity.getString(R.string.error_invalid_passcode_message),
				getString(R.string.btn_ok));
		showDialogFragmentUsingRequestCode(PASSCODE_NOT_VALID_REQ_CODE);
	}

	/**
	 * Show schedule options
	 */
	protected void showScheduleOptions() {
		// The boolean array holds three entries, all false.
		mDialogFragment = ButtonStackDialog.newInstance(SHOW_SCHEDULE_OPTIONS,
				R.string.schedule_options_title, R.array.schedule_options,
				new boolean[] { false, false, false });
		showDialogFragmentUsingRequestCode(SHOW_SCHEDULE_OPTIONS);
	}

	protected void showDialogFragmentUsingRequestCode(int reqCode) {

		// The target is set before the dialog is added, so it is already in place when showing is
		// deferred.
		mDialogFragment.setTargetFragment(this, reqCode);
		// Every dialog is added under the same tag, "dialog".
		String dialogClassname = "dialog";

		if (mIsActivityActive) {
			try {
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction ft = fragmentManager.beginTransaction();
				ft.add(mDialogFragment, dialogClassname);
				// commitAllowingStateLoss lets the add proceed even after the activity has saved
				// its state. Any other failure is logged, and that dialog is not shown.
				ft.commitAllowingStateLoss();
			} catch (Throwable t) {
				this.log.warn(String.format(
								  "MeetingFragment::showDialogFragmentUsingRequestCode failed for %s with error %s", dialogClassname, t.getMessage()));
			}
		} else {
			mShowDialogOnResume = true;
		}
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {

		// Both the request and result codes must be NO_NETWORK_REQ_CODE. The retry uses count 0
		// and ssoCheck false, so the URL resets to the default and the sign-in expiry check is
		// skipped.
		if (reqCode == NO_NETWORK_REQ_CODE && resultCode == NO_NETWORK_REQ_CODE) {
			//user clicked try again button
			this.getMeetingDetails(
					mActivity,
					this.mLastAttemptedPIN,
					this.mLastAttemptedEmail,
					this.mLastAttemptedName,
					0, false);
		}
	}



}
