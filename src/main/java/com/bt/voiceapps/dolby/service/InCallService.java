package com.bt.voiceapps.dolby.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.bt.voiceapps.dolby.notifications.InconferenceNotification;

/**
 * Keeps a VoIP call in the foreground with the in-conference notification while ACSActivity runs
 * it. ACSActivity starts this service once the call is placed and stops it when it is destroyed.
 */
public class InCallService extends Service {

    /**
     * True while a call runs, so that StartActivity reopens the call instead of the main screen.
     */
    public static boolean in_conference = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        in_conference = true;
        // Calls start unmuted; MuteConferenceButton updates the notification's mute action.
        startForeground(InconferenceNotification.ID, InconferenceNotification.build(this, false, true));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        in_conference = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
