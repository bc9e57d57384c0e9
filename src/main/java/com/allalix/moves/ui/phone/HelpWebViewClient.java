/*
 * Wraps the help screen's own WebViewClient. Search, knowledge-base and support URLs are loaded
 * inside the same WebView, and the history position where search and support were first entered is
 * remembered. Every other URL decision, and each page event, is forwarded to the wrapped client.
 * When a support page finishes, the client may first navigate once to a start URL and then loads
 * an end URL.
 */
package com.allalix.moves.ui.phone;

import android.graphics.Bitmap;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class HelpWebViewClient extends WebViewClient {

    final HelpActivity activity;
    final String startUrl;
    final String endUrl;

    HelpWebViewClient(HelpActivity activity, String startUrl, String endUrl) {
        this.startUrl = startUrl;
        this.endUrl = endUrl;
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (this.activity.isSearchUrl(url)) {
            // A negative index means no search entry point is recorded yet. Only the first search
            // URL stores the history position, so later searches keep the original one.
            if (this.activity.searchHistoryIndex < 0) {
                WebBackForwardList history = view.copyBackForwardList();
                this.activity.searchHistoryIndex = history.getCurrentIndex();
            }
            // Returning true after loading the URL here keeps the WebView from loading it a second
            // time.
            view.loadUrl(url);
            return true;
        } else if (this.activity.isKnowledgebaseUrl(url)) {
            // This branch reaches the final return true below.
            view.loadUrl(url);
        } else if (this.activity.isSupportUrl(url)) {
            if (this.activity.supportHistoryIndex < 0) {
                WebBackForwardList history = view.copyBackForwardList();
                this.activity.supportHistoryIndex = history.getCurrentIndex();
            }
            view.loadUrl(url);
            return true;
        } else {
            return this.activity.webViewClient.shouldOverrideUrlLoading(view, url);
        }

        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        this.activity.webViewClient.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (this.activity.isSupportUrl(url)) {
            // supportNavigated limits the start URL to one load per stay on support pages.
            // Finishing any other page resets it, so the next visit loads the start URL again.
            if (!this.activity.supportNavigated && this.startUrl != null) {
                this.activity.webView.loadUrl(this.startUrl);
                this.activity.supportNavigated = true;
            }
            this.activity.webView.loadUrl(this.endUrl);
        } else {
            this.activity.supportNavigated = false;
        }
        this.activity.webViewClient.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        this.activity.webViewClient.onReceivedError(view, errorCode, description, failingUrl);
    }
}
