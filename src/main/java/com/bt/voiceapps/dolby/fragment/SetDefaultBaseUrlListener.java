/*
 * On click, stores whatever is typed in the edit field as the application's default base URL, then
 * rewrites the field with the conference URL the application reports afterwards, so the field
 * shows the stored state rather than the raw input.
 */
package com.bt.voiceapps.dolby.fragment;

import android.view.View;
import android.widget.EditText;

import com.bt.voiceapps.dolby.DolbyApplication;

class SetDefaultBaseUrlListener implements View.OnClickListener {

    final SettingsFragment fragment;
    final DolbyApplication app;
    final EditText url;

    SetDefaultBaseUrlListener(SettingsFragment fragment, DolbyApplication app, EditText baseUrl) {
        this.fragment = fragment;
        this.app = app;
        this.url = baseUrl;
    }

    @Override
    public void onClick(View view) {
        app.setDefaultBaseUrl(url.getText().toString());
        url.setText(app.getBTConferenceUrl());
    }
}
