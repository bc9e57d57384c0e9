package com.allalix.moves.ui.account;

import com.allalix.moves.util.RawResourceCallback;

/**
 * Puts the page text read from raw resources into the password view.
 */
class PasswordPageLoadCallback
        implements RawResourceCallback<String> {

    final PasswordWebView webView;

    PasswordPageLoadCallback(PasswordWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onResult(int resultCode, String successContent) {
        String data = successContent;
        webView.loadData(data,
                "text/html; charset=UTF-8",
                null);
        // jsReady is set by PasswordWebViewClient once the page has finished loading, so
        // validatePassword reports -1 until the page script can answer.
    }
}
