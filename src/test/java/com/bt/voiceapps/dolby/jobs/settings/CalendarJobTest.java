package com.bt.voiceapps.dolby.jobs.settings;

import static com.bt.voiceapps.dolby.TestServer.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract.CalendarAlerts;
import android.widget.TextView;

import com.bt.voiceapps.dolby.activity.CalendarStartDialog;
import com.bt.voiceapps.dolby.activity.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The calendar reminder job: the calendar's reminder for a meeting event the app inserted shows
 * the start dialog, which opens the app.
 */
public class CalendarJobTest extends SettingsJobs {

    private static final long START = 1_900_000_000_000L;
    private static final long MEETING_ALARM = START - 600_000;
    private static final long OTHER_ALARM = START - 300_000;

    @Before
    public void fillCalendar() {
        // The system calendar: the event as the app inserts it, with the title the user gave it,
        // and an event of another app.
        Robolectric.buildContentProvider(Calendar.class).create("com.android.calendar");
    }

    @Test
    public void meetingReminderShowsTheStartDialogWhichOpensTheApp() throws Exception {
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_CALENDAR);
        remind(MEETING_ALARM);
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(CalendarStartDialog.class.getName(), started.getComponent().getClassName());
        Activity dialog = launch(CalendarStartDialog.class, started);
        AlertDialog start = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Team meeting", shadowOf(start).getTitle().toString());
        assertEquals("Your meeting starts at " + new SimpleDateFormat("HH:mm").format(new Date(START)) + ". Join now?",
                ((TextView) start.findViewById(android.R.id.message)).getText().toString());

        start.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(dialog.isFinishing());
        next(MainActivity.class);
    }

    @Test
    public void otherEventsAndRemindersWithoutCalendarAccessAreIgnored() {
        remind(MEETING_ALARM);
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_CALENDAR);
        remind(OTHER_ALARM);
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    /**
     * The broadcast the calendar sends when an event's alarm goes off, handed to the receiver the
     * manifest registers for it (Robolectric registers manifest receivers by action only, so a
     * broadcast with data would not reach it).
     */
    private void remind(long alarmTime) {
        Intent reminder = new Intent("android.intent.action.EVENT_REMINDER",
                Uri.parse("content://com.android.calendar/" + alarmTime));
        List<BroadcastReceiver> receivers = shadowOf(mApp).getReceiversForIntent(new Intent(reminder.getAction()));
        assertEquals(1, receivers.size());
        receivers.get(0).onReceive(mApp, reminder);
        idle();
    }

    /** The calendar's alerts by instance, answered for the alarm time asked for. */
    public static class Calendar extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            assertEquals(CalendarAlerts.CONTENT_URI_BY_INSTANCE, uri);
            MatrixCursor rows = new MatrixCursor(projection);
            if (args[0].equals(String.valueOf(MEETING_ALARM)))
                rows.addRow(new Object[] {1, "Team meeting", "btmeetme://22220001", "Meetme", START});
            if (args[0].equals(String.valueOf(OTHER_ALARM)))
                rows.addRow(new Object[] {2, "Dentist", null, "High Street", START});
            return rows;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
