/*
 * Connects the fragment's WebView events to the fragment: it shows the progress bar in place of
 * the page during the first load, swaps to the error panel when a load fails, and decides which
 * links stay in the WebView. Links are checked against the fragment's allowedPrefixes first and
 * otherwise handed to its overrideUrlLoading hook.
 */
package com.allalix.moves.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.allalix.moves.R;
import com.allalix.moves.log.LogHelper;

class WebViewFragmentClient extends WebViewClient {
    final WebViewFragment fragment;

    WebViewFragmentClient(WebViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // True tells the WebView not to load the link itself; a prefix match instead loads it
        // through fragment.loadUrl so the tracking parameters are appended.
        boolean result = true;
        if (WebViewFragment.DEBUG)
            LogHelper.logDebug(WebViewFragment.LOG_TAG, "shouldOverrideUrlLoading: " + url);

        if (null != fragment.allowedPrefixes) {
            for (String prefix
                    : fragment.allowedPrefixes) {
                // The first matching prefix wins; startsWith is case-sensitive, so a link
                // differing only in letter case does not match.
                if (url.startsWith(prefix)) {
                    fragment.loadUrl(url);
                    return result;
                }
            }
        }

        result = fragment.overrideUrlLoading(view, url);

        return result;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        ((WebViewFragment) fragment).webView.setVisibility(View.VISIBLE);
        // Runs after every page, not only the first, so it also undoes the hiding done in
        // onPageStarted; it leaves errorView as it is.
        fragment.progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Only the first page start of a fragment instance hides the WebView; later navigations
        // keep the current page on screen while loading.
        if (fragment.firstLoad) {
            ((WebViewFragment) fragment).webView.setVisibility(View.INVISIBLE);
            fragment.progressBar.setVisibility(View.VISIBLE);
            fragment.firstLoad = false; // flip the switch
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
                                String description, String failingUrl) {
        if (WebViewFragment.DEBUG)
            LogHelper.logWarning(WebViewFragment.LOG_TAG, "error loading content" +
                    ", code: " + errorCode + ", url: " + failingUrl);

        // configure the UI for failure:
        // hide the progress bar and the webview,
        // show the error text and retry button.
        fragment.progressBar.setVisibility(View.GONE);
        ((WebViewFragment) fragment).webView.setVisibility(View.GONE);
        fragment.errorView.setVisibility(View.VISIBLE);
        fragment.errorView.findViewById(
                R.id.m_retry).setOnClickListener(new ExpandToggleListener(this));
    }
}
