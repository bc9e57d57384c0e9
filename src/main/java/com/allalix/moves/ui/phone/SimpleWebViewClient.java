/*
 * Drives link handling and loading state for the simple web view screen. A requested URL is first
 * offered to the base link client. It is then opened in a browser when the launching intent asks
 * for it, kept in the view when it starts with a known prefix, or passed to the screen's external
 * URL handler. Page start shows progress, page end reveals the view and hides progress, and an
 * error shows a retry panel.
 */
package com.allalix.moves.ui.phone;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;

import com.allalix.moves.R;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.util.LinkWebViewClient;

class SimpleWebViewClient extends LinkWebViewClient {
    final SimpleWebViewActivity activity;
    final Intent intent;

    SimpleWebViewClient(SimpleWebViewActivity activity, FragmentActivity fragmentActivity, Intent intent) {
        super(fragmentActivity);
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (SimpleWebViewActivity.debugEnabled) {
            LogHelper.logDebug(SimpleWebViewActivity.logTag, "shouldOverrideUrlLoading: " + url);
        }

        // Returning true stops the web view from loading the URL itself; each branch that starts
        // or loads something returns true.
        boolean handled = true;
        if (super.shouldOverrideUrlLoading(view, url)) {
            return handled;
        } else if (intent.getBooleanExtra("open_url_in_browser", false)) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(browserIntent);
            return handled;
        } else if (activity.extraUrls != null) {
            // Urls with a known prefix stay in this web view.
            for (String extraUrl : activity.extraUrls) {
                if (url.startsWith(extraUrl)) {
                    activity.loadUrl(url);
                    return handled;
                }
            }
            return activity.openExternalUrl(view, url);
        }
        // Reached only when there is no prefix list, so the web view loads the URL normally.
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (SimpleWebViewActivity.debugEnabled) {
            LogHelper.logDebug(SimpleWebViewActivity.logTag, "onPageFinished, url: " + url);
        }
        activity.webView.setVisibility(View.VISIBLE);
        activity.hideProgress();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (SimpleWebViewActivity.debugEnabled) {
            LogHelper.logDebug(SimpleWebViewActivity.logTag, "onPageStarted, url: " + url);
        }
        // Only the first page start hides the view, because the flag is cleared here; later loads
        // leave the view visible while progress shows.
        if (activity.showProgressOnLoad) {
            activity.webView.setVisibility(View.INVISIBLE);
            activity.showProgressOnLoad = false;
        }
        activity.showProgress();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (SimpleWebViewActivity.debugEnabled) {
            LogHelper.logWarning(
                    SimpleWebViewActivity.logTag, "onReceivedError, code: " + errorCode + ", url: " + failingUrl);
        }
        activity.hideProgress();
        activity.errorView.setVisibility(View.VISIBLE);
        // A new retry listener is set on every error and replaces any earlier one.
        activity.errorView.findViewById(R.id.m_retry).setOnClickListener(new WebViewRetryClickListener(this));
        super.onReceivedError(view, errorCode, description, failingUrl);
    }
}
