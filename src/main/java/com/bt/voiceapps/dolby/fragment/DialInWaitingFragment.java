/*
 * Shows a waiting screen with a visible progress bar and a Leave button that asks the hosting
 * activity to switch back to the main fragment.
 */
package com.bt.voiceapps.dolby.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bt.voiceapps.dolby.R;

public class DialInWaitingFragment extends GroupFragment {

    private Activity mActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dial_in_waiting, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mActivity = getActivity();

        // Set button behaviour
        final Button leaveButton = (Button) mActivity.findViewById(R.id.btnLeave);

        leaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leaveMeeting();
            }

        });

        TextView header = (TextView) mActivity.findViewById(R.id.dialoutAttemptHeader);

        final ProgressBar progress = (ProgressBar) mActivity.findViewById(R.id.accountUpdateProgressBar);
        // Made visible each time the activity is created, whatever the layout's initial
        // visibility.
        progress.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing when no activity callback is available; otherwise asks it to show FRAGMENT_MAIN
     * with no arguments.
     */
    private void leaveMeeting() {
        ActivityCallback cb = getActivityCallback();
        if (cb == null)
            return;
        cb.onNextFragmentSelected(FragmentId.FRAGMENT_MAIN, null);
    }

}
