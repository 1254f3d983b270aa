/*
 * Shows a detail screen whose optional header and HTML body come from the fragment arguments, and
 * hides the header when none is given. When a file name argument is present, the body is read from
 * that asset and parsed on a background thread while a spinner is shown, and its links are made
 * clickable. Otherwise the body argument is parsed as HTML straight away on the main thread.
 */
package com.bt.voiceapps.dolby.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.util.LogUtil;
import com.bt.voiceapps.dolby.view.CustomIndeterminateEmptyDialog;

import java.io.IOException;
import java.io.InputStream;

public class SimpleDetailFragment extends GroupFragment{

    /**
     * Found through the activity in onActivityCreated, which means the ids must be unique in the
     * activity's view hierarchy.
     */
    private TextView header,body;
    /**
     * Argument keys. When both a file name and a body string are supplied, the file name takes
     * precedence.
     */
    public static String DETAIL_FRAGMENT_HEADER = "DETAIL_FRAGMENT_HEADER", DETAIL_FRAGMENT_BODY = "DETAIL_FRAGMENT_BODY", DETAIL_FRAGMENT_FILE_NAME = "DETAIL_FRAGMENT_FILE_NAME", DETAIL_FRAGMENT_TITLE="DETAIL_FRAGMENT_TITLE";
    private Activity mActivity;
    /**
     * Created in onPreExecute and dismissed in onPostExecute of the parse task.
     */
    private Dialog spinner;



    /* (non-Javadoc)
     * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.detail_fragment, container, false);

    }

    /* (non-Javadoc)
     * @see android.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        mActivity = getActivity();
        header = (TextView) mActivity.findViewById(R.id.detail_header);
        body = (TextView) mActivity.findViewById(R.id.detail_body);

        // The fragment must be created with an arguments bundle, because every branch here reads
        // from it.
        if(getArguments().containsKey(DETAIL_FRAGMENT_HEADER)) {

            header.setText(getArguments().getString(DETAIL_FRAGMENT_HEADER));
        } else {

            header.setVisibility(View.GONE);
        }

        if(getArguments().containsKey(DETAIL_FRAGMENT_FILE_NAME)) {

            parseFileAsync(getArguments().getString(DETAIL_FRAGMENT_FILE_NAME));
        } else {

            // Used only when there is no file name. This branch sets no movement method, so links
            // in this body are not clickable.
            body.setText(Html.fromHtml(getArguments().getString(DETAIL_FRAGMENT_BODY)));
        }
    }

    /**
     * Reads a whole asset into a string, or returns "" on an IOException so that the body shows
     * blank.
     */
    private String getStringFromFile (String fileName) {

        String contents;
        try {

          InputStream is = mActivity.getAssets().open(fileName);
          // The buffer is sized from available(), filled by a single read, and then decoded with
          // the platform default charset.
          int size = is.available();

          // Read the entire asset into a local byte buffer.
          byte[] buffer = new byte[size];
          is.read(buffer);
          is.close();

          // Convert the buffer into a string.
          contents = new String(buffer);

        } catch (IOException e) {

          e.printStackTrace();
          // An empty result still flows through fromHtml and onPostExecute, so the spinner is
          // dismissed even when the read fails.
          contents = "";
        }

        return contents;
    }

	private void parseFileAsync(String fileName) {

		// The file name passed to execute arrives in doInBackground as params[0].
		new AsyncTask<String, Void, Spanned>() {

            @Override
            protected void onPreExecute() {
                //use the CustomProgressDialog
				spinner = CustomIndeterminateEmptyDialog.show(mActivity, "", "", true);
				// The spinner is cancelable, so the user can close it; the load keeps running and
				// still sets the body.
				spinner.setCancelable(true);
            }

            @Override
            protected Spanned doInBackground(String... params) {

                // Both the asset read and the HTML parse run on the background thread.
                return Html.fromHtml(getStringFromFile(params[0]));
            }

            @Override
            protected void onPostExecute(Spanned result) {

                // onPostExecute runs on the main thread, which is why views can be updated here.
                body.setText(result);
                body.setMovementMethod(LinkMovementMethod.getInstance());

                try {
                    // Any exception thrown by dismiss is logged as a warning and not rethrown, so
                    // the loaded body stays on screen.
                    spinner.dismiss();
                } catch (Exception e) {

                    LogUtil.getLogger().warn("About screen: Spinner could not be dismissed", e);
                }
            }

        }.execute(fileName);
	}
}
