/*
 * Shows countries from a cursor as "name (prefix)" with an icon on the left, built by
 * CountryDao.buildCountry from the row at the cursor's current position. newView inflates a row,
 * caches its TextView in a ViewHolder tag and fills it; bindView refills recycled rows through the
 * same populateView.
 */
package com.bt.voiceapps.dolby.database;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Country;
import com.bt.voiceapps.dolby.database.data.CountryDao;

public class SimpleCountryCursorAdapter extends CursorAdapter {
	private static class ViewHolder {
		protected final TextView name;

		public ViewHolder(TextView name) {
			this.name = name;
		}
	}

	private final LayoutInflater mInflator;

	public SimpleCountryCursorAdapter(Context context, Cursor cursor) {
		super(context, cursor, true);
		mInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor) {
		populateView(context, view, cursor);
	}

	private void populateView(Context context, View view, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		if (cursor != null && !cursor.isClosed()) {
			Country country = CountryDao.buildCountry(cursor);
			holder.name.setText(country.getName() + " (" + country.getPrefix() + ")");
			// Resolved by drawable name at runtime; getIdentifier returns 0 when no drawable
			// matches, and 0 sets no left icon.
			int iconId = context.getResources().getIdentifier(country.getIconName(), "drawable", context.getPackageName());
			holder.name.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final View listItem = mInflator.inflate(R.layout.country_list_item_simple, parent, false);
		TextView name = (TextView) listItem.findViewById(R.id.name);
		listItem.setTag(new ViewHolder(name));
		populateView(context, listItem, cursor);
		return listItem;
	}
}
