/*
 * Shows the connecting layout as its whole content and has no other behaviour.
 */
package com.bt.voiceapps.dolby.activity;

import android.app.Activity;
import android.os.Bundle;

import com.bt.voiceapps.dolby.R;

/**
 * Displayed when a call is being connected.
 */
public class ConnectingActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.conference_connecting_using);
    }

}
