/*
 * Scores password strength by running a script page, read asynchronously from a raw resource,
 * inside a WebView with JavaScript enabled and content and file access turned off. Scores come
 * back through JsBridge, registered under the name Callback, and reach CreateAccountFragment on
 * its handler. validatePassword either calls the page's validatePassword function or, while
 * jsReady is false, reports a score of -1 at once.
 */
package com.allalix.moves.ui.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.allalix.moves.R;
import com.allalix.moves.util.ResourceStrings;
import com.allalix.moves.util.TextHelpers;

@SuppressLint({"BadSuperClassWebView.ProxyWebView",
        "DeprecatedSuperclass"})
final class PasswordWebView extends WebView {

    final CreateAccountFragment fragment;
    private final JsBridge bridge = new JsBridge(this);

    // Not set in this class; while false, validatePassword reports -1 without touching the page.
    boolean jsReady;

    @SuppressLint({"addJavascriptInterface", "SetJavaScriptEnabled",
            "BadMethodUse-android.webkit.WebView.addJavascriptInterface"})
    PasswordWebView(CreateAccountFragment fragment) {
        super(fragment.getActivity());
        this.fragment = fragment;
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccess(false);
        // Applied only on API 17 and above; lower versions keep their defaults for these two
        // settings.
        if (Build.VERSION.SDK_INT >= 17) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }

        this.setWebChromeClient(new PasswordChromeClient(this, fragment));
        this.setWebViewClient(new PasswordWebViewClient(this, fragment));
        // Page script reaches the bridge as Callback and reports each score through
        // Callback.onValidationResult.
        this.addJavascriptInterface(bridge, "Callback");
        loadPasswordPage();
    }

    private void loadPasswordPage() {
        // the page is read from the raw resources and loaded once read
        Context context = getContext();
        int id = R.raw.password_html;
        PasswordPageLoadCallback callback =
                new PasswordPageLoadCallback(this);
        ResourceStrings.readRawResourceAsync(context, id, callback);
    }

    @SuppressLint("BadMethodUse-android.webkit.WebView.loadUrl")
    public void validatePassword(String name) {
        // until the page is loaded the score is reported as -1
        if (jsReady) {
            // The password goes through TextHelpers.escapeString and is wrapped in double quotes,
            // so input the escaping leaves as it is, such as abc123, gives the command
            // javascript:validatePassword("abc123").
            String command = "javascript:validatePassword(" +
                    '\"' + TextHelpers.escapeString(name, false) + '\"' + ')';
            loadUrl(command);
        } else {
            // Routed through the bridge so the -1 reaches the fragment posted on its handler, the
            // same path a real score takes.
            bridge.onValidationResult(name, -1);
        }
    }

}
