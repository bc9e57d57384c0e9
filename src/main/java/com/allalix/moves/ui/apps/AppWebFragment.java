/*
 * Shows the apps web page in an embedded web view and decides for each link whether to load it
 * here or hand it to another app. newInstance stores the apps URL from AppEnvironment as the
 * fragment's start URL. isInAppUrl checks the URL's fragment part, and overrideUrlLoading uses
 * that result to either load the link in place or add tracking parameters and open it with an
 * ACTION_VIEW intent.
 */
package com.allalix.moves.ui.apps;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.allalix.moves.AppEnvironment;
import com.allalix.moves.ui.WebViewFragment;
import com.allalix.moves.util.ResourceStrings;

/**
 * Shows the apps page. Urls whose fragment contains "inapp=true" are loaded
 * inside this fragment, all other links are opened with an external viewer.
 */
public class AppWebFragment extends WebViewFragment {

    public static AppWebFragment newInstance() {
        AppWebFragment appWebFragment = new AppWebFragment();
        Bundle args = new Bundle();
        String url = AppEnvironment.INSTANCE.getAppsUrl();
        args.putString(EXTRA_URL, url);
        appWebFragment.setArguments(args);
        return appWebFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    public static boolean isInAppUrl(String url) {
        final Uri navigateUri = Uri.parse(url);
        String fragment = navigateUri.getFragment();
        if(fragment != null && fragment.contains("inapp=true")) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean overrideUrlLoading(WebView webView, String url) {
        // Both branches return true, so every link is handled here and is never passed on to the
        // superclass.
        if(isInAppUrl(url)) {
            loadUrl(url);
        } else {
            final String externalUrl = ResourceStrings.appendTrackingParams(getActivity(), url);
            final Intent implicitIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(externalUrl));
            startActivity(implicitIntent);
        }
        return true;
    }
}
