package com.bt.voiceapps.dolby.jobs.settings;

import static com.bt.voiceapps.dolby.TestServer.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.activity.MainActivity;
import com.bt.voiceapps.dolby.service.NumberUpdateService;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The schedule and invite job: a signed-in chair adds the meeting to the calendar or e-mails the
 * invitation from the join screen, and uses the drawer's calendar and invite items.
 */
public class InviteJobTest extends SettingsJobs {

    @Test
    public void chairAddsTheMeetingToTheCalendarOrEmailsTheInvitation() throws Exception {
        MainActivity main = startApp();
        // Invitations stay hidden until a chair's branding allows them.
        assertEquals(View.GONE, main.findViewById(R.id.drawerItemInvite).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.scheduleMtg).getVisibility());
        // The numbers the first start stored, then the chair signs in; the seed's branding
        // allows invitations.
        NumberUpdateService.updateNumbersFromFile(mApp, "default-numbers.json");
        signInChair(main);
        main.findViewById(R.id.drawerItemJoinMeeting).performClick();
        idle();
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.drawerItemInvite).getVisibility());

        long before = System.currentTimeMillis();
        chooseScheduleOption(main, 0);
        long after = System.currentTimeMillis();
        Intent insert = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(Events.CONTENT_URI, insert.getData());
        long begin = insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0);
        // The next quarter hour, for an hour.
        assertEquals(0, begin % (15 * DateUtils.MINUTE_IN_MILLIS));
        assertTrue(begin > before && begin <= after + 15 * DateUtils.MINUTE_IN_MILLIS);
        assertEquals(begin + DateUtils.HOUR_IN_MILLIS, insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertEquals("Meetme", insert.getStringExtra(Events.EVENT_LOCATION));
        assertEquals("btmeetme://22220001", insert.getStringExtra(Events.CUSTOM_APP_URI));
        assertInvitation(insert.getStringExtra(Events.DESCRIPTION));

        chooseScheduleOption(main, 1);
        assertInvitation(emailText(main));

        main.findViewById(R.id.drawerItemCalendar).performClick();
        Intent calendar = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, calendar.getAction());
        assertTrue(calendar.getDataString().startsWith("content://com.android.calendar/time/"));

        main.findViewById(R.id.drawerItemInvite).performClick();
        assertInvitation(emailText(main));
    }

    private static void chooseScheduleOption(MainActivity main, int option) {
        main.findViewById(R.id.scheduleMtg).performClick();
        idle();
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.buttonList);
        options.performItemClick(options.getAdapter().getView(option, null, options), option, option);
        idle();
    }

    /** The body of the HTML e-mail in the chooser the app started. */
    private static String emailText(MainActivity main) {
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/html", email.getType());
        return email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
    }

    /** The chair's name, the participant passcode and the country's numbers. */
    private static void assertInvitation(String text) {
        assertTrue(text, text.startsWith("Alice Chair has invited you to a meeting."));
        assertTrue(text, text.contains("enter passcode 22220001"));
        assertTrue(text, text.contains("United Kingdom\nFree phone: 0808 157 0000\nLocal: +44 20 7946 0000"));
    }
}
