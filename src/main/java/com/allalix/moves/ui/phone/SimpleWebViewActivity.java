/*
 * Shows a page in a WebView with a progress bar and an error view, loaded either from the intent's
 * data URL or, in subclasses, from HTML strings or raw resources. createIntent packs the URL, the
 * title, an open-in-browser flag and a theme. onCreate applies that theme before inflating the
 * layout, gives the whole intent to a SimpleWebViewClient, and then either restores the saved
 * WebView state or loads the URL with tracking parameters appended. Back walks the WebView's
 * history before leaving, and step detection runs only while the activity is resumed.
 */
package com.allalix.moves.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.allalix.moves.AppFlags;
import com.allalix.moves.R;
import com.allalix.moves.base.MovesFragmentActivity;
import com.allalix.moves.collector.steps.StepDetectorManager;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.util.ResourceStrings;

public class SimpleWebViewActivity extends MovesFragmentActivity {

	
	// public interface

	static final boolean debugEnabled = AppFlags.debugMode;
	static final String logTag = LogHelper.tagFor(SimpleWebViewActivity.class);

	public static Intent createIntent(Context context, String title, String urlString,
		boolean openInBrowser, int altTheme) {

		Intent intent = new Intent(context, SimpleWebViewActivity.class);
		// Uri.parse throws a NullPointerException on null, so urlString must be non-null.
		intent.setData(Uri.parse(urlString));
		intent.putExtra(Intent.EXTRA_TITLE, title);
		// Not read in this class; the intent is passed whole to SimpleWebViewClient.
		intent.putExtra("open_url_in_browser", openInBrowser);
		intent.putExtra("alternate_theme", altTheme);
		
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final Intent intent = getIntent();

		if (intent.hasExtra("alternate_theme")) {
			// Applied after super.onCreate but before setContentView, so the inflated layout uses
			// the chosen theme.
			setTheme(intent.getIntExtra("alternate_theme", R.style.Theme_Moves));
		}
		
		setContentView(R.layout.m_activity_webview);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		progressBar = (ProgressBar) findViewById(R.id.m_progress);
		errorView = (ViewGroup) findViewById(R.id.m_error);
		webView = (WebView) findViewById(R.id.m_webview);
        webViewClient = new SimpleWebViewClient(this, this, intent);
		webView.setWebViewClient(webViewClient);

		if (intent.hasExtra(Intent.EXTRA_TITLE)) {
			setTitle(intent.getStringExtra(Intent.EXTRA_TITLE));
		}

		// On recreation the WebView's own saved state is restored instead of reloading. loadUrl
		// skips a null URL, so an intent with no data shows nothing until a subclass loads HTML.
		if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			loadUrl(getIntent().getDataString());
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The WebView state is stored in the same bundle that onCreate restores it from.
		webView.saveState(outState);
	}

	protected void loadUrl(String urlString) {
		if (debugEnabled) {
			LogHelper.logDebug(logTag, "loadUrl: " + urlString);
		}
		
		if (urlString != null) {
			// Tracking parameters are appended both to pages loaded here and to URLs opened
			// externally.
			String urlToLoad = ResourceStrings.appendTrackingParams(this, urlString);

			if (debugEnabled) {
				LogHelper.logDebug(logTag, "loading url: " + urlToLoad);
			}

			webView.loadUrl(urlToLoad);
		}
	}

	protected void loadHtmlData(String htmlData) {
		webView.loadData(htmlData, "text/html", null);
	}
	
	protected void loadHtmlWithEncoding(String htmlData, String encoding) {
		// With a null base URL and a null history URL, only the given HTML string is displayed.
		webView.loadDataWithBaseURL(null, htmlData, "text/html", encoding, null);
	}

	public void loadRawHtml(int resourceId) {
		loadHtmlWithEncoding(ResourceStrings.readRawResource(this, resourceId), "utf-8");
	}
	
	protected boolean openExternalUrl(WebView view, String urlString) {
		// The URL goes out with tracking parameters appended, as an ACTION_VIEW intent for
		// whatever app handles it.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ResourceStrings.appendTrackingParams(this, urlString)));
		startActivity(intent);
		return true;
	}
	
	protected void setExtraUrls(String... urls) {
		// The varargs array is stored as given; setExtraUrls("none"), for example, stores a
		// one-element array.
		extraUrls = urls;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		// Back first steps through the WebView history; only when there is no history left does
		// the default handling run.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	// lifecycle
	
    @Override
    public void onResume() {
        super.onResume();
        // Started here and stopped in onPause, so detection runs only while this screen is in the
        // foreground.
        StepDetectorManager.startStepDetection();
    }

    @Override
    public void onPause() {
        StepDetectorManager.stopStepDetection();
        super.onPause();
    }

	
	// private implementation

	protected void reloadPage() {
		if (debugEnabled) {
			LogHelper.logDebug(logTag, "reload");
		}

		webView.reload();
	}
	
	protected void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
	}

	protected void hideProgress() {
		// INVISIBLE rather than GONE keeps the bar's space in the layout, so content does not
		// shift when it is shown or hidden.
		progressBar.setVisibility(View.INVISIBLE);
	}
	
	// instance members

    String[] extraUrls;
	boolean showProgressOnLoad = true;
    ViewGroup errorView;
	protected WebView webView;
	protected WebViewClient webViewClient;
	private ProgressBar progressBar;
}
