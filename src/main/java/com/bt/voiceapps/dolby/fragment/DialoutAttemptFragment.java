/*
 * Shows the progress of a dial-out call and lets the user cancel it or go back to the main app.
 * onActivityCreated reads the chairperson flag, phone number and prefix from the fragment
 * arguments. It also finds the views in the host activity, wires the two buttons and sets the
 * initial "attempting" layout. For a participant who is not the chairperson, onResume schedules a
 * switch to a "waiting for chair" layout six seconds later. Cancel is handed to the host
 * DialoutActivity. Rejoin restarts MainActivity in a fresh task and finishes the current activity.
 */
package com.bt.voiceapps.dolby.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.activity.DialoutActivity;
import com.bt.voiceapps.dolby.activity.MainActivity;
import com.bt.voiceapps.dolby.btconferencing.MeetingHelper;
import com.bt.voiceapps.dolby.util.LogUtil;

import org.slf4j.Logger;

public class DialoutAttemptFragment extends GroupFragment{
    private Logger mLog = LogUtil.getLogger();

    /**
     * Stays false until onActivityCreated reads the argument, which defaults to false when absent;
     * onResume uses it to decide whether the waiting view is scheduled.
     */
    protected boolean mIsChairperson = false;

    private TextView mHeader;
    private TextView mSubHeader;
    private TextView mSubText;
    private TextView mNumber;
    private TextView mRejoinBtn;
    private TextView mCancelBtn;
    private ProgressBar mProgress;
    private Activity mActivity;
    private String mPhone;


    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dial_out_attempt, container, false);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Every view is looked up through the host activity rather than the fragment's own root,
        // so these ids must be unique across the activity's whole view hierarchy.
        mActivity = getActivity();
        mIsChairperson = getArguments().getBoolean(MeetingHelper.EXTRA_CHAIRPERSON, false);
        mPhone = getArguments().getString(DialOutMainFragment.NUMBER_TO_CALL);

        mHeader = (TextView) mActivity.findViewById(R.id.dialoutAttemptHeader);
        mSubHeader  = (TextView) mActivity.findViewById(R.id.dialoutSubHeader);
        mNumber = (TextView) mActivity.findViewById(R.id.dialoutNumber);
        mSubText = (TextView) mActivity.findViewById(R.id.dialoutAttemptSubtext);
        mProgress = (ProgressBar)mActivity.findViewById(R.id.accountUpdateProgressBar);

        mRejoinBtn = (TextView) mActivity.findViewById(R.id.btnJoinOtherMeeting);
        mRejoinBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnToMainApp();
            }
        });

        mCancelBtn = (TextView) mActivity.findViewById(R.id.btnCancel);
        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelDialout();
            }
        });

        //Display dialout number provided.
        String prefix = getArguments().getString(DialOutMainFragment.PREFIX);
        // The prefix is wrapped in parentheses and the number follows with no space, e.g. prefix
        // "44" and phone "2071234567" give "(44)2071234567".
        mNumber.setText("(" + prefix + ")" +mPhone);

        // Initial attempt state: sub-header and rejoin button hidden, cancel button and spinner
        // shown.
        mHeader.setText(R.string.dialout_attempt_header);
        mSubHeader.setVisibility(View.GONE);
        mRejoinBtn.setVisibility(View.GONE);
        mCancelBtn.setVisibility(View.VISIBLE);
        mProgress.setVisibility(View.VISIBLE);
    }

    private void cancelDialout() {
        mLog.debug("DialoutAttemptFragment::cancelDialout");

        // If the host is not a DialoutActivity the cast throws; that exception, like any thrown by
        // cancelDialout itself, is caught and only logged.
        try {
            ((DialoutActivity) mActivity).cancelDialout();
        } catch (Exception ignored) {
            mLog.debug("DialoutAttemptFragment::cancelDialout failed");
        }
    }


    private void returnToMainApp(){
        Intent intent = new Intent(mActivity, MainActivity.class);
        intent.setAction("com.bt.voiceapps.dolby.action.JOIN_VIA_SIP");
        // NEW_TASK together with CLEAR_TASK removes the existing task's activities, so
        // MainActivity starts as the root of a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        mActivity.finish();
    }

    /**
     * Success layout: success header and subtext, spinner and cancel hidden, rejoin button shown.
     */
    private void showConnected() {
        mHeader.setText(R.string.dialout_success_header);
        mSubText.setText(R.string.dialout_success_subtext);
        mProgress.setVisibility(View.GONE);
        mRejoinBtn.setVisibility(View.VISIBLE);
        mCancelBtn.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each onResume posts a fresh delayed runnable, so pausing and resuming several times
        // queues several switches.
        if(!mIsChairperson){
            // The delay is in milliseconds, so 6000 is six seconds.
            switchToWaitingView(6000);
        }
    }

    private void switchToWaitingView(long after){
        // The Handler binds to the looper of the calling thread; called from onResume, that is the
        // main thread, so the views are touched on the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delay can outlast the fragment being shown, so the views change only while
                // isVisible() is still true.
                if(isVisible()) {
                    mHeader.setText(R.string.dialout_waiting_for_chair);
                    mSubHeader.setVisibility(View.VISIBLE);
                    mSubText.setVisibility(View.GONE);
                    mNumber.setVisibility(View.VISIBLE);
                    mProgress.setVisibility(View.VISIBLE);
                    mRejoinBtn.setVisibility(View.GONE);
                    mCancelBtn.setVisibility(View.VISIBLE);
                }
            }
        }, after);
    }

    private void waitingForChairToJoin(){

    }
}
