package com.bt.voiceapps.dolby.activity;

import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.fragment.SelectCountryFragment;

/**
 * Country picker started for a result. Hosts SelectCountryFragment with the intent extras as its
 * arguments; the fragment returns the chosen country under COUNTRY_SET and finishes.
 */
public class SelectCountryActivity extends AppCompatActivity {

    /** The country to show as selected. */
    public static final String CURRENT_COUNTRY = "com.bt.voiceapps.dolby.activity.CURRENT_COUNTRY";
    /** Result extra: the chosen country's name. */
    public static final String COUNTRY_SET = "com.bt.voiceapps.dolby.activity.COUNTRY_SET";
    /** true to list only the countries that have dial-in access numbers. */
    public static final String EXTRA_SHOW_COUNTRIES_WITH_ACCESS_NUMBERS = "com.bt.voiceapps.dolby.activity.EXTRA_SHOW_COUNTRIES_WITH_ACCESS_NUMBERS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_container);
        setTitle(R.string.country_choose);

        if (!getResources().getBoolean(R.bool.is_tablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            Fragment fragment = new SelectCountryFragment();
            fragment.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        }
    }
}
