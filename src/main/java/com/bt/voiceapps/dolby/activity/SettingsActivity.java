/*
 * Shows one fragment at a time in content_frame for screens opened over a call. onCreate shows the
 * screen named by the intent without a back-stack entry. onNextFragmentSelected then either
 * replaces it with each further screen, pushed under its FragmentId name, or pops one entry for
 * LAST_FRAGMENT. The up arrow is routed to back, so screens unwind in order and a back on the
 * first one finishes the activity.
 */
package com.bt.voiceapps.dolby.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.btconferencing.MeetingHelper;
import com.bt.voiceapps.dolby.fragment.ActivityCallback;
import com.bt.voiceapps.dolby.fragment.FAQListFragment;
import com.bt.voiceapps.dolby.fragment.FragmentId;
import com.bt.voiceapps.dolby.fragment.HelpFragment;
import com.bt.voiceapps.dolby.fragment.SelectCountrySimpleFragment;
import com.bt.voiceapps.dolby.fragment.SelectNumberSimpleFragment;
import com.bt.voiceapps.dolby.fragment.SimpleDetailFragment;
import com.bt.voiceapps.dolby.fragment.VideoLayoutFragment;
import com.bt.voiceapps.dolby.fragment.VideoSettingsFragment;

/**
 * Shows the screens the in-video activities open over the call: the video layout, the video
 * settings or help, named by EXTRA_FRAGMENT_ID. Going back from that first screen returns to the
 * call.
 */
public class SettingsActivity extends AppCompatActivity implements ActivityCallback {

    /**
     * Holds a FragmentId as a Serializable. It must be present, because showFragment switches on
     * it and a switch on a null enum throws NullPointerException.
     */
    public static final String EXTRA_FRAGMENT_ID = "com.bt.voiceapps.dolby.activity.EXTRA_FRAGMENT_ID";

    private FragmentManager mFragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);
        mFragmentManager = getFragmentManager();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A recreated activity gets its fragments back from the saved state.
        if (savedInstanceState == null) {
            // Off the back stack, so that back (VideoLayoutFragment calls it after a change)
            // finishes the activity.
            showFragment((FragmentId) getIntent().getSerializableExtra(EXTRA_FRAGMENT_ID), getIntent().getExtras(), false);
        }
    }

    @Override
    public void onNextFragmentSelected(FragmentId fragmentId, Bundle args) {
        // LAST_FRAGMENT pops the top entry. On the first screen the stack is empty, so this does
        // nothing and the activity stays open.
        if (fragmentId == FragmentId.LAST_FRAGMENT) {
            mFragmentManager.popBackStack();
        } else {
            showFragment(fragmentId, args, true);
        }
    }

    /**
     * Most of these fragments set their own title when resumed; the others get it here.
     */
    private void showFragment(FragmentId fragmentId, Bundle args, boolean addToStack) {
        Fragment frag;
        switch (fragmentId) {
            case FRAGMENT_VIDEO_LAYOUT:
                // Reads args without a null check. When called from onCreate, the intent extras
                // are non-null whenever EXTRA_FRAGMENT_ID was found in them.
                frag = VideoLayoutFragment.newInstance(args.getString(MeetingHelper.EXTRA_CONFERENCE_ID));
                break;
            case FRAGMENT_VIDEO_SETTINGS:
                frag = new VideoSettingsFragment();
                break;
            case FRAGMENT_HELP_FAQ:
                frag = new FAQListFragment();
                break;
            case FRAGMENT_HELPDESK_NUMBERS:
                frag = new SelectCountrySimpleFragment();
                frag.setArguments(args);
                break;
            case FRAGMENT_SELECT_NUMBER_SIMPLE:
                frag = new SelectNumberSimpleFragment();
                frag.setArguments(args);
                setTitle(args.getString(MainActivity.EXTRA_SELECTED_COUNTRY));
                break;
            case FRAGMENT_SIMPLE_DETAIL:
                frag = new SimpleDetailFragment();
                frag.setArguments(args);
                // A missing title key gives an empty title rather than looking up resource id 0,
                // which is getInt's default.
                setTitle(args.containsKey(SimpleDetailFragment.DETAIL_FRAGMENT_TITLE) ? getString(args.getInt(SimpleDetailFragment.DETAIL_FRAGMENT_TITLE)) : "");
                break;
            // Any FragmentId not listed above lands here, not only FRAGMENT_VIDEO_HELP.
            default:
                // FRAGMENT_VIDEO_HELP
                frag = new HelpFragment();
                break;
        }

        FragmentTransaction transaction = mFragmentManager.beginTransaction().replace(R.id.content_frame, frag);
        if (addToStack) {
            // The entry is named by the FragmentId, e.g. FRAGMENT_HELP_FAQ, and a back restores
            // the fragment this one replaced.
            transaction.addToBackStack(fragmentId.name());
        }
        transaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate behaves exactly like back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
