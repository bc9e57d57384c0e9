/*
 * Gives the password strength WebView a chrome client whose only added behaviour is logging each
 * console message from the page, with its line and level, under CreateAccountFragment's tag when
 * debug mode is on. The message then goes to the default handling, so the return value is
 * unchanged.
 */
package com.allalix.moves.ui.account;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import com.allalix.moves.AppFlags;
import com.allalix.moves.log.LogHelper;

class PasswordChromeClient
        extends WebChromeClient {

    final PasswordWebView webView;
    final CreateAccountFragment fragment;

    PasswordChromeClient(PasswordWebView webView, CreateAccountFragment fragment) {
        this.webView = webView;
        this.fragment = fragment;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        if (AppFlags.debugMode) {
            LogHelper.logDebug(CreateAccountFragment.TAG,
                    "onConsoleMessage: " +
                            consoleMessage.message() + ", line: " +
                            consoleMessage.lineNumber() + ", level: " +
                            consoleMessage.messageLevel());
        }

        return super.onConsoleMessage(consoleMessage);
    }
}
