/*
 * Base for fragments hosted by an activity that implements ActivityCallback: the activity is
 * captured as the callback on attach and cleared on detach, and subclasses navigate through it. As
 * cursor LoaderCallbacks it builds a DatabaseLoader from the args bundle given to initLoader or
 * restartLoader, and leaves finish and reset empty for subclasses to override. It also has helpers
 * to style a pair of text views, to enable or disable views, and to add a dialog fragment.
 */
package com.bt.voiceapps.dolby.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.TextView;

import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.database.DatabaseLoader;
import com.bt.voiceapps.dolby.exception.Defect;
import com.bt.voiceapps.dolby.util.LogUtil;

public class GroupFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>{
	

    /**
     * Null before onAttach and after onDetach; package-visible, so subclasses may use it directly.
     */
    ActivityCallback mActivityCallback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host without the interface fails with a Defect as soon as the fragment attaches, not
        // at its first navigation.
        try {
            mActivityCallback = (ActivityCallback) activity;
        } catch (ClassCastException e) {
            throw new Defect(String.format("Activity: [%s] does not implement callback interface", activity.toString()));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once cleared, getActivityCallback returns null; goBack checks for this, while other
        // callers do not.
        mActivityCallback = null;
    }

    public ActivityCallback getActivityCallback() {
        return mActivityCallback;
    }

    public void goBack() {
        if (mActivityCallback != null) {
            // LAST_FRAGMENT with null args is the request to return to the previous screen.
            mActivityCallback.onNextFragmentSelected(FragmentId.LAST_FRAGMENT, null);
        }
    }

    /**
     * In error mode the part2 strings are shown whole in ErrorText style; otherwise each part1
     * string gets HeaderText up to two characters before its first "(" and ComplimentaryText from
     * the "(" to the end, or HeaderText on all of it when there is no "(". Example: "Call, (UK)"
     * has "(" at 6, so "Call" (0 to 4) is header, ", " is left unstyled and "(UK)" is
     * complimentary. Views may be null and are skipped, but the strings for the branch taken must
     * be non-null.
     */
    protected void setStyles(boolean error, TextView topView, TextView bottomView, String part1Top, String part1Bottom, String part2Top, String part2Bottom) {
        Activity hostingActivity = getActivity();

        if (error) {
            SpannableString errorTop = new SpannableString(part2Top);
            SpannableString errorBottom = new SpannableString(part2Bottom);

            if (topView != null) {
                errorTop.setSpan(new TextAppearanceSpan(hostingActivity, R.style.ErrorText),
                        0, errorTop.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                topView.setText(errorTop, TextView.BufferType.SPANNABLE);
            }
            if (bottomView != null) {
                errorBottom.setSpan(new TextAppearanceSpan(hostingActivity, R.style.ErrorText),
                        0, errorBottom.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                bottomView.setText(errorBottom, TextView.BufferType.SPANNABLE);
            }
        } else {
            SpannableString dateTop = new SpannableString(part1Top);
            SpannableString dateBottom = new SpannableString(part1Bottom);
            if (part1Top.contains("(")) {
                dateTop.setSpan(new TextAppearanceSpan(hostingActivity, R.style.HeaderText),
                        0, part1Top.indexOf("(") - 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                dateTop.setSpan(new TextAppearanceSpan(hostingActivity, R.style.ComplimentaryText),
                        part1Top.indexOf("("), dateTop.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {

                dateTop.setSpan(new TextAppearanceSpan(hostingActivity, R.style.HeaderText),
                        0, part1Top.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (part1Bottom.contains("(")) {
                dateBottom.setSpan(new TextAppearanceSpan(hostingActivity, R.style.HeaderText),
                        0, part1Bottom.indexOf("(") - 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                dateBottom.setSpan(new TextAppearanceSpan(hostingActivity, R.style.ComplimentaryText),
                        part1Bottom.indexOf("("), dateBottom.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {

                dateBottom.setSpan(new TextAppearanceSpan(hostingActivity, R.style.HeaderText),
                        0, part1Bottom.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (topView != null) {
                topView.setText(dateTop, TextView.BufferType.SPANNABLE);
            }
            if (bottomView != null) {
                bottomView.setText(dateBottom, TextView.BufferType.SPANNABLE);
            }
        }
    }

    protected void disableView(View view) {
        view.setEnabled(false);
    }

    /*
    Enable a view
     */
    protected void enableView(View view) {
        view.setEnabled(true);
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        //to be implemented in sub classes if needed
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        //to be implemented in sub classes if needed
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // The loader id is not read, so every id gets a DatabaseLoader, and the args bundle alone
        // selects what it queries.
        return new DatabaseLoader(getActivity(), args);
    }

    /**
     * commitAllowingStateLoss lets the dialog be added even after the activity has saved its
     * state, at the cost of losing it if that state is later restored. Any Throwable is logged as
     * a warning and swallowed, so the caller goes on without the dialog.
     */
    protected void showFragmentDialog(DialogFragment dialog, String fragmentName) {

        try {
            FragmentTransaction ft = getFragmentManager().beginTransaction();

            ft.add(dialog, fragmentName);

            //commitAllowingStateLoss() - allow transaction to be cleared up on activity destroyed/resume.
            ft.commitAllowingStateLoss();

        } catch (Throwable e) {
            LogUtil.getLogger().warn(String.format("GroupFragment::showFragmentDialog failed for %s with error %s", fragmentName, e.getMessage()));
        }

    }

}
