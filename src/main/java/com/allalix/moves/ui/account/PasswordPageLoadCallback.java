package com.allalix.moves.ui.account;

import com.allalix.moves.util.LoadCallback;

/**
 * Puts the page text read from raw resources into the password view.
 */
class PasswordPageLoadCallback
        implements LoadCallback {

    final PasswordWebView webView;

    PasswordPageLoadCallback(PasswordWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onResult(int resultCode, Object successContent) {
        String data = (String) successContent;
        webView.loadData(data,
                "text/html; charset=UTF-8",
                null);
        // From here on validatePassword sends the script call instead of reporting -1.
        webView.jsReady = true;
    }
}
