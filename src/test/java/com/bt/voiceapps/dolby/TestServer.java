package com.bt.voiceapps.dolby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bt.voiceapps.dolby.btconferencing.api.BTConferencingAuthHelper;
import com.bt.voiceapps.dolby.btconferencing.api.MeetingResultResponse;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Meeting;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import stubs.conferencing.ConferencingStubServer;

/**
 * What the tests share: the conferencing server stand-in on the seed data with the app pointed at
 * it, waiting on the main looper while the server answers on real threads, and the steps several
 * jobs take.
 */
public final class TestServer {

    private TestServer() {
    }

    public static DolbyApplication app() {
        return (DolbyApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the stand-in on a free port, with its regional listener (127.0.0.2:80, one server at a
     * time) if asked, and points the app at it.
     */
    public static ConferencingStubServer start(boolean regional) throws IOException {
        ConferencingStubServer server = new ConferencingStubServer(
                ConferencingStubServer.options().port(0).connectDelayMs(0).regional(regional));
        server.start();
        app().setDefaultBaseUrl(server.baseUrl());
        return server;
    }

    /** Runs what is due on the main looper, its clock moved on by 50 ms. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * The server, the pollers and the background tasks answer on real threads and the replies run
     * on the main looper, so this idles it, its clock following real time, until the value is there
     * (not null and not false), at most 60 s.
     */
    public static <T> T await(Supplier<T> value) {
        for (int i = 0; i < 1200; i++) {
            idle();
            T result = value.get();
            if (result != null && !Boolean.FALSE.equals(result))
                return result;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    public static void until(BooleanSupplier condition) {
        await(condition::getAsBoolean);
    }

    /** The intent of the next screen the app started, which must be of the given class. */
    public static Intent next(Class<? extends Activity> type) {
        Intent intent = await(() -> shadowOf(app()).getNextStartedActivity());
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Clicks a view as a user can: only a shown and enabled one. */
    public static void click(View view) {
        assertTrue("not shown or not enabled: " + view, view.isShown() && view.isEnabled());
        view.performClick();
        idle();
    }

    /** Waits for the activity's button stack dialog with the tag and taps an option, as a user does. */
    public static void choose(Activity activity, String tag, int option) {
        ListView options = await(() -> {
            DialogFragment shown = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
            return shown == null || shown.getDialog() == null ? null : (ListView) shown.getDialog().findViewById(R.id.buttonList);
        });
        options.performItemClick(options.getAdapter().getView(option, null, options), option, option);
        idle();
    }

    /** Re-creates one of the shown screens, as turning the phone does, and gives the new one. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T recreate(List<ActivityController<?>> screens, T screen) {
        for (ActivityController<?> controller : screens)
            if (controller.get() == screen)
                return (T) controller.recreate().get();
        throw new AssertionError("not shown: " + screen);
    }

    /** Connects the phone to a network of the given ConnectivityManager type, or to none with null. */
    public static void network(Integer type) {
        NetworkInfo info = type == null ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    /** The roster row that shows the name, or null while the roster lists none. */
    public static View rosterRow(Activity screen, String name) {
        ListView list = screen.findViewById(R.id.participantList);
        ListAdapter adapter = list == null ? null : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView rowName = row.findViewById(R.id.roster_name);
            if (rowName != null && name.contentEquals(rowName.getText()))
                return row;
        }
        return null;
    }

    /**
     * Looks the meeting up as the app does; with the chair's e-mail this makes the device the
     * meeting's chair on the server.
     */
    public static Meeting findMeeting(Activity activity, String code, String email) {
        AtomicReference<Meeting> found = new AtomicReference<>();
        new BTConferencingAuthHelper(activity).findMeeting(code, email, null, new Callback<MeetingResultResponse>() {
            @Override
            public void success(MeetingResultResponse response, Response httpResponse) {
                found.set(response.getMeetingResult().getMeeting());
            }

            @Override
            public void failure(RetrofitError error) {
                throw new AssertionError("find failed", error);
            }
        });
        return await(found::get);
    }
}
