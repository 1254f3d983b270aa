/*
 * Confirms and performs a full reset of the app. Continue clears the default shared preferences,
 * every database table and the WebView cookies inside an AsyncTask, behind a spinner the user
 * cannot dismiss, then shows a one-button confirmation. That dialog targets this fragment with
 * APP_RESET_REQ_CODE, and when it reports the same code as its result, StartActivity is launched
 * in a fresh task. Cancel moves to the join meeting fragment and changes nothing.
 */
package com.bt.voiceapps.dolby.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.TextView;

import com.bt.voiceapps.dolby.DolbyApplication;
import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.activity.StartActivity;
import com.bt.voiceapps.dolby.analytics.AnalyticEvent;
import com.bt.voiceapps.dolby.analytics.Analytics;
import com.bt.voiceapps.dolby.database.DataManager;
import com.bt.voiceapps.dolby.util.LogUtil;
import com.bt.voiceapps.dolby.view.CustomIndeterminateEmptyDialog;

import org.slf4j.Logger;

public class ResetAppFragment extends GroupFragment {

	/**
	 * Used both as the dialog's request code and as the result code onActivityResult expects.
	 */
	private static final int APP_RESET_REQ_CODE = 100;

	private Activity mActivity;
	private Button btnContinueWithReset;
	private Button btnCancel;
	private DataManager mDataManager;
	private Logger mlog = LogUtil.getLogger();
	/**
	 * Shared between onPreExecute, which shows the spinner, and onPostExecute, which dismisses it.
	 */
	private Dialog spinner;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.reset_app, container, false);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mActivity = getActivity(); 
		mDataManager = ((DolbyApplication) this.getActivity().getApplication())
				.getDataManager();

		TextView areYouSureText = (TextView) mActivity
				.findViewById(R.id.areYousureText);
		TextView resetWarningText = (TextView) mActivity
				.findViewById(R.id.resetWarningText);
		btnContinueWithReset = (Button) mActivity
				.findViewById(R.id.btnContinueReset);
		btnCancel = (Button) mActivity.findViewById(R.id.btnCancel); 

		btnContinueWithReset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected void onPreExecute() {
						spinner = CustomIndeterminateEmptyDialog.show(mActivity,
								"", "", true);
						// Making the spinner non-cancelable keeps it on screen until onPostExecute
						// dismisses it.
						spinner.setCancelable(false);
					}

					@Override
					protected Void doInBackground(Void... params) {
						// The analytics event is sent before anything is cleared.
						Analytics.from(mActivity).sendEvent(
								AnalyticEvent.SettingsResetApp);
						clearPreferences();
						clearDatabase();
						clearWebviewCookies();
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						try {
							spinner.dismiss();
						} catch (Exception e) {
							// Log exception, but not interested in dismiss it if
							// already gone
							mlog.warn(
									"ResetAppFragment:: Spinner could not be dismissed",
									e);
						}
						// The confirmation appears only after all three clearing steps in
						// doInBackground have returned.
						showConfirmationDialog();
					}

				}.execute();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivityCallback().onNextFragmentSelected(
						FragmentId.FRAGMENT_JOIN_MEETING, null);

			}
		});
	}

	private void clearPreferences() {
		mlog.info("ResetAppFragment::clearPreferences");
		// reset preferences
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mActivity);
		SharedPreferences.Editor edit = prefs.edit();
		// Only the default shared preferences file is cleared. commit writes synchronously, which
		// this background thread can wait for.
		edit.clear();
		edit.commit();
	}

	private void clearDatabase() {
		mlog.info("ResetAppFragment::clearDatabase");
		// clear all tables
		mDataManager.clearAllTables();
	}

	private void clearWebviewCookies() {
		mlog.info("ResetAppFragment::clearWebviewCookies");
		// reset the webview cookies
		CookieSyncManager cookieSyncMngr = CookieSyncManager
				.createInstance(mActivity);
		cookieSyncMngr.startSync();
		CookieManager cookieManager = CookieManager.getInstance();
		// Both the persistent and the session cookies are removed. sync() then asks the sync
		// manager to write the change out.
		cookieManager.removeAllCookie();
		cookieManager.removeSessionCookie();
		cookieSyncMngr.stopSync();
		cookieSyncMngr.sync();
	}

	private void showConfirmationDialog() {
		final DialogFragment dialogFragment = CustomDialogFragment
				.newInstance(CustomDialogFragment.ONE_BUTTON_DIALOG,
						APP_RESET_REQ_CODE, "", mActivity.getString(R.string.app_reset_confirmation),
						mActivity.getString(R.string.btn_ok));
		showDialogFragmentUsingRequestCode(dialogFragment, APP_RESET_REQ_CODE);
	}

	private void showDialogFragmentUsingRequestCode(
			DialogFragment dialogFragment, int requestCode) {
		dialogFragment.setTargetFragment(this, requestCode);
		// Because the dialog cannot be cancelled, the user has to press its button to dismiss it.
		dialogFragment.setCancelable(false);
		dialogFragment.show(getFragmentManager().beginTransaction(),
				"dialog");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Both codes must equal APP_RESET_REQ_CODE; any other result leaves the user on this
		// screen.
		if (requestCode == APP_RESET_REQ_CODE
				&& resultCode == APP_RESET_REQ_CODE) {
			Intent startIntent = new Intent(mActivity, StartActivity.class);
			startIntent
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(startIntent);
		}
	}
}
