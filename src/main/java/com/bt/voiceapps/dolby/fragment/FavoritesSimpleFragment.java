/*
 * Read-only favorites list used to look up a meeting: tapping a row reads that favorite's passcode
 * from the DataManager and passes it, with the user's stored email and name, to getMeetingDetails.
 * The cursor comes from a DatabaseLoader started once with initLoader, which reuses an existing
 * loader with id 0 instead of re-querying. The layout is the select_country_simple one, with its
 * simpleCountryList view.
 */
package com.bt.voiceapps.dolby.fragment;

import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.activity.Preferences;
import com.bt.voiceapps.dolby.database.DataManager;
import com.bt.voiceapps.dolby.database.DatabaseLoader;
import com.bt.voiceapps.dolby.database.FavoritesCursorAdapter;

public class FavoritesSimpleFragment extends MeetingFragment {

    private FavoritesCursorAdapter mAdapter;
    private DataManager mDataManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.select_country_simple, container, false) ;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // mApplication and mActivity are inherited fields, which is why super.onActivityCreated
        // runs first.
        mDataManager = mApplication.getDataManager();
        ListView favoritesList = (ListView) mActivity.findViewById(R.id.simpleCountryList);
        mAdapter = new FavoritesCursorAdapter(mActivity, null, true);
        favoritesList.setAdapter(mAdapter);
        favoritesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same tag rule as the editable list: the name view must carry the favorite id as
                // a Long.
                long favoriteId = (long) view.findViewById(R.id.favorite_name).getTag();
                // The email falls back from the chairperson email to the account email, and then
                // to an empty string.
                getMeetingDetails(mActivity,
                        mDataManager.getFavorite(favoriteId).getPasscode(),
                        Preferences.getStringPreference(mActivity, Preferences.PREF_CHAIRPERSON_EMAIL, Preferences.getStringPreference(mActivity, Preferences.PREF_EMAIL, "")),
                        Preferences.getStringPreference(mActivity, Preferences.PREF_NAME, ""),
                        0,
                        false);
            }
        });
        Bundle args = new Bundle();
        args.putSerializable(DatabaseLoader.EXTRA_DB_LOADER_OPERATION, DatabaseLoader.DB_OPERATION.FAVORITES);
        getLoaderManager().initLoader(0, args, this);
    }

    @Override
    public void onResume() {
        mActivity.setTitle(getString(R.string.favorite_find));
        super.onResume();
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
