/*
 * Edits the topic of a saved meeting. newInstance stores the meeting's database id in the fragment
 * arguments, and onActivityCreated loads that meeting through the application's DataManager and
 * fills the topic field and the two passcode fields. Save writes the edited topic back with
 * updateMeeting and returns; Cancel returns without writing.
 */
package com.bt.voiceapps.dolby.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bt.voiceapps.dolby.DolbyApplication;
import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Meeting;
import com.bt.voiceapps.dolby.database.DataManager;

public class MultipleMeetmeEditFragment extends GroupFragment {

    /**
     * Public key other screens can use for a meeting id. newInstance stores the id under the
     * private KEY_MEETING_ID, which is the key onActivityCreated reads.
     */
    public static final String EXTRA_MEETING_ID = "com.bt.voiceapps.dolby.fragment.EXTRA_MEETING_ID";
    private static final String KEY_MEETING_ID = "com.bt.voiceapps.dolby.fragment.KEY_MEETING_ID";
    private DataManager mDb;
    private ViewGroup rootView;

    public static MultipleMeetmeEditFragment newInstance(long meetingId) {
        MultipleMeetmeEditFragment f = new MultipleMeetmeEditFragment();

        // A newly built fragment has no arguments yet, so a fresh Bundle is created here.
        Bundle args = f.getArguments();

        if (args == null) {
            args = new Bundle();
        }
        args.putLong(KEY_MEETING_ID, meetingId);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = (ViewGroup) inflater.inflate(R.layout.meeting_edit, container, false);
        return this.rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mDb = ((DolbyApplication) getActivity().getApplication()).getDataManager();

        // If no meeting matches the id, mtg is null: the fields stay empty and Save stays
        // disabled.
        final Meeting mtg = mDb.getMeeting(getArguments().getLong(KEY_MEETING_ID));
        final TextView topic = (TextView) rootView.findViewById(R.id.accountNickname);

        Button btnSave = (Button) this.rootView.findViewById(R.id.btnSave);
        // Save starts disabled and is enabled only after a meeting has been loaded, so the button
        // cannot update a null meeting.
        btnSave.setEnabled(false);
        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (topic.getText().toString() != null) {
                    mtg.setTopic(topic.getText().toString());
                    mDb.updateMeeting(mtg);
                    goBack();
                }
            }
        });

        if (mtg != null) {
            topic.setText(mtg.getTopic());
            ((TextView) rootView.findViewById(R.id.chairpersonCode)).setText(mtg.getChairPasscode());
            ((TextView) rootView.findViewById(R.id.participantCode)).setText(mtg.getParticipantPasscode());
            btnSave.setEnabled(true);
        }


        this.rootView.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
    }


}
