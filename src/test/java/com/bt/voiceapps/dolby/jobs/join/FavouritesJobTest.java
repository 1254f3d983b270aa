/*
 * Adds, edits and joins a favourite meeting through the drawer's Favourites screens, and checks
 * the saves that are refused. Saving checks the passcode first, and three kinds of code raise an
 * error dialog and leave the stored list unchanged: an unknown code, a code already stored and an
 * SSO chair code. Stored favourites are read back through the app's data manager and through the
 * passcode screen's favourite list. That list opens the join options with the favourite's pin and
 * conference.
 */
package com.bt.voiceapps.dolby.jobs.join;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.ListView;

import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.btconferencing.MeetingHelper;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Favorite;
import com.bt.voiceapps.dolby.fragment.FavoriteDetailsFragment;
import com.bt.voiceapps.dolby.fragment.FavoritesFragment;
import com.bt.voiceapps.dolby.fragment.JoinMeetingOptionsFragment;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job: favourite meetings, added and edited from the drawer's Favourites and joined from the
 * passcode screen. Deleting the ticked ones is FavoritesAndPickersTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class FavouritesJobTest {

    @Rule
    public final JoinJobs mJobs = new JoinJobs();

    @Test
    public void favouriteIsCheckedAddedEditedAndJoinedFromThePasscodeScreen() throws Exception {
        mJobs.user("Alice Mobile", "alice@example.test");
        mJobs.start(null);
        mJobs.click(R.id.drawerItemFavorites);
        mJobs.shown(FavoritesFragment.class);

        // The server is asked first: a code it does not know is not saved.
        mJobs.click(R.id.btnAddFavorite);
        mJobs.shown(FavoriteDetailsFragment.class);
        mJobs.type(R.id.name_field, "Sales weekly");
        mJobs.type(R.id.passcode_field, "22229999");
        mJobs.click(R.id.meeting_btn_save);
        // Dismissing the dialog leaves the details screen open with the name still typed, so only
        // the passcode is retyped below.
        mJobs.answer(R.string.error_invalid_passcode_title, AlertDialog.BUTTON_POSITIVE);
        // An empty list shows the refused code was not stored.
        assertTrue(mJobs.mApp.getDataManager().getAllFavorites().isEmpty());

        mJobs.type(R.id.passcode_field, "22220002");
        mJobs.click(R.id.meeting_btn_save);
        ListView favourites = mJobs.shown(FavoritesFragment.class).getView().findViewById(R.id.favoritesList);
        // Tapping the saved row reopens its details with the passcode filled in.
        mJobs.clickRow(favourites, "Sales weekly");

        mJobs.shown(FavoriteDetailsFragment.class);
        assertEquals("22220002", mJobs.text(R.id.passcode_field));
        mJobs.type(R.id.name_field, "Sales team");
        mJobs.click(R.id.meeting_btn_save);
        JoinJobs.row(mJobs.shown(FavoritesFragment.class).getView().findViewById(R.id.favoritesList), "Sales team");
        List<Favorite> stored = mJobs.mApp.getDataManager().getAllFavorites();
        // One entry after renaming shows the save updated the existing favourite instead of adding
        // a second.
        assertEquals(1, stored.size());
        assertEquals("Sales team", stored.get(0).getName());

        mJobs.click(R.id.drawerItemJoinMeeting);
        mJobs.click(R.id.enter_passcode);
        // The passcode screen has its own favourite list; a tap there stands in for typing the
        // code.
        mJobs.clickRow(mJobs.view(R.id.favouriteList), "Sales team");
        Bundle args = mJobs.shown(JoinMeetingOptionsFragment.class).getArguments();
        assertEquals("22220002", args.getString(MeetingHelper.EXTRA_CONFERENCE_PIN));
        // The conference id matches the one seen for passcode 22220002 elsewhere, so the join used
        // the favourite's passcode.
        assertEquals("C101", args.getString(MeetingHelper.EXTRA_CONFERENCE_ID));
    }

    @Test
    public void savedCodeAndSsoChairCodeAreNotAdded() throws Exception {
        mJobs.user("Alice Mobile", "alice@example.test");
        // Stored straight through the data manager before start, so the duplicate already exists
        // when the form is filled.
        mJobs.mApp.getDataManager().saveFavorite(new Favorite("Board", "22220001"));
        mJobs.start(null);
        mJobs.click(R.id.drawerItemFavorites);
        mJobs.click(R.id.btnAddFavorite);
        mJobs.shown(FavoriteDetailsFragment.class);

        mJobs.type(R.id.name_field, "Board again");
        mJobs.type(R.id.passcode_field, "22220001");
        mJobs.click(R.id.meeting_btn_save);
        // A stored code raises its own already-exists title, separate from the invalid-passcode
        // one.
        mJobs.answer(R.string.favorite_already_exists_title, AlertDialog.BUTTON_POSITIVE);

        // An SSO account's chair code would need the chair's own sign-in.
        mJobs.type(R.id.passcode_field, "11130001");
        mJobs.click(R.id.meeting_btn_save);
        // The SSO chair code is refused with the same title as an unknown code.
        mJobs.answer(R.string.error_invalid_passcode_title, AlertDialog.BUTTON_POSITIVE);
        // Still one favourite, the pre-stored Board, so neither refused attempt added anything.
        assertEquals(1, mJobs.mApp.getDataManager().getAllFavorites().size());
    }
}
