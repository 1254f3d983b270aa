/*
 * Shows one country's dial-in numbers in a single list and returns the choice to the calling
 * activity. Local numbers come first, then a toll-free header row, then toll-free numbers.
 * getAllNumbers flattens the country's type-to-numbers map in the fixed order of the two type
 * lists. numberIsTollFree relies on that layout, treating entries after the header as toll free.
 * The stored preferred number is prechecked, and a tap on a number or on the screen header
 * finishes the activity with the argument bundle as the result extras.
 */
package com.bt.voiceapps.dolby.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.bt.voiceapps.dolby.DolbyApplication;
import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.activity.Preferences;
import com.bt.voiceapps.dolby.activity.SelectNumberActivity;
import com.bt.voiceapps.dolby.btconferencing.api.domain.Country;
import com.bt.voiceapps.dolby.database.DataManager;
import com.bt.voiceapps.dolby.database.DialInNumberArrayAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectNumberFragment extends GroupFragment {

  private Activity mActivity;
  private DataManager mDataManager;
  private DialInNumberArrayAdapter mLocalNumberListAdapter;
  
  
  /**
   * The order of these type keys sets the order in which local numbers appear; keys that are in
   * neither list are never shown.
   */
  public static final List<String> LOCAL_NUMBER_TYPES = Arrays.asList("T", "PSTN", "LOCL", "BAK", "ITF");
  /**
   * Numbers of these types are placed after the toll-free header, in this order.
   */
  public static final List<String> TOLL_FREE_NUMBER_TYPES = Arrays.asList("NATR", "TF", "FREE"); 

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.select_number, container, false);
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    mActivity = getActivity();
    
    DolbyApplication app = (DolbyApplication) getActivity().getApplication();
    mDataManager = app.getDataManager();

    String selectedCountry = getArguments().getString(DialInFragment.EXTRA_USE_COUNTRY);
    
    Country country = mDataManager.getCountryByName(selectedCountry);

    final List<String> dialInNumberListItems = getAllNumbers(country);
    
    final TextView localNumberHeader = (TextView) mActivity.findViewById(R.id.localNumberHeader);
    // The header is shown when any local type key is present, even if its list is empty.
    if (hasLocalNumbers(country.getDialInNumbers())) {
      localNumberHeader.setVisibility(View.VISIBLE);
    } else {
      localNumberHeader.setVisibility(View.GONE);
    }
    
    mLocalNumberListAdapter = 
        new DialInNumberArrayAdapter(app,
                                        R.layout.dial_in_number_list_item, 
                                        dialInNumberListItems);
    
    ListView localNumberList = (ListView) mActivity.findViewById(R.id.localNumberList);
    localNumberList.setAdapter(mLocalNumberListAdapter);
    localNumberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CheckedTextView cv = (CheckedTextView) view.findViewById(R.id.dial_in_number);
        cv.setChecked(true);
        
        String selectedNumber = cv.getText().toString();

        // The toll-free flag comes from the number's position relative to the header row, not from
        // its type key.
        getArguments().putBoolean(DialInFragment.EXTRA_USE_TOLL_FREE_NUMBER, numberIsTollFree(selectedNumber, dialInNumberListItems));
        getArguments().putString(DialInFragment.EXTRA_USE_DIAL_IN_NUMBER, selectedNumber);

        finishAndReturn();
      }
    });
    
    // If the stored number is missing or not in the list, index 0 stays selected.
    String preferredDialInNumber = Preferences.getStringPreference(mActivity, Preferences.PREF_DIAL_IN_NUMBER_TO_CALL, "No_Number");
    int selectedNumberIndex = 0;
    // The first equal entry wins.
    for (int i = 0; i < dialInNumberListItems.size(); i++) {
      if (dialInNumberListItems.get(i).equals(preferredDialInNumber)) {
        selectedNumberIndex = i;
        break;
      }
    }
    setSelectedNumber(localNumberList, selectedNumberIndex);
    
    // A header tap returns the arguments as they are, so the caller gets whatever number they
    // already held.
    mActivity.findViewById(R.id.select_number_header).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finishAndReturn();
      }
    });
  }
  
  private void finishAndReturn() {
    Intent i = new Intent();
    // Every argument entry is copied, including the two written by a number tap.
    i.putExtras(getArguments());
    mActivity.setResult(SelectNumberActivity.RESULT_OK, i);
    mActivity.finish();
    
  }
  
  private List<String> getAllNumbers(Country c) {
    String tollFreeHeader = getString(R.string.toll_free);
    HashMap<String, List<String>> countryDialInNumbers = c.getDialInNumbers();
    List<String> allNumbers = new ArrayList<String>();
    
    if (hasLocalNumbers(countryDialInNumbers)) {
      for (String type : LOCAL_NUMBER_TYPES) {
        List<String> typeNumbers = countryDialInNumbers.get(type);
        if (typeNumbers != null) {
          allNumbers.addAll(typeNumbers);
        }
      }
    }
    
    if (hasTollFreeNumbers(countryDialInNumbers)) {
      // The header is a data row in the list, e.g. {PSTN:[a], TF:[b]} gives [a, header, b].
      allNumbers.add(tollFreeHeader);

      for (String type : TOLL_FREE_NUMBER_TYPES) {
        List<String> typeNumbers = countryDialInNumbers.get(type);
        if (typeNumbers != null) {
          allNumbers.addAll(typeNumbers);
        }
      }
    }
    
    return allNumbers;
  }
  
  /**
   * Walks the whole list, so the last matching entry decides. With [a, header, b], b gives true
   * and a gives false; a number listed in both sections counts as toll free.
   */
  private boolean numberIsTollFree(String number, List<String> numbers) {
    String tollFreeHeader = getString(R.string.toll_free);

    boolean tollFree = false;
    boolean inTollFreeSection = false;
    for (int i = 0; i < numbers.size(); i++) {
      if (numbers.get(i).equals(tollFreeHeader)) {
        inTollFreeSection = true;
      } else if (numbers.get(i).equals(number)) {
        tollFree = inTollFreeSection ? true : false;
      }
    }
    return tollFree;
  }
  
  /**
   * Checks only the keys, not whether their lists hold any numbers.
   */
  private boolean hasLocalNumbers(HashMap<String, List<String>> allNumbers) {
    boolean hasLocal = false;
    for (Map.Entry<String, List<String>> entry : allNumbers.entrySet()) {
      if (LOCAL_NUMBER_TYPES.contains(entry.getKey())) {
        hasLocal = true;
        break;
      }
    }
    return hasLocal;
  }
  
  private boolean hasTollFreeNumbers(HashMap<String, List<String>> allNumbers) {
    boolean hasTollFree = false;
    for (Map.Entry<String, List<String>> entry : allNumbers.entrySet()) {
      if (TOLL_FREE_NUMBER_TYPES.contains(entry.getKey())) {
        hasTollFree = true;
        break;
      }
    }
    return hasTollFree;
  }
  
  private void setSelectedNumber(ListView listView, int numberIndex) {
    listView.requestFocusFromTouch();
    listView.setSelection(numberIndex);
    listView.setItemChecked(numberIndex, true);
  }
}
