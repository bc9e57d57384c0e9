package com.allalix.moves.ui.apps;

import android.net.Uri;

import com.allalix.moves.c.ConnectedApp;

/**
 * Callbacks the hosting activity implements for app selection, footer taps and deauthorization
 * links.
 */
public interface AppsListener {
    void onAppSelected(ConnectedApp app);

    void onFooterButtonClicked();

    void onDeauthorizeRequested(Uri uri);
}
