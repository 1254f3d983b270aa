/*
 * Restores the default base URL on click: it joins the host and path string resources, read
 * through the fragment, passes the result to the application, then refills the edit field from the
 * application's conference URL.
 */
package com.bt.voiceapps.dolby.fragment;

import android.view.View;
import android.widget.EditText;

import com.bt.voiceapps.dolby.DolbyApplication;
import com.bt.voiceapps.dolby.R;

class ResetBaseUrlListener implements View.OnClickListener {

    final SettingsFragment fragment;
    final DolbyApplication app;
    final EditText url;

    ResetBaseUrlListener(SettingsFragment fragment, DolbyApplication app, EditText baseUrl) {
        this.fragment = fragment;
        this.app = app;
        this.url = baseUrl;
    }

    @Override
    public void onClick(View view) {
        app.setDefaultBaseUrl(fragment.getString(R.string.apiHost) + fragment.getString(R.string.apiPath));
        url.setText(app.getBTConferenceUrl());
    }
}
