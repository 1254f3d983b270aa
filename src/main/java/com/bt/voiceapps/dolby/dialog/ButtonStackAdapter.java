/*
 * List adapter that draws each string as a button-like row. Optional per-row flags make a row
 * disabled, with a grey background and no clicks, or give it red text.
 */
package com.bt.voiceapps.dolby.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bt.voiceapps.dolby.R;

class ButtonStackAdapter extends ArrayAdapter<String> {

    String[] mItems;
    boolean[] mItemsDisabled;
    boolean[] mItemsRed;
    Activity mActivity;

    public ButtonStackAdapter(Activity activity, String[] items, boolean[] items_disabled, boolean [] items_red) {
        super(activity, R.layout.dialog_button_item, items);
        mActivity = activity;
        mItems = items;
        // A null flag array is replaced by an all-false array as long as items, which means every
        // row is enabled and black. A non-null array must be at least as long as items, or getView
        // and isEnabled index past its end.
        if (items_disabled == null) {
            mItemsDisabled = new boolean[mItems.length];
        } else {
            mItemsDisabled = items_disabled;
        }
        if (items_red == null) {
            mItemsRed = new boolean[mItems.length];
        } else {
            mItemsRed = items_red;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = mActivity.getLayoutInflater();
        View row = convertView;
        // Rows are recycled through convertView, so the text colour and the background are set on
        // every call. Otherwise a reused row would keep the previous row's state.
        if (row == null) {
            row = inflater.inflate(R.layout.dialog_button_item, null);
        }
        TextView title = row.findViewById(R.id.title);
        title.setText(mItems[position]);
        if (mItemsRed[position]) {
            title.setTextColor(row.getResources().getColor(R.color.dolbyRed));
        }
        else {
            title.setTextColor(row.getResources().getColor(R.color.black));
        }
        View background = row.findViewById(R.id.background);
        background.setBackgroundColor(mItemsDisabled[position] ? Color.LTGRAY : Color.TRANSPARENT);
        title.setEnabled(!mItemsDisabled[position]);
        return row;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows reported as not enabled get no click delivered by the ListView.
        return !mItemsDisabled[position];
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }
}
