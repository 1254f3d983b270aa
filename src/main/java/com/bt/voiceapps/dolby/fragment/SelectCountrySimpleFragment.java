/*
 * Lists the countries that have helpdesk numbers and, on a tap, asks the hosting activity to move
 * on to the helpdesk number screen for that country. The tapped label is trimmed to the country
 * name, resolved through DataManager, and written into this fragment's own argument bundle. That
 * bundle is then passed as the next fragment's arguments. onResume sets the activity title.
 */
package com.bt.voiceapps.dolby.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bt.voiceapps.dolby.DolbyApplication;
import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Country;
import com.bt.voiceapps.dolby.database.DataManager;
import com.bt.voiceapps.dolby.database.SimpleCountryCursorAdapter;

/**
 * 
 * Selects a country from the list of countries with helpdesk numbers
 *
 */
public class SelectCountrySimpleFragment extends GroupFragment {

  public static String EXTRA_HELPDESK1 = "com.bt.voiceapps.dolby.fragment.EXTRA_HELPDESK1";
  public static String EXTRA_HELPDESK2 = "com.bt.voiceapps.dolby.fragment.EXTRA_HELPDESK2";
  
  private Activity mActivity;
  private DataManager mDataManager;
  private SimpleCountryCursorAdapter mAdapter;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.select_country_simple, container, false);
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    mActivity = getActivity();
    
    DolbyApplication app = (DolbyApplication) getActivity().getApplication();
    mDataManager = app.getDataManager();
    
    // The cursor is handed to the adapter, which owns it from here on.
    mAdapter = new SimpleCountryCursorAdapter(app, mDataManager.getCountriesWithHelpdeskNumbers());
    ListView countryList = (ListView) mActivity.findViewById(R.id.simpleCountryList);
    countryList.setAdapter(mAdapter);

    countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TextView cv = (TextView) view.findViewById(R.id.name);
        
        // The label is cut before " (" as in the other country list; the name passed on is taken
        // from the Country that getCountryByName returns, not from the raw label.
        Country c = mDataManager.getCountryByName(cv.getText().toString().substring(0, cv.getText().toString().indexOf("(") - 1));

        // The same Bundle instance is changed and passed on, so the selected country also stays in
        // this fragment's arguments.
        Bundle b = getArguments();
        b.putString("com.bt.voiceapps.dolby.activity.EXTRA_SELECTED_COUNTRY", c.getName());
        
        // mActivityCallback comes from GroupFragment. SelectNumberSimpleFragment reads the country
        // back under the same key string.
        mActivityCallback.onNextFragmentSelected(FragmentId.FRAGMENT_SELECT_NUMBER_SIMPLE, b);
      }
    });

  }
  
  @Override
  public void onResume() {
    // The title is set before super.onResume is called.
    mActivity.setTitle(getString(R.string.helpHelpdeskNumbers));
    
    super.onResume();
  }
}
