package com.bt.voiceapps.dolby.activity;

import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.fragment.ActivityCallback;
import com.bt.voiceapps.dolby.fragment.FragmentId;
import com.bt.voiceapps.dolby.fragment.SelectNumberFragment;

/**
 * Dial-in number picker started for a result. Hosts SelectNumberFragment with the intent extras as
 * its arguments; the fragment returns them, with the chosen number, and finishes.
 */
public class SelectNumberActivity extends AppCompatActivity implements ActivityCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_container);
        setTitle(R.string.select_number_title);

        if (!getResources().getBoolean(R.bool.is_tablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            Fragment fragment = new SelectNumberFragment();
            fragment.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        }
    }

    /**
     * The picker is this activity's only screen, so any navigation (e.g. goBack) leaves it.
     */
    @Override
    public void onNextFragmentSelected(FragmentId fragment, Bundle options) {
        finish();
    }
}
