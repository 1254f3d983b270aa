/*
 * Loads a URL, passed in as a fragment argument, into a WebView and swaps in a notice view when
 * loading fails. newInstance stores the URL in the arguments bundle. onActivityCreated reads it
 * back, fills the notice text with it, installs a WebViewClient and starts the load. The client
 * keeps every navigation inside the same WebView and, on an SSL or load error, hides the WebView
 * and shows the notice. While the fragment is shown, the options menu is cleared.
 */
package com.bt.voiceapps.dolby.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bt.voiceapps.dolby.R;
import com.bt.voiceapps.dolby.util.LogUtil;
import com.bt.voiceapps.dolby.util.NetworkUtil;

import org.slf4j.Logger;

/**
 * Shows web content, or a notice when the content cannot be loaded.
 */
public class WebViewFragment extends Fragment {

    /**
     * Arguments key under which newInstance stores the URL and onActivityCreated reads it.
     */
    private static final String KEY_CONTENT_URL = "WebViewFragment_content_url";
    private View mainView;
    private Activity mActivity;
    private Logger mLog;

    /** Constructor */
    public WebViewFragment() {
        mLog = LogUtil.getLogger();
    }

    /**
     * Factory method for instantiation.
     * 
     * @param contentUrl The url to load.
     * @return New instance of this fragment.
     */
    public static WebViewFragment newInstance(final String contentUrl) {
        WebViewFragment f = new WebViewFragment();

        // Supply content url as an argument.
        Bundle args = f.getArguments();
        // A newly constructed fragment has no arguments, so a new Bundle is made. Keeping the URL
        // in the arguments lets the framework hand it back when it recreates the fragment.
        if (args == null) {
            args = new Bundle();
        }
        args.putString(KEY_CONTENT_URL, contentUrl);

        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.webview, container, false);
        return mainView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = getActivity();
        final ScrollView onlineContentUnavailable = (ScrollView) this.mainView.findViewById(R.id.online_content_unavailable);
        final TextView swRef = (TextView) onlineContentUnavailable.findViewById(R.id.onlineContentUnavailableText);
        // The notice string is a format with the URL inserted and is parsed as HTML;
        // LinkMovementMethod on the next line makes its links respond to taps.
        swRef.setText(Html.fromHtml(String.format(getString(R.string.online_content_not_available), getArguments().getString(KEY_CONTENT_URL))));
        swRef.setMovementMethod(LinkMovementMethod.getInstance());

        final WebView webView = (WebView) this.mainView.findViewById(R.id.terms_and_conditions_webview);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
                mLog.info("WebViewFragment sslerror: " + error);
                // A page whose certificate fails is never loaded; the notice offers it in a browser.
                handler.cancel();
                webView.setVisibility(View.GONE);
                onlineContentUnavailable.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                mLog.info("WebViewFragment following redirect: " + url);
                // Every URL, redirects included, is loaded into this same WebView, and returning
                // true stops the default handling from taking over the navigation.
                webView.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
                mLog.error(String.format("WebViewFragment error loading: %d %s %s", errorCode, description, failingUrl));
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Same fallback as the SSL case: the WebView is hidden and the notice shown.
                webView.setVisibility(View.GONE);
                onlineContentUnavailable.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                mLog.info("WebViewFragment loaded: " + url);
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        WebView.setWebContentsDebuggingEnabled(true);

        final String url = getArguments().getString(KEY_CONTENT_URL);
        mLog.info("WebViewFragment loading: " + url);

        // A null or empty URL loads nothing and leaves both views as inflated. file: URLs load
        // whatever the connectivity; any other URL loads only when Wi-Fi or mobile data is
        // reported available.
        if (url != null && url.length() >= 1) {
            if (url.startsWith("file:")) {
                webView.loadUrl(url);
            } else if (NetworkUtil.isWifiNetworkAvailable(mActivity) || NetworkUtil.is3GNetworkAvailable(mActivity)) {
                webView.loadUrl(url);
            } else {
                // With no network only the WebView is hidden; the notice's visibility is left as
                // the layout sets it.
                webView.setVisibility(View.GONE);
            }
        }

        // Required for onCreateOptionsMenu below to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing the menu removes items added before this callback, so no options show while
        // this content is on screen.
        menu.clear();
    }
}
