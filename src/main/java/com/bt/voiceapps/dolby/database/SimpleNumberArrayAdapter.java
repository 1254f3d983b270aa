/*
 * Shows phone number strings, one per row, writing each into the R.id.number TextView of the
 * layout given to the constructor.
 */
package com.bt.voiceapps.dolby.database;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bt.voiceapps.dolby.R;

import java.util.List;

public class SimpleNumberArrayAdapter extends ArrayAdapter<String> {

	private final LayoutInflater mInflator;
	private List<String> mNumbers;
	private int mTextViewResourceId;

	public SimpleNumberArrayAdapter(Context context, int textViewResourceId, List<String> numbers) {
		super(context, textViewResourceId, numbers);
		mInflator = LayoutInflater.from(context);
		mNumbers = numbers;
		mTextViewResourceId = textViewResourceId;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// The constructor's resource id is the whole row layout, so it must contain a TextView
			// with id number.
			view = mInflator.inflate(mTextViewResourceId, null);
		}
		// Recycled views must be rebound to the current position
		TextView textView = (TextView) view.findViewById(R.id.number);
		textView.setText(mNumbers.get(position));
		return view;
	}
}
