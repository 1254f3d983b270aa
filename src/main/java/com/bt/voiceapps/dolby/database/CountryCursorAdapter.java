package com.bt.voiceapps.dolby.database;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.CursorAdapter;

import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Country;
import com.bt.voiceapps.dolby.database.data.CountryDao;

/**
 * Cursor adapter class for select country list
 */
public class CountryCursorAdapter extends CursorAdapter {

	private final LayoutInflater mInflator;


	/**
	 * Constructor.
	 *
	 * @param context Calling Context.
	 * @param c			 Cursor object to get View values from.
	 */
	public CountryCursorAdapter(Context context, Cursor c) {
		// autoRequery is true, so the adapter requeries the cursor whenever its content changes.
		super(context, c, true);

		// Setup our layout inflater
		mInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		populateView(context, view, cursor);
	}

	/**
	 * Sets the view values in the views associated.
	 * 
	 * @param context Calling Context.
	 * @param view Views to set values in.
	 * @param cursor Cursor with view values.
	 */
	private void populateView(Context context, View view, Cursor cursor) {

		// Every view passed here must come from newView, which sets this tag; a view without it
		// fails at holder.name below.
		ViewHolder holder = (ViewHolder) view.getTag();

		// Check for nothing to process
		if (cursor == null || cursor.isClosed()) {
			// With a null or closed cursor, a recycled view keeps the text and flag of the country
			// it showed before.
			return;
		}

		// Build the country object and set its values
		Country country = CountryDao.buildCountry(cursor);
		// Set the name
		holder.name.setText(country.getName() + " (" + country.getPrefix() + ")");

		// The icon name must match a drawable resource name. getIdentifier returns 0 when none
		// matches, and 0 below means no flag is drawn.
		int iconId = context.getResources().getIdentifier(country.getIconName(), "drawable", context.getPackageName());

		// Set the flag icon
		holder.name.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
	}
	
	
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		// Create a new view
		CheckedTextView name;
		View view = mInflator.inflate(R.layout.country_list_item, parent, false);
		// The layout must hold a CheckedTextView with id name. The holder is set as the tag before
		// populateView because populateView reads it back from the tag.
		name  = (CheckedTextView) view.findViewById(R.id.name);

		// Create a view holder and associate the sub views to the holder object 
		// then set the view holder as the tag on the view
		ViewHolder holder = new ViewHolder(name);
		// Add the view holder a tag on the view
		view.setTag(holder);
		// Populate the view values
		populateView(context, view, cursor);

		return view;
	}

	/**
	 * Class to hold sub views so the view lookup don't have to be done
	 * by the findViewById() method
	 */
	private static class ViewHolder {

		protected final CheckedTextView name;

		public ViewHolder(CheckedTextView name) {
			super();
			this.name = name;
		}
	}
}
