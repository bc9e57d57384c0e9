/*
 * Receives password scores from the page script on a WebView thread and posts them to the
 * fragment's handler, where PostResultRunnable shows them.
 */
package com.allalix.moves.ui.account;

import android.webkit.JavascriptInterface;

final class JsBridge {
    final PasswordWebView webView;

    JsBridge(PasswordWebView webView) {
        this.webView = webView;
    }

    @JavascriptInterface
    public void onValidationResult(String current, int score) {
        // move the work to the fragment's handler
        webView.fragment.handler.post(
                new PostResultRunnable(this, score));
    }
}
