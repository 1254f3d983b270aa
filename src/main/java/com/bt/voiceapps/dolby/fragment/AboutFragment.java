/*
 * Shows the About screen: the app version, optional branding, and two links that open bundled HTML
 * documents. The links hand off to the host activity through the activity callback, each with a
 * title resource and a file name. The screen title is set on each resume.
 */
package com.bt.voiceapps.dolby.fragment;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bt.voiceapps.dolby.R;

public class AboutFragment extends GroupFragment {

	/**
	 * Set in onActivityCreated and used again in onResume, so onResume relies on onActivityCreated
	 * having run first.
	 */
	private Activity mActivity;

	private TextView openSource, eula, version;

	public AboutFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.about_main,
				container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mActivity = getActivity();

		// Add onClick listeners
		openSource = (TextView) mActivity.findViewById(R.id.open_source_ack);
		eula = (TextView) mActivity.findViewById(R.id.eula);

		// Hide logo and copyright text when branding is disabled
		if(getResources().getBoolean(R.bool.hide_bt_branding)){
			mActivity.findViewById(R.id.aboutLogo).setVisibility(View.INVISIBLE);
			mActivity.findViewById(R.id.aboutCopyright).setVisibility(View.INVISIBLE);
		}

		// set version text
		version = (TextView) mActivity.findViewById(R.id.version);
		try {
			PackageInfo pinfo = mActivity.getPackageManager().getPackageInfo(
					mActivity.getPackageName(), 0);
			String versionName = pinfo.versionName;
			// The version string is built as the package version name, then the environment
			// string, a dash and the brand name, all run together.
			versionName += mActivity.getString(R.string.environment) + "-" + mActivity.getString(R.string.brand_name);

			version.setText(String.format(getString(R.string.about_version),
					versionName));
		} catch (Exception e) {
			e.printStackTrace();
		}

		openSource.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Bundle args = new Bundle();
				args.putInt(SimpleDetailFragment.DETAIL_FRAGMENT_TITLE,
						R.string.open_source_ack);
				args.putString(SimpleDetailFragment.DETAIL_FRAGMENT_FILE_NAME,
						"Open_Source_Acknowledgement_Dolby_Voice.html");
				// Navigation is left to the host, which receives the detail fragment id plus the
				// title and file arguments.
				getActivityCallback().onNextFragmentSelected(
						FragmentId.FRAGMENT_SIMPLE_DETAIL, args);
			}
		});

		eula.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Bundle args = new Bundle();
				args.putInt(SimpleDetailFragment.DETAIL_FRAGMENT_TITLE,
						R.string.eula);
				args.putString(SimpleDetailFragment.DETAIL_FRAGMENT_FILE_NAME,
						"BT_MeetMe_EULA.html");
				getActivityCallback().onNextFragmentSelected(
						FragmentId.FRAGMENT_SIMPLE_DETAIL, args);
			}
		});
	}

	@Override
	public void onResume() {
		mActivity.setTitle(getString(R.string.drawer_item_about));
		super.onResume();
	}
}
