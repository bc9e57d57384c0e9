package com.allalix.moves.ui.account;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.allalix.moves.AppFlags;
import com.allalix.moves.log.LogHelper;

/**
 * Web view client for the hidden password page. The page may not navigate anywhere; once it has
 * loaded, its script can rate passwords.
 */
class PasswordWebViewClient
        extends WebViewClient {

    final PasswordWebView webView;

    PasswordWebViewClient(PasswordWebView webView, CreateAccountFragment fragment) {
        this.webView = webView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The page is loaded once from raw resources; links and redirects are not followed.
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (AppFlags.debugMode) {
            LogHelper.logDebug(CreateAccountFragment.TAG, "password page loaded");
        }
        // From here on validatePassword sends the script call instead of reporting -1.
        webView.jsReady = true;
    }
}
