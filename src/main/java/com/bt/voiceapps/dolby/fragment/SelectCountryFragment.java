/*
 * Shows a searchable list of countries from a database cursor and returns the tapped country to
 * the hosting activity as its result. A boolean argument chooses between all countries and only
 * those with access numbers, and that choice drives both the initial cursor and the filter query.
 * onActivityCreated builds the adapter, installs a name-prefix filter, preselects the
 * CURRENT_COUNTRY argument through setCurrentCountry, then wires the tap and search-text
 * listeners. Each keystroke refilters the list; when filtering ends, the same query is run again
 * to find and recheck the current country's row. A tap trims the row label to the country name and
 * saveAndDismiss finishes the activity; onDestroyView releases the cursor.
 */
package com.bt.voiceapps.dolby.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.ListView;

import com.bt.voiceapps.dolby.DolbyApplication;
import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.activity.SelectCountryActivity;
import com.bt.voiceapps.dolby.database.CountryCursorAdapter;
import com.bt.voiceapps.dolby.database.DataManager;
import com.bt.voiceapps.dolby.util.LogUtil;

import org.slf4j.Logger;

public class SelectCountryFragment extends Fragment {

  private Logger mLog;
  private DataManager mDataManager;
  /**
   * Stays empty until a row is tapped; saveAndDismiss falls back to the CURRENT_COUNTRY argument
   * while it is empty.
   */
  private String selectedCountry = "";
  private Activity mActivity;
  private CountryCursorAdapter mAdapter;
  private ListView mCountryList;
  /**
   * Read once from the arguments and used by the initial cursor, the filter query and
   * setCurrentCountry, so all three work on the same set of rows.
   */
  private boolean mOnlyCountriesWithAccessNumbers;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.select_country, container, false);
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    mActivity = getActivity();
    
    final DolbyApplication app = (DolbyApplication) getActivity().getApplication();
    mDataManager = app.getDataManager();
    mLog = LogUtil.getLogger();
    
    // An absent key reads as false, so the full country list is shown.
    mOnlyCountriesWithAccessNumbers = getArguments().getBoolean(SelectCountryActivity.EXTRA_SHOW_COUNTRIES_WITH_ACCESS_NUMBERS);

    mAdapter = new CountryCursorAdapter(app, (mOnlyCountriesWithAccessNumbers ?
                                                    mDataManager.getCountryAccessNumbers() :
                                                      mDataManager.getCountryCursor()));

    mCountryList = (ListView) mActivity.findViewById(R.id.countryList);

    // Typed text is matched as a name prefix, e.g. "Fr" returns the rows whose name begins with
    // "Fr", within the same countries as the list.
    mAdapter.setFilterQueryProvider(new FilterQueryProvider() {
      public Cursor runQuery(CharSequence constraint) {
        return mOnlyCountriesWithAccessNumbers ?
                 mDataManager.getCountryAccessNumbersStartingWith(constraint.toString()) :
                 mDataManager.getCountriesStartingWith(constraint.toString());
      }
    });

    mCountryList.setAdapter(mAdapter);
    mCountryList.setTextFilterEnabled(true);

    // Runs after the adapter is attached so that setSelection and setItemChecked have rows to act
    // on.
    setCurrentCountry();
    mCountryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CheckedTextView cv = (CheckedTextView) view.findViewById(R.id.name);
        cv.setChecked(true);
        // Keeps the label text before the space and opening bracket, e.g. "Spain (ABC)" gives
        // "Spain".
        selectedCountry = cv.getText().toString().substring(0, cv.getText().toString().indexOf("(") - 1);
        
        saveAndDismiss();
      }
    });


    final EditText searchBar = (EditText) mActivity.findViewById(R.id.search);
    searchBar.addTextChangedListener(new TextWatcher() {

      @Override
      public void afterTextChanged(Editable s) {
      }
      
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }
      
      @Override
      public void onTextChanged(final CharSequence s, int start, int before, int count) {
        final String searchString = s.toString();
        // Filtering is asynchronous; the listener runs after the adapter has its filtered cursor,
        // so the check mark is restored against the new row positions.
        mAdapter.getFilter().filter(s.toString(), new Filter.FilterListener() {
          @Override
          public void onFilterComplete(int count) { 
            Cursor c = null;           
            try {
              // A second cursor from the same query is walked to find the row position, because
              // the adapter's own cursor is left untouched; it is closed in the finally block.
              c = mAdapter.getFilterQueryProvider().runQuery(searchString);

              String currentCountry = getArguments().getString(SelectCountryActivity.CURRENT_COUNTRY);

              if (c.moveToFirst()) {
                int rowNum = 0;
                do {
                  // Column 2 is compared with CURRENT_COUNTRY, and rowNum counts the rows before
                  // the match, which is its position in the filtered list. If the country is not
                  // among the results, no row is checked by this loop.
                  if (c.getString(2).equals(currentCountry)) {

                    setSelectedCountry(mCountryList, currentCountry, rowNum);
                    searchBar.requestFocus();
                    break;
                  } else {
                    rowNum++;
                  }
                } while(c.moveToNext());
              }
            } catch (Exception e) {
              // Any failure is only logged, and the list keeps whatever check state it already
              // had.
              mLog.info("SelectCountryFragment::getCountriesStartingWith failed for " + searchString);
            } finally {
              if (c != null && !c.isClosed()) {
                c.close();
              }
            }
          }
        });
      }

    });
    // Focus is taken off the search field and given to the list so the preselected row is visible
    // when the screen opens.
    searchBar.clearFocus();
    
    mCountryList.requestFocusFromTouch();
  }

  /**
   * Method to set the focus based on the country that has been previously selected 
   */
  private void setCurrentCountry() {
    String currentCountry = getArguments().getString(SelectCountryActivity.CURRENT_COUNTRY);

    // For the full list, the country's getIndex() is used directly as the list position. For the
    // access-number list, the position is found by walking a fresh cursor, since fewer rows are
    // shown. If the name is unknown, nothing is preselected.
    if (mDataManager.getCountryByName(currentCountry) != null && !mOnlyCountriesWithAccessNumbers) {
      setSelectedCountry(mCountryList, currentCountry, mDataManager.getCountryByName(currentCountry).getIndex());
    } else if (mDataManager.getCountryByName(currentCountry) != null && mOnlyCountriesWithAccessNumbers) {
      Cursor cur = mDataManager.getCountryAccessNumbers();
      
      if (cur.moveToFirst()) {
        int rowNum = 0;
        do {
          if (cur.getString(2).equals(currentCountry)) {
            setSelectedCountry(mCountryList, currentCountry, rowNum);
            break;
          } else {
            rowNum++;
          }
        } while(cur.moveToNext());
      }
      // This cursor is separate from the adapter's, so it is closed here once the position is
      // known.
      if (!cur.isClosed()) {
        cur.close();
      }
    }

  }
  
  /**
   * Set a specific country to be selected within the list
   */
  private void setSelectedCountry(ListView listView, String currentCountry, int selectedCountryId) {
    // Focus is taken from touch so the selection shows, single choice is set and earlier checks
    // are cleared before the row is scrolled to and checked, and focus is released at the end.
    listView.requestFocusFromTouch();
    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    listView.clearChoices();
    listView.setSelection(selectedCountryId);
    listView.setItemChecked(selectedCountryId, true);
    listView.clearFocus();
  }

  private void saveAndDismiss() {
    Intent i = new Intent();
    // With no tap recorded, the country passed in is returned unchanged.
    i.putExtra(SelectCountryActivity.COUNTRY_SET, (selectedCountry.equals("") ? getArguments().getString(SelectCountryActivity.CURRENT_COUNTRY) : selectedCountry));
    mActivity.setResult(SelectCountryActivity.RESULT_OK, i);
    mActivity.finish();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Closes the list's cursor; onActivityCreated opens a new one with the next view.
    mAdapter.changeCursor(null);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Only delegates to the base class.
    return super.onOptionsItemSelected(item);
  }
}
