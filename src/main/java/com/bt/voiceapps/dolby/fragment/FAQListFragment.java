/*
 * Lists FAQ headings and opens a detail screen for the tapped one. The FAQ text comes from an
 * asset file picked by the device language. Each line is split on '|' into a heading and a body
 * and stored in a static map that keeps file order. The list adapter shows only the headings. On a
 * tap, the row's text is read back and used as the key to fetch the body, and all three values are
 * passed to the host through ActivityCallback. onAttach stores the activity and callback and
 * onDetach clears them, so onCreateView relies on onAttach having run first.
 */
package com.bt.voiceapps.dolby.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bt.voiceapps.dolby.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FAQListFragment extends Fragment {
    private Activity mActivity;
    private ActivityCallback mListener;
    /**
     * Static, so every instance shares it. LinkedHashMap keeps the file's line order for the list,
     * and a repeated heading replaces the earlier body while keeping its original position.
     */
    private static Map<String, String> mFaqs = new LinkedHashMap<>();
    /**
     * The same key names the heading in each row map and in the adapter's from-array.
     */
    private static String HEADING = "heading";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.master_list, container, false);
        ListView listView = (ListView) root.findViewById(R.id.masterList);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The heading shown in the tapped row doubles as the key into mFaqs for its body.
                TextView t = (TextView) view.findViewById(R.id.listText);
                Bundle bundle = new Bundle();
                bundle.putInt(SimpleDetailFragment.DETAIL_FRAGMENT_TITLE, R.string.helpfaq);
                bundle.putString(SimpleDetailFragment.DETAIL_FRAGMENT_HEADER, t.getText().toString());
                bundle.putString(SimpleDetailFragment.DETAIL_FRAGMENT_BODY, mFaqs.get(t.getText().toString()));
                // mListener is set only when the host activity implements ActivityCallback.
                mListener.onNextFragmentSelected(FragmentId.FRAGMENT_SIMPLE_DETAIL, bundle);
            }
        });

        // Cleared first so a reload does not keep entries from an earlier load or from the other
        // language's file.
        mFaqs.clear();
        // Only the language code "ja" picks the Japanese file; every other locale gets the default
        // file.
        if(Locale.getDefault().getLanguage().equals("ja")){
            getFAQData(mActivity.getBaseContext(), "ja_android_faq.txt");
        }else{
            getFAQData(mActivity.getBaseContext(), "android_faq.txt");
        }
        // Each row is a one-entry map from HEADING to the question text, in mFaqs order.
        List< Map<String, String> > data = new ArrayList<>();
        for (Map.Entry<String, String> pair : mFaqs.entrySet()) {
            Map<String, String> hm = new HashMap<>();
            hm.put(HEADING, pair.getKey());
            data.add(hm);
        }
        ListAdapter adapter = new SimpleAdapter(mActivity.getBaseContext(), data, R.layout.master_list_item,
                new String[]{HEADING}, new int[]{R.id.listText});
        listView.setAdapter(adapter);

        return root;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        if (activity instanceof ActivityCallback) {
            mListener = (ActivityCallback) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        mActivity = null;
    }

    private void getFAQData(Context context, String fileName){
        BufferedReader bufferedReader = null;
        try{
            bufferedReader = new BufferedReader(new InputStreamReader(context.getAssets().open(fileName)));
            String line;
            while((line = bufferedReader.readLine()) != null){
                String[] strings = line.split("\\|");
                mFaqs.put(strings[0], strings[1]);
            }
        }catch(IOException ioe){} finally {
            try{
                bufferedReader.close();
            }catch (Exception e){

            }
        }

    }

    public void onResume(){
        // The title is set on every resume so it is restored after returning from the detail
        // screen.
        mActivity.setTitle(getString(R.string.helpfaq));
        super.onResume();
    }
}
