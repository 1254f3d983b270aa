package com.bt.voiceapps.dolby.database;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Favorite;
import com.bt.voiceapps.dolby.database.data.FavoritesDao;

import java.util.HashMap;
import java.util.Map;

/**
 * Cursor adapter for the favourites lists. favorite_name carries the favourite id as a Long tag.
 * Unless simple, each row has a checkbox whose state is kept by favourite id.
 */
public class FavoritesCursorAdapter extends CursorAdapter {

    private final LayoutInflater mInflator;
    private final boolean mSimple;
    private final Map<Long, Boolean> mCheckedItems = new HashMap<>();

    /**
     * @param context Calling Context.
     * @param c       Favourites cursor (_id, name, passcode), or null until loaded.
     * @param simple  true for rows without a checkbox.
     */
    public FavoritesCursorAdapter(Context context, Cursor c, boolean simple) {
        super(context, c, 0);
        mInflator = LayoutInflater.from(context);
        mSimple = simple;
    }

    /**
     * Ticked state by favourite id. Unticked rows may be present with false.
     */
    public Map<Long, Boolean> getCheckedItemMap() {
        return mCheckedItems;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mInflator.inflate(mSimple ? R.layout.favorite_list_item_simple : R.layout.favorite_list_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final Favorite favorite = FavoritesDao.buildFavorite(cursor);
        TextView name = (TextView) view.findViewById(R.id.favorite_name);
        name.setText(favorite.getName());
        name.setTag(Long.valueOf(favorite.getId()));
        ((TextView) view.findViewById(R.id.favorite_passcode)).setText(favorite.getPasscode());

        if (!mSimple) {
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.favorite_checkbox);
            // Cleared first so that rebinding a recycled row does not record the old row's state.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(Boolean.TRUE.equals(mCheckedItems.get(favorite.getId())));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mCheckedItems.put(favorite.getId(), isChecked);
                }
            });
        }
    }
}
