/*
 * Shows the stored favorites in a cursor-backed list and lets the user open one for editing, start
 * adding a new one, or delete the checked ones. onActivityCreated wires the adapter, the row and
 * add-button listeners and the scroll handling. onResume restarts the database loader, so the list
 * is re-queried each time the fragment comes back to the front, and onLoadFinished and
 * onLoaderReset hand the cursor to the adapter. Deleting takes two steps: the action bar item
 * opens a confirmation dialog targeted at this fragment, and its answer returns through
 * onActivityResult under DELETE_REQ_CODE. Navigation to the details screen goes through the
 * hosting activity's callback held by GroupFragment.
 */
package com.bt.voiceapps.dolby.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.bt.voiceapps.dolby.DolbyApplication;
import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Favorite;
import com.bt.voiceapps.dolby.database.DataManager;
import com.bt.voiceapps.dolby.database.DatabaseLoader;
import com.bt.voiceapps.dolby.database.FavoritesCursorAdapter;

import java.util.Iterator;
import java.util.Map;

/**
 * Fragment displays and lets user modify favorites.
 *
 * Favorites are displayed as a list of Favorite rows. Favorites can be added and deleted.
 *
 * Delete uses a confirmation check.
 *
 * Hosting activity must implement ActivityCallback.
 *
 */


public class FavoritesFragment extends GroupFragment {

    /**
     * Passed both to the dialog and to setTargetFragment; onActivityResult ignores results that
     * carry any other request code.
     */
    private static final int DELETE_REQ_CODE = 100;

    /**
     * Bundle keys sent with navigation to the details screen: the favorite id (edit only) and the
     * operation text, either favorite_edit or favorite_add. These fields are public and not final.
     */
    public static String EXTRA_FAVORITE_ID = "com.bt.voiceapps.dolby.activity.EXTRA_FAVORITE_ID";
    public static String EXTRA_FAVORITE_OPERATION =  "com.bt.voiceapps.dolby.activity.EXTRA_FAVORITE_OPERATION";

    private View mAddButon;
    private Animation slideUp;
    private Animation slideDown;
    /**
     * First visible row index from the previous scroll callback, starting at 0; comparing it with
     * the new index gives the scroll direction.
     */
    private int mLastFirstVisibleItem;
    private Activity mActivity;
    private ListView mFavoritesList;
    /**
     * Besides showing rows, the adapter keeps the checked-state map, keyed by favorite id, that
     * the delete flow reads and prunes.
     */
    FavoritesCursorAdapter mAdapter;
    private DialogFragment mDialogFragment;
    private DataManager mDataManager;

    public FavoritesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.favorites_list, container, false) ;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = getActivity();
        // Shared DataManager from the application object, used here only for deletes.
        mDataManager = ((DolbyApplication) getActivity().getApplication()).getDataManager();
        setHasOptionsMenu(true);

        // Looked up through the activity, not this fragment's own view, so these ids must resolve
        // in the activity's layout once onActivityCreated runs.
        mAddButon = mActivity.findViewById(R.id.btnAddFavorite);
        slideUp = AnimationUtils.loadAnimation(mActivity, R.anim.slide_up);
        slideDown = AnimationUtils.loadAnimation(mActivity, R.anim.slide_down);

        mFavoritesList = (ListView) mActivity.findViewById(R.id.favoritesList);
        // Built with no cursor; rows appear only after the loader delivers one to onLoadFinished.
        mAdapter = new FavoritesCursorAdapter(mActivity, null, false);
        mFavoritesList.setAdapter(mAdapter);

        mFavoritesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id comes from the tag on the row's name view, not from the id argument, so
                // the adapter must have tagged that view with a Long or this cast fails.
                long favoriteId = (long) view.findViewById(R.id.favorite_name).getTag();
                Bundle args = new Bundle();
                args.putLong(EXTRA_FAVORITE_ID, favoriteId);
                args.putString(EXTRA_FAVORITE_OPERATION, getString(R.string.favorite_edit));
                getActivityCallback().onNextFragmentSelected(FragmentId.FRAGMENT_FAVORITE_DETAILS, args);
            }
        });

        // Hides the add button while scrolling down the list and brings it back when scrolling up.
        // Example: previous first row 3, now 5, so the button slides down and goes GONE; a later
        // callback with 4 makes it VISIBLE again with slideUp. The visibility checks stop the
        // animation replaying on each callback in the same direction.
        mFavoritesList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                if (mLastFirstVisibleItem < firstVisibleItem) {
                    if (mAddButon.getVisibility() == View.VISIBLE) {
                        mAddButon.startAnimation(slideDown);
                        mAddButon.setVisibility(View.GONE);
                    }
                }

                if (mLastFirstVisibleItem > firstVisibleItem) {
                    if (mAddButon.getVisibility() == View.GONE) {
                        // Made visible before the animation starts so the slide-up is drawn; the
                        // hide branch does the reverse, animating first and then setting GONE.
                        mAddButon.setVisibility(View.VISIBLE);
                        mAddButon.startAnimation(slideUp);
                    }
                }
                // Updated on every callback, equal index included, so the next comparison is
                // against the latest position.
                mLastFirstVisibleItem = firstVisibleItem;
            }
        });

        // Adding sends only the operation text; no favorite id is put in the bundle.
        mAddButon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle args = new Bundle();
                args.putString(EXTRA_FAVORITE_OPERATION, getString(R.string.favorite_add));
                getActivityCallback().onNextFragmentSelected(FragmentId.FRAGMENT_FAVORITE_DETAILS, args);
            }
        });
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu items for use in the action bar
        inflater.inflate(R.menu.favorites, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        if (item.getItemId() == R.id.delete) {
            // The map can hold false entries for rows that were unchecked, so the dialog opens
            // only if at least one entry is true.
            if (mAdapter.getCheckedItemMap().containsValue(true)) {
                showDeleteConfirmationDialog();
            } else {
                Toast.makeText(mActivity, "Please select one or more Favorites to delete", Toast.LENGTH_LONG).show();
            }
        }
        // Returns true for every menu item, not only delete.
        return true;
    }

    /**
     * Cancel is the first button and OK the second, matching the check for
     * DIALOG_BUTTON_TWO_PRESSED in onActivityResult.
     */
    protected void showDeleteConfirmationDialog() {

        mDialogFragment = CustomDialogFragment.newInstance(
                CustomDialogFragment.TWO_BUTTON_DIALOG,
                DELETE_REQ_CODE,
                getString(R.string.favorite_delete_confirmation_title),
                getString(R.string.favorite_delete_confirmation_message),
                getString(R.string.cancel),
                getString(R.string.btn_ok));


        // Setting the target fragment is what routes the dialog's result back into
        // onActivityResult here.
        mDialogFragment.setTargetFragment(this, DELETE_REQ_CODE);
        mDialogFragment.show(mActivity.getFragmentManager().beginTransaction(), "dialog");
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == DELETE_REQ_CODE) {
            // Only the second button (OK) deletes. Any other result leaves the checked items as they
            // are.
            if (resultCode == CustomDialogFragment.DIALOG_BUTTON_TWO_PRESSED) {
                // Deleted entries are removed through the iterator, so the map can change during
                // the loop without a ConcurrentModificationException; unchecked entries stay in
                // the map.
                Iterator<Map.Entry<Long, Boolean>> iter = mAdapter.getCheckedItemMap().entrySet().iterator();
                // One Favorite object is reused for every delete, with only its id changed each
                // time.
                Favorite favorite = new Favorite(null,null);
                while (iter.hasNext()) {
                    Map.Entry<Long, Boolean> entry = iter.next();
                    if (entry.getValue()) {
                        favorite.setId(entry.getKey());
                        mDataManager.deleteFavorite(favorite);
                        iter.remove();
                    }
                }
                // Re-queries so the deleted rows disappear from the list.
                refreshFavourites();
            }
        }
    }

    /**
     * restartLoader with id 0 drops any earlier data and runs a fresh query;
     * GroupFragment.onCreateLoader builds the DatabaseLoader from these args.
     */
    private void refreshFavourites() {
        Bundle args = new Bundle();
        args.putSerializable(DatabaseLoader.EXTRA_DB_LOADER_OPERATION, DatabaseLoader.DB_OPERATION.FAVORITES);
        getLoaderManager().restartLoader(0, args, this);
    }

    @Override
    public void onResume() {
        mActivity.setTitle(getString(R.string.drawer_item_favorites));
        super.onResume();
        refreshFavourites();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }
}
