package com.bt.voiceapps.dolby.jobs.call;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bt.voiceapps.dolby.DolbyApplication;
import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.TestServer;
import com.bt.voiceapps.dolby.activity.ACSActivity;
import com.bt.voiceapps.dolby.activity.MainActivity;
import com.bt.voiceapps.dolby.activity.Preferences;
import com.bt.voiceapps.dolby.btconferencing.MeetingHelper;
import com.bt.voiceapps.dolby.btconferencing.api.BTConferencingAuthHelper;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Meeting;
import com.bt.voiceapps.dolby.fragment.FragmentId;
import com.bt.voiceapps.dolby.service.ConferenceHelper;
import com.bt.voiceapps.dolby.service.InCallService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import stubs.conferencing.ConferencingStubServer;

/**
 * The steps the VoIP call jobs share: the stand-in server on the seed data, the meeting looked up
 * as the app does, its join options with the VoIP button, the screens and the in-call service the
 * app starts (run as the phone would run them), and waiting while the server answers on real
 * threads; a rule around each test. Meeting C100 of the seed: VoIP, recording and billing, guest
 * mute override.
 */
final class CallJobs extends ExternalResource {

    static final String CONF = "C100";
    static final String CHAIR_CODE = "11110001";
    static final String PARTICIPANT_CODE = "22220001";
    static final String CHAIR_EMAIL = "alice@example.test";
    /**
     * A phone tall enough for the roster to list every line of a job at once.
     */
    static final String TALL_PHONE = "h1000dp";

    final DolbyApplication mApp = TestServer.app();
    ConferencingStubServer mServer;
    private final List<ActivityController<?>> mScreens = new ArrayList<>();
    private ServiceController<InCallService> mInCallService;

    @Override
    protected void before() throws IOException {
        mServer = TestServer.start(false);
        // Call.mute and unmute check the microphone permission, the join options ask for the phone
        // one, and the network is cellular here, so VoIP is offered only with consent to mobile data.
        shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE);
        Preferences.setBooleanPreference(mApp, Preferences.PREF_USE_MOBILE_DATA, true);
    }

    /**
     * Closes the screens and the in-call service, and stops the server.
     */
    @Override
    protected void after() {
        for (ActivityController<?> screen : mScreens)
            if (!screen.get().isDestroyed())
                screen.close();
        if (mInCallService != null)
            mInCallService.destroy();
        InCallService.in_conference = false;
        mServer.stop();
    }

    /**
     * Joins the code's meeting by VoIP under the name and waits for the caller's own line in the
     * roster.
     */
    ACSActivity join(String code, String email, String name) {
        ACSActivity call = startVoip(code, email, name);
        await(() -> row(call, name));
        return call;
    }

    /**
     * Looks the meeting up, opens its join options with the arguments the lookup screens hand on
     * (saving a chair's details as they do), taps "join using the app" and shows the call screen.
     */
    ACSActivity startVoip(String code, String email, String name) {
        Preferences.setStringPreference(mApp, Preferences.PREF_NAME, name);
        Activity host = open(Activity.class, null);
        Meeting meeting = TestServer.findMeeting(host, code, email);
        if (meeting.getChairperson())
            new BTConferencingAuthHelper(host).saveChairDetails(meeting.getConferenceid(), code, email, name, meeting.getParticipantPasscode());
        Intent options = new Intent(mApp, MainActivity.class)
                .putExtra(MainActivity.EXTRA_START_FRAGMENT, FragmentId.FRAGMENT_JOIN_MEETING_OPTIONS.name())
                .putExtra(MeetingHelper.EXTRA_CONFERENCE_PIN, code)
                .putExtra(Meeting.EXTRA_MEETING, meeting)
                .putExtra(MeetingHelper.EXTRA_PARTICIPANT_PIN, meeting.getParticipantPasscode())
                .putExtra(MeetingHelper.EXTRA_CHAIRPERSON, meeting.getChairperson())
                .putExtra(MeetingHelper.EXTRA_CONFERENCE_ID, meeting.getConferenceid())
                .putExtra(MeetingHelper.EXTRA_NAME, name);
        open(MainActivity.class, options).findViewById(R.id.option_join_using_app).performClick();
        return open(ACSActivity.class, next(ACSActivity.class));
    }

    /**
     * Waits for the app to start a screen and checks which one it is.
     */
    Intent next(Class<? extends Activity> type) {
        Intent intent = await(() -> shadowOf(mApp).getNextStartedActivity());
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Shows a screen from its intent, as the system would.
     */
    <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        mScreens.add(screen);
        return screen.get();
    }

    /**
     * Re-creates a shown screen, as turning the phone does, and gives the new one.
     */
    <T extends Activity> T recreate(T screen) {
        return TestServer.recreate(mScreens, screen);
    }

    /**
     * Waits as TestServer.await does, meanwhile doing what the phone would: it starts the in-call
     * service once the app asks for it and destroys the screens that finish.
     */
    <T> T await(Supplier<T> value) {
        return TestServer.await(() -> {
            for (ActivityController<?> screen : mScreens)
                if (screen.get().isFinishing() && !screen.get().isDestroyed())
                    screen.close();
            Intent service = shadowOf(mApp).getNextStartedService();
            if (service != null && mInCallService == null && service.getComponent().getClassName().equals(InCallService.class.getName()))
                mInCallService = Robolectric.buildService(InCallService.class, service).create().startCommand(0, 1);
            return value.get();
        });
    }

    InCallService inCallService() {
        return mInCallService.get();
    }

    /**
     * The roster row whose name starts with the text, or null while the list shows none.
     */
    static View row(Activity activity, String name) {
        ListView list = activity.findViewById(R.id.participantList);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.roster_name)).getText().toString().startsWith(name))
                return row;
        }
        return null;
    }

    /**
     * Picks an item of the call screen's options menu, prepared by the screen and its roster as
     * the action bar prepares it.
     */
    static void menu(Activity activity, int itemId) {
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(itemId));
    }

    /**
     * The newest dialog, once it is showing.
     */
    <T extends Dialog> T dialog() {
        @SuppressWarnings("unchecked")
        T dialog = await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() ? (T) ShadowDialog.getLatestDialog() : null);
        return dialog;
    }

    /**
     * The caller's own line id, as the roster poll stored it.
     */
    String meUserId() {
        return mApp.getDataManager().getProperty(ConferenceHelper.PROPERTY_ME_USERID);
    }

    /**
     * C100 as the server holds it.
     */
    JsonObject conference() {
        return mServer.conference(CONF);
    }

    /**
     * The first line of C100 whose field has the value, as the server holds it.
     */
    JsonObject line(String field, String value) {
        for (JsonElement user : conference().getAsJsonArray("User"))
            if (user.getAsJsonObject().get(field).getAsString().equals(value))
                return user.getAsJsonObject();
        throw new AssertionError("no line with " + field + " " + value);
    }
}
