package com.bt.voiceapps.dolby.database;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Meeting;
import com.bt.voiceapps.dolby.database.data.MeetingDao;
import com.bt.voiceapps.dolby.fragment.MultipleMeetmeListFragment;

/**
 * Cursor adapter for the stored meetings. Each row's tag is its Meeting, and the row's edit view
 * opens the meeting for editing.
 */
public class MeetingsCursorAdapter extends CursorAdapter {

    private final LayoutInflater mInflator;
    private final MultipleMeetmeListFragment mFragment;

    /**
     * @param context  Calling Context.
     * @param c        Meetings cursor in MeetingDao.getCursor's column order.
     * @param flags    CursorAdapter flags.
     * @param fragment The list that handles the edit action.
     */
    public MeetingsCursorAdapter(Context context, Cursor c, int flags, MultipleMeetmeListFragment fragment) {
        super(context, c, flags);
        mInflator = LayoutInflater.from(context);
        mFragment = fragment;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mInflator.inflate(R.layout.meeting_list_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final Meeting meeting = MeetingDao.buildMeeting(cursor);
        view.setTag(meeting);
        ((TextView) view.findViewById(R.id.meeting_topic)).setText(meeting.getTopic());
        ((TextView) view.findViewById(R.id.meeting_passcode)).setText(meeting.getChairPasscode());
        view.findViewById(R.id.meeting_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFragment.editAccount(meeting);
            }
        });
    }
}
