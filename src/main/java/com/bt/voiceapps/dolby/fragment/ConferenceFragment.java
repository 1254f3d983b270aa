/*
 * Displays the in-conference layout and adds no behaviour of its own.
 */
package com.bt.voiceapps.dolby.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bt.voiceapps.dolby.R;

public class ConferenceFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(
				R.layout.in_conference, container, false);

	}

}
