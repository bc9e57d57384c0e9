package com.allalix.moves.ui.apps;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import com.allalix.moves.ui.WebViewFragment;

/**
 * Subclass of WebViewFragment that ensures deauthorize events are processed.
 */
public class ApprovedAppInfoFragment extends WebViewFragment {

	/*
	 * Deauthorize links are handed to the listener instead of being loaded in the web view.
	 */
	@Override
	protected boolean overrideUrlLoading(WebView view, String url) {
		boolean rc = false;

		// Only this URL prefix is intercepted. Returning true keeps the web view from loading it,
		// and the listener gets the whole URI, query included.
		if (url.startsWith("moves://app/deauthorize")) {
			Uri uri = Uri.parse(url);
			listener.onDeauthorizeRequested(uri);
			rc = true;
		}
		else {
			rc = super.overrideUrlLoading(view, url);
		}

		return rc;
	}

	/**
	 * Set in onAttach and cleared in onDetach, so it is non-null only while attached.
	 */
	private AppsListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Class<?> listenerClass = AppsListener.class;
        if (!(activity instanceof AppsListener)) {
            throw new IllegalStateException("activity " + activity.getClass().getName() + " does not implement: " + listenerClass.getName());
        }
        listener = (AppsListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

}
