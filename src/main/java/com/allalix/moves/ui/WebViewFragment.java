/*
 * Hosts a WebView that loads a page taken from the hosting activity's intent data or, failing
 * that, from the EXTRA_URL argument, passing every URL through
 * ResourceStrings.appendTrackingParams first. WebViewFragmentClient reads the package-private
 * fields to switch between the loading, content and error views and to decide which links stay in
 * this WebView. The instance is retained across configuration changes, and the WebView's history
 * is saved into the state bundle and restored when the view is rebuilt. Back presses step through
 * that history until none is left.
 */
package com.allalix.moves.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.allalix.moves.AppEnvironment;
import com.allalix.moves.AppFlags;
import com.allalix.moves.R;
import com.allalix.moves.base.MovesFragment;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.util.ResourceStrings;

public class WebViewFragment extends MovesFragment {

    /**
     * Argument key read in onActivityCreated; it is used only when the activity's intent carries
     * no data URI.
     */
    public static final String EXTRA_URL =
            AppEnvironment.extraKey("EXTRA_URL");
    static final boolean DEBUG = AppFlags.debugMode;
    static final String LOG_TAG = LogHelper.tagFor(WebViewFragment.class);
    WebView webView;
    ViewGroup errorView;
    ProgressBar progressBar;
    /**
     * When null, WebViewFragmentClient skips the prefix check and passes every link to
     * overrideUrlLoading; a link starting with a listed prefix is loaded here through loadUrl
     * instead.
     */
    String[] allowedPrefixes;
    /**
     * Cleared by WebViewFragmentClient on the first page start, so the progress bar covers only
     * the first load of this instance, not later navigation.
     */
    boolean firstLoad = true;
    private boolean viewAttached;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Keeps this instance and its fields across configuration changes, which is why
        // onCreateView can find an old webView still set.
        setRetainInstance(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (DEBUG)
            LogHelper.logDebug(LOG_TAG, "saving instance state");
        // Stores the WebView's back and forward history in the bundle that onCreateView later
        // passes to restoreState.
        webView.saveState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // With a retained instance, the WebView of the previous view is still referenced here; it
        // is destroyed before a new one is inflated, and its history comes back from the bundle
        // instead.
        if (null != webView) {
            webView.destroy();
        }

        View v = inflater.inflate(R.layout.m_fragment_webview, container, false);
        progressBar = (ProgressBar) v.findViewById(R.id.m_progress);
        errorView = (ViewGroup) v.findViewById(R.id.m_error);
        webView = (WebView) v.findViewById(R.id.m_webview);
        if (null != savedInstanceState) { // restore the saved state
            webView.restoreState(savedInstanceState);
        }

        this.viewAttached = true;
        // A new client is bound to each inflated WebView, and it reads the fragment's current
        // views through its fields.
        WebViewFragmentClient client = new WebViewFragmentClient(this);
        webView.setWebViewClient(client);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String url;
        Bundle usedArgs = getArguments();
        // Only a present EXTRA_TITLE changes the activity title; otherwise the title is left as it
        // was.
        if (null != usedArgs && usedArgs.containsKey(Intent.EXTRA_TITLE)) {
            String title = usedArgs.getString(Intent.EXTRA_TITLE);
            getActivity().setTitle(title);
        }
        // intent data takes precedence over the url extra
        if (null == savedInstanceState) {
            // Runs only on a fresh start: with saved state, onCreateView has already restored the
            // page history, so nothing is loaded here.
            Uri data = getActivity().getIntent().getData();
            if (null != data) {
                if (DEBUG)
                    LogHelper.logDebug(LOG_TAG, "loading initial url from intent data");
                loadUrl(data.toString());
            } else if (usedArgs != null) {
                url = usedArgs.getString(EXTRA_URL);
                if (DEBUG)
                    LogHelper.logDebug(LOG_TAG, "loading initial url from intent extra");
                if (null != url) {
                    loadUrl(url);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Lets the WebView pause what it can, such as animations, while the fragment is not in the
        // foreground; onResume undoes it.
        webView.onPause();
    }

    @Override
    public void onResume() {
        webView.onResume();
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        viewAttached = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Setting the field to null lets handleBackPressed see that there is no history left to go
        // back through.
        if (null != webView) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (DEBUG)
            LogHelper.logDebug(LOG_TAG, "onOptionsItemSelected: " + item);
        return super.onOptionsItemSelected(item);
    }

    /**
     * Null is ignored. Every other URL, including links accepted by the client's prefix check,
     * gets the tracking parameters appended, and webView must already exist from onCreateView.
     */
    protected void loadUrl(String url) {
        String finalUrl;
        if (null != url) {
            finalUrl = ResourceStrings.appendTrackingParams(getActivity(), url);
            if (DEBUG)
                LogHelper.logDebug(LOG_TAG, "loading url: " + finalUrl);
            webView.loadUrl(finalUrl);
        }
    }

    /**
     * Hook for subclasses: the client returns this value when no allowed prefix matched, and false
     * lets the WebView load the link itself.
     */
    protected boolean overrideUrlLoading(WebView view, String url) {
        if (DEBUG)
            LogHelper.logDebug(LOG_TAG, "overrideUrlLoading not handled for: " + url);
        return false;
    }

    @Override
    public boolean handleBackPressed() {
        // True only when a step back was taken inside the WebView, so the caller handles back
        // itself once the history is empty or after onDestroy cleared webView.
        boolean result = null != webView && webView.canGoBack();
        if (result) {
            if (DEBUG)
                LogHelper.logDebug(LOG_TAG, "handling back key with browser history");
            webView.goBack();
        } else {
            if (DEBUG)
                LogHelper.logDebug(LOG_TAG, "no more browser history to backtrack");
        }
        return result;
    }

    @Override
    public boolean canHandleBack() {
        return null != webView && webView.canGoBack();
    }

    protected void reload() {
        webView.reload();
    }

}
