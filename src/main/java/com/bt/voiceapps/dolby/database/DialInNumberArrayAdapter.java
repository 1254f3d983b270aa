package com.bt.voiceapps.dolby.database;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.bt.voiceapps.dolby.R;

import java.util.List;

/**
 * Shows one dial-in number per row in the CheckedTextView dial_in_number. The toll-free item is
 * the header of the toll-free section: it has no check mark and cannot be chosen.
 */
public class DialInNumberArrayAdapter extends ArrayAdapter<String> {

    private static final int TYPE_NUMBER = 0;
    private static final int TYPE_HEADER = 1;

    private final LayoutInflater mInflator;
    private final int mLayoutId;
    private final String mTollFreeHeader;

    /**
     * @param context  Calling Context.
     * @param layoutId Row layout holding the CheckedTextView dial_in_number.
     * @param numbers  Numbers, with the toll-free header item before the toll-free numbers.
     */
    public DialInNumberArrayAdapter(Context context, int layoutId, List<String> numbers) {
        super(context, layoutId, numbers);
        mInflator = LayoutInflater.from(context);
        mLayoutId = layoutId;
        mTollFreeHeader = context.getString(R.string.toll_free);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return mTollFreeHeader.equals(getItem(position)) ? TYPE_HEADER : TYPE_NUMBER;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == TYPE_NUMBER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflator.inflate(mLayoutId, parent, false);
        }
        CheckedTextView number = (CheckedTextView) view.findViewById(R.id.dial_in_number);
        number.setText(getItem(position));
        if (getItemViewType(position) == TYPE_HEADER) {
            // Views are recycled only within their type, so the header alone loses the check mark.
            number.setCheckMarkDrawable(null);
        }
        return view;
    }
}
