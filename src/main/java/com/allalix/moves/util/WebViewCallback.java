/*
 * Callback receiving an action name and a parameter string along with their WebView.
 */
package com.allalix.moves.util;

import android.webkit.WebView;

public interface WebViewCallback {

	public void onWebEvent(WebView webView, String action, String params);

}
