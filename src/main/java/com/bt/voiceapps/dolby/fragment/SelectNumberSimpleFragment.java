/*
 * Lists every helpdesk number of the country named in the arguments and dials the tapped number
 * directly. The number lists for all descriptions are joined into one flat list, so the
 * descriptions themselves are not shown. The order follows the map's key iteration. placeCall
 * strips spaces and starts an ACTION_CALL intent with a tel: URI.
 */
package com.bt.voiceapps.dolby.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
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
import com.bt.voiceapps.dolby.database.SimpleNumberArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class SelectNumberSimpleFragment extends GroupFragment {

  private Activity mActivity;
  private DataManager mDataManager;
  private SimpleNumberArrayAdapter mAdapter;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.select_number_simple, container, false);
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    mActivity = getActivity();
    
    DolbyApplication app = (DolbyApplication) getActivity().getApplication();
    mDataManager = app.getDataManager();

    // The key matches the one written by SelectCountrySimpleFragment before it moved to this
    // screen.
    String selectedCountry = getArguments().getString("com.bt.voiceapps.dolby.activity.EXTRA_SELECTED_COUNTRY");
    
    Country country = mDataManager.getCountryByName(selectedCountry);
    List<String> numbers = new ArrayList<String>();
    
    // Numbers are grouped per description in the map's iteration order, and that grouping is not
    // visible in the list.
    for (String helpDeskDescription : country.getHelpDeskNumbers().keySet()) {
      numbers.addAll(country.getHelpDeskNumbers().get(helpDeskDescription));
    }
    
    mAdapter = 
        new SimpleNumberArrayAdapter(app,
                                        R.layout.number_list_item_simple, 
                                        numbers);
    
    ListView numberList = (ListView) mActivity.findViewById(R.id.numberList);
    numberList.setAdapter(mAdapter);
    numberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TextView numberText = (TextView) view.findViewById(R.id.number);
        placeCall(numberText.getText().toString());
      }
    });
  }
  
  private void placeCall(String number) {
    Intent callIntent = new Intent(Intent.ACTION_CALL);
    // Only spaces are removed, e.g. "0800 123 456" becomes "tel:0800123456"; other characters pass
    // through unchanged.
    callIntent.setData(Uri.parse("tel:" + number.replaceAll(" ", "")));
    // ACTION_CALL starts the call without a dialler confirmation, which on Android requires the
    // CALL_PHONE permission.
    startActivity(callIntent);
  }
}
