/*
 * Lists saved meetings from the local database and starts one as chairperson when a row is tapped.
 * onActivityCreated wraps the DataManager's meeting cursor in a MeetingsCursorAdapter that is also
 * given this fragment. startMeeting checks the stored chair passcode with the conferencing API,
 * follows at most one redirect by retrying with silentDismiss set, and on success builds the join
 * arguments in goToJoinOptions. Navigation goes through the host's ActivityCallback, held from
 * onAttach to onDetach, and editAccount opens the edit screen for a meeting id.
 */
package com.bt.voiceapps.dolby.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListFragment;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.bt.voiceapps.dolby.DolbyApplication;
import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.activity.Preferences;
import com.bt.voiceapps.dolby.btconferencing.MeetingHelper;
import com.bt.voiceapps.dolby.btconferencing.api.BTConferencingAuthHelper;
import com.bt.voiceapps.dolby.btconferencing.api.MeetingResultResponse;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Meeting;
import com.bt.voiceapps.dolby.database.DataManager;
import com.bt.voiceapps.dolby.database.MeetingsCursorAdapter;
import com.bt.voiceapps.dolby.exception.Defect;
import com.bt.voiceapps.dolby.view.CustomIndeterminateEmptyDialog;

import org.slf4j.Logger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MultipleMeetmeListFragment extends ListFragment {


	private ActivityCallback mActivityCallback;
	private MeetingsCursorAdapter mListAdapter;
	private DolbyApplication mApplication;
	private Logger mLog;


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		this.mApplication = (DolbyApplication) getActivity().getApplication();
		this.mLog = this.mApplication.getLogger();
		DataManager dataManager = this.mApplication.getDataManager();

		Cursor localMeetingsCursor = dataManager.getMeetingCursor();

		mListAdapter = new MeetingsCursorAdapter(getActivity().getBaseContext(),
				localMeetingsCursor, 0, this);

		setListAdapter(mListAdapter);
	}


	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		//start the meeting
		Meeting mtg = (Meeting) v.getTag();
		startMeeting(mtg, false);
	}


	/**
	 * silentDismiss is false for a tap and true for the single retry after a redirect. A second
	 * redirect therefore ends in showError instead of another retry.
	 */
	public void startMeeting(final Meeting mtg, final boolean silentDismiss) {

		final Activity activity = getActivity();

		// Show a progress spinner
		final Dialog spinner = CustomIndeterminateEmptyDialog.show(activity, "", "", true);
		//This spinner is dismissible using back
		spinner.setCancelable(true);

		if (mtg != null) {
			//attempt start meeting
			final String chairPin = mtg.getChairPasscode();
			// With no saved chairperson email, an empty string is sent.
			String chairpersonEmail = Preferences.getStringPreference(
					activity, Preferences.PREF_CHAIRPERSON_EMAIL, "");

			BTConferencingAuthHelper meetmeApi = new BTConferencingAuthHelper(
					activity);

			meetmeApi.checkPasscode(chairPin, chairpersonEmail,
					null, new Callback<MeetingResultResponse>() {
						@Override
						public void success(MeetingResultResponse meetingResultResponse, retrofit.client.Response response) {
							cancelSpinner(spinner);
							final Meeting m = meetingResultResponse.getMeetingResult().getMeeting();
							// The user may have left the list before the answer came.
							if (isAdded()) {
								goToJoinOptions(chairPin, m);
							}
						}

						@Override
						public void failure(RetrofitError retrofitError) {
							cancelSpinner(spinner);
							Response response = retrofitError.getResponse();
							if (response != null &&
									(response.getStatus() == 301 || response.getStatus() == 307)) {
								// Only the first attempt reads the redirect body; the retried
								// attempt stops here.
								if (!silentDismiss) {
									try {
										//check for redirections
										MeetingResultResponse body = (MeetingResultResponse) retrofitError.getBodyAs(MeetingResultResponse.class);
										String redirectedUrl = body.getMeetingResult().getRedirectUrl();
										mLog.debug("MultipleMeetmeListFragment::redirectedUrl=" + redirectedUrl);
										//if we have SSO required we cant proceed
										if (body.getMeetingResult().requiresSSO()) {
											showError();
										} else {
											// The base URL changes before the retry, so the second
											// checkPasscode goes to the redirected server.
											mApplication.updateBTConferenceUrl(redirectedUrl);

								/*
								 * Re-attempt to join conference using new URL; a further redirect
								 * ends the attempt.
								 */
											startMeeting(mtg, true);
										}
									} catch (Throwable t) {
										showError();
									}
								} else {
									showError();
								}
							} else if (response != null && response.getStatus() == 404) {
								showError();
							} else if (retrofitError.isNetworkError()) {
								showError();
							} else {
								showError();
							}


						}
					});
		}
	}

	private void cancelSpinner(final Dialog spinner) {
		try {
			spinner.dismiss();
		} catch (Exception e) {
			//Not a problem if the spinner can't be dismissed
		}
	}

	/**
	 * Arguments for the join screen, with the chairperson flag always true and the chair passcode
	 * as the conference PIN. Back navigation pops to FRAGMENT_JOIN_MEETING.
	 */
	private void goToJoinOptions(String chairPin, Meeting m) {
		Bundle data = new Bundle();
		data.putString(MeetingHelper.EXTRA_CONFERENCE_PIN, chairPin);
		data.putBoolean(MeetingHelper.EXTRA_CHAIRPERSON, true);
		data.putParcelable(Meeting.EXTRA_MEETING, m);
		data.putString(MeetingHelper.EXTRA_CONFERENCE_ID, m.getConferenceid());
		data.putString(MeetingHelper.EXTRA_PARTICIPANT_PIN, m.getParticipantPasscode());
		data.putString("com.bt.voiceapps.dolby.activity.EXTRA_POP_BACKSTACK", FragmentId.FRAGMENT_JOIN_MEETING.name());
		//goto:join options screen
		final Resources resources = this.getResources();

		// The video screen is chosen only when the meeting's video flag and the boolean resource
		// are both true; otherwise the join-options screen is used.
		FragmentId id = m.isPexipEnabled() &&
				resources.getBoolean(R.bool.enable_pexip) ? FragmentId.FRAGMENT_JOIN_MEETING_VIDEO :
				FragmentId.FRAGMENT_JOIN_MEETING_OPTIONS;

		mActivityCallback.onNextFragmentSelected(id, data);
	}

	private void showError() {
		//errors are not shown to the user
	}


	public void editAccount(final Meeting meeting) {
		Bundle data = new Bundle();
		// The meeting's database id travels under EXTRA_MEETING_ID for the activity to open the
		// edit screen.
		data.putLong(MultipleMeetmeEditFragment.EXTRA_MEETING_ID, meeting.getId());
		mActivityCallback.onNextFragmentSelected(FragmentId.FRAGMENT_MULTIPLE_MEETMES_EDIT, data);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement ActivityCallback fails at attach time with a Defect,
			// not later at the first navigation.
			mActivityCallback = (ActivityCallback) activity;
		} catch (ClassCastException e) {
			throw new Defect(String.format("Activity: [%s] does not implement callback interface", activity.toString()));
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws the rows from the current cursor when the list comes back into view.
		this.mListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Closes the meetings cursor; onActivityCreated opens a new one with the next view.
		this.mListAdapter.changeCursor(null);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared on detach, which is why the success callback checks isAdded before navigating.
		mActivityCallback = null;
	}

}
