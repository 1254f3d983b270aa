package com.bt.voiceapps.dolby.notifications;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CalendarContract;

import androidx.core.content.ContextCompat;

import com.bt.voiceapps.dolby.activity.CalendarStartDialog;
import com.bt.voiceapps.dolby.util.Constants;

/**
 * Used to show the {@link CalendarStartDialog} when a calendar reminder for a MeetMe event
 * is received.
 */
public class CalendarReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // check we have access to Calendar, we simply ignore it if we don't, but we also have this
        // giant block in onReceive as we can't request permissions from a BroadcastReceiver
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            // Expects the broadcast's data URI to end with the alarm time. A broadcast without a
            // data URI throws here.
            String alarmTime = intent.getData().getLastPathSegment();
            // The column order is relied on below: index 1 is TITLE, 3 is EVENT_LOCATION and 4 is
            // DTSTART. Reordering this array breaks those reads.
            String[] proj = new String[]{
                    CalendarContract.CalendarAlerts.EVENT_ID,
                    CalendarContract.CalendarAlerts.TITLE,
                    CalendarContract.CalendarAlerts.CUSTOM_APP_URI,
                    CalendarContract.CalendarAlerts.EVENT_LOCATION,
                    CalendarContract.CalendarAlerts.DTSTART,
            };
            // Query Calendar for information about the event that caused the alarm
            Cursor querycursor = context.getContentResolver().query(
                    CalendarContract.CalendarAlerts.CONTENT_URI_BY_INSTANCE,
                    proj,
                    CalendarContract.CalendarAlerts.ALARM_TIME + "=?", new String[]{alarmTime},
                    null);
            if (querycursor != null && querycursor.getCount() >= 1) {
                Intent startActivity = null;
                while (querycursor.moveToNext()) {
                    String location = querycursor.getString(3);
                    // check it's a MeetMe event, if so we show the dialog
                    if (location != null && Constants.CALENDAR_ID.equals(location)) {
                        startActivity = new Intent(context, CalendarStartDialog.class);
                        startActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        startActivity.putExtra(CalendarStartDialog.EXTRA_TITLE, querycursor.getString(1));
                        // The start time is passed on as the raw DTSTART string from the provider.
                        startActivity.putExtra(CalendarStartDialog.EXTRA_TIME, querycursor.getString(4));

                        break; // finished searching for MeetMe events, so don't iterate cursor further
                    }
                }
                // The cursor is closed on every path before any activity is started.
                if (!querycursor.isClosed()) {
                    querycursor.close();
                }
                if (startActivity != null) {
                    context.startActivity(startActivity);
                }
            } else if (querycursor != null && !querycursor.isClosed()) {
                querycursor.close();
            }
        }
    }

}
