/*
 * Exercises the SIP invite dialog and presentations on a video call that the VideoJobs rule has
 * joined. The chair tests enter or pick an endpoint, check that the server's conference gains a
 * VIDEO user and that the app's SIP history keeps it, and retry from the history after the server
 * stops. They also pick saved names from the drop-down after the screen's state is written to a
 * parcel. The participant test has the video engine start and stop a remote presentation, shares
 * an image picked from the gallery, and sees a lock set on the server appear in the menu. invite,
 * alert and pick wrap the dialog and list lookups.
 */
package com.bt.voiceapps.dolby.jobs.video;

import static com.bt.voiceapps.dolby.TestServer.await;
import static com.bt.voiceapps.dolby.TestServer.idle;
import static com.bt.voiceapps.dolby.TestServer.until;
import static com.bt.voiceapps.dolby.jobs.video.VideoJobs.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.TestServer;
import com.bt.voiceapps.dolby.activity.InVideoMeetingActivity;
import com.bt.voiceapps.dolby.database.DataManager;
import com.bt.voiceapps.dolby.video.engine.VideoEngine;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Jobs: inviting a video system into the video meeting by SIP, and presentations in the meeting.
 */
@RunWith(RobolectricTestRunner.class)
public class SipInviteAndPresentationTest {

    @Rule
    public final VideoJobs mJobs = new VideoJobs();

    @Test
    public void chairCallsInAnEndpointThatIsRememberedAndIsOfferedRetryOnFailure() {
        InVideoMeetingActivity call = mJobs.joinVideo(VideoJobs.CHAIR_CODE);
        menu(call, R.id.videoSipInvite);
        AlertDialog invite = invite(call);
        // With both fields still empty, the call button is disabled.
        assertFalse(invite.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((TextView) invite.findViewById(R.id.sip_name)).setText("Board Room");
        ((TextView) invite.findViewById(R.id.sip_uri)).setText("sip:board@video.example.test");
        invite.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Polls the server's conference until its User array holds an entry named Board Room;
        // returning null keeps the wait going.
        JsonObject endpoint = await(() -> {
            for (JsonElement user : mJobs.conference().getAsJsonArray("User"))
                if (user.getAsJsonObject().get("name").getAsString().equals("Board Room"))
                    return user.getAsJsonObject();
            return null;
        });
        assertEquals("board@video.example.test", endpoint.get("phone").getAsString());
        assertEquals("VIDEO", endpoint.get("lineType").getAsString());
        alert(call, "Calling Board Room");
        // The history then holds exactly the one name and address pair that was called.
        assertEquals(Collections.singletonList(Pair.create("Board Room", "board@video.example.test")),
                mJobs.mApp.getDataManager().getSipHistory(5));

        // Calling it again from the history while the server cannot be reached.
        menu(call, R.id.videoSipInvite);
        ListView history = invite(call).findViewById(R.id.sip_history_list);
        // Stopping the server before the history tap makes the invite request fail, so the error
        // alert shows. Confirming it reopens the invite with both fields filled from the failed
        // attempt.
        mJobs.mServer.stop();
        history.performItemClick(history.getAdapter().getView(0, null, history), 0, 0);
        alert(call, call.getString(R.string.sip_join_error_title)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        invite = invite(call);
        assertEquals("Board Room", ((TextView) invite.findViewById(R.id.sip_name)).getText().toString());
        assertEquals("board@video.example.test", ((TextView) invite.findViewById(R.id.sip_uri)).getText().toString());
    }

    @Test
    public void chairPicksAnEarlierEndpointByNameAndTheInviteOutlivesSavedState() {
        DataManager db = mJobs.mApp.getDataManager();
        // Two names share one address and the third has its own. pick(name, 2) below expects Room
        // C at index 2 of the full list.
        db.saveSipDetails("Room A", "a@video.example.test");
        db.saveSipDetails("Room B", "a@video.example.test");
        db.saveSipDetails("Room C", "c@video.example.test");
        InVideoMeetingActivity call = mJobs.joinVideo(VideoJobs.CHAIR_CODE);
        menu(call, R.id.videoSipInvite);
        AlertDialog invite = invite(call);

        // The phone keeps the screen's state while the invite is open.
        Bundle state = new Bundle();
        // Saving the state and writing the bundle to a parcel is what happens when the screen goes
        // to the background with the invite open. The write throws if the bundle holds a value it
        // cannot parcel.
        mJobs.mCall.saveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // Only the write matters here, so the parcel is recycled without being read back.
        parcel.recycle();

        // Picked from the whole list, then from the names that match what was typed.
        AutoCompleteTextView name = invite.findViewById(R.id.sip_name);
        TextView uri = invite.findViewById(R.id.sip_uri);
        pick(name, 2);
        assertEquals("c@video.example.test", uri.getText().toString());
        // The URI is cleared so the second pick must fill it again. Typing Room C narrows the
        // adapter to one match, which the wait checks before index 0 is picked.
        uri.setText("");
        name.setText("Room C");
        until(() -> name.getAdapter().getCount() == 1);
        pick(name, 0);
        assertEquals("c@video.example.test", uri.getText().toString());
    }

    /** Picks a suggestion of the field as a user taps it in its drop-down list. */
    private static void pick(AutoCompleteTextView field, int position) {
        // Opens the suggestion popup and fetches its list. Clicking the row view built for that
        // position runs the item-click listener as a tap would, which fills the name and the URI.
        field.showDropDown();
        ListView list = shadowOf(TestServer.app()).getLatestListPopupWindow().getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void participantSeesThePresentationWhileItRunsSharesAChosenImageAndSeesTheLock() {
        InVideoMeetingActivity call = mJobs.joinVideo(VideoJobs.PARTICIPANT_CODE);
        VideoEngine engine = VideoEngine.connected();
        ColorDrawable slide = new ColorDrawable(Color.BLUE);
        // The engine reports a remote presentation and one frame. After idle the view must show
        // that exact drawable with the roster hidden, and stopping the presentation restores the
        // roster.
        engine.remotePresentation(true, "Bob Remote");
        engine.remotePresentationFrame(slide);
        idle();
        assertEquals(View.VISIBLE, call.findViewById(R.id.presentaion_view).getVisibility());
        assertSame(slide, ((ImageView) call.findViewById(R.id.presentation)).getDrawable());
        assertEquals(View.GONE, call.findViewById(R.id.roster_view_container).getVisibility());

        engine.remotePresentation(false, "Bob Remote");
        idle();
        assertEquals(View.GONE, call.findViewById(R.id.presentaion_view).getVisibility());
        assertEquals(View.VISIBLE, call.findViewById(R.id.roster_view_container).getVisibility());

        // Read access is granted first, so the share menu item starts the image picker directly.
        shadowOf(mJobs.mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        menu(call, R.id.screenShare);
        ShadowActivity.IntentForResult pick = shadowOf(call).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        Uri image = Uri.parse("content://media/external/images/media/7");
        // Returning RESULT_OK with the image URI as the picker's result must make the engine
        // present and send that same URI.
        shadowOf(call).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
        assertTrue(engine.isPresenting());
        assertEquals(image, engine.getSentImage());

        // The chair locks the meeting elsewhere; the participant's menu shows it.
        assertFalse(menu(call).findItem(R.id.confMtgIsLocked).isVisible());
        // The lock item starts hidden; locking on the server must show it with no action from the
        // participant.
        mJobs.mServer.setProperty(VideoJobs.CONF, "locked", "true");
        until(() -> menu(call).findItem(R.id.confMtgIsLocked).isVisible());
    }

    /** The SIP invite dialog, once shown. */
    private static AlertDialog invite(Activity call) {
        // Looked up on the given activity by the tag sipJoinDialog.
        return VideoJobs.dialog(call, "sipJoinDialog");
    }

    /** The alert with the given title, once shown. */
    private static AlertDialog alert(Activity call, String title) {
        // Polls until the newest alert dialog is showing with exactly this title, so an older or
        // dismissed alert does not match.
        return await(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != null && latest.isShowing() && title.equals(shadowOf(latest).getTitle().toString()) ? latest : null;
        });
    }
}
