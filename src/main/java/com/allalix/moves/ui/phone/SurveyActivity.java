/*
 * A web view screen that loads a URI passed in the intent extras. JavaScript is switched on, while
 * content and file access are switched off.
 */
package com.allalix.moves.ui.phone;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.webkit.WebSettings;

import com.allalix.moves.AppEnvironment;
import com.allalix.moves.MovesApplication;

public class SurveyActivity extends SimpleWebViewActivity {

	private static final String ACTION = AppEnvironment.intentAction("ACTION_SURVEY");

	// helpers
	
	public static Intent surveyIntent(String encodedParams) {
		// The given string is stored under the extra named uri, and onCreate loads it exactly as
		// given.
		return new Intent(ACTION, null, MovesApplication.getContext(), SurveyActivity.class)
				.putExtra("uri", encodedParams);
	}
	
	// lifecycle
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setDisplayOptions(
				ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
		
		// getExtras must not be null, so the activity has to be started with an intent that
		// carries the uri extra, such as one from surveyIntent.
		String uri = getIntent().getExtras().getString("uri");
		WebSettings wSettings = webView.getSettings();
		
		wSettings.setJavaScriptEnabled(true);
		wSettings.setAllowContentAccess(false);
		wSettings.setAllowFileAccess(false);
		
		// The two file-URL settings are applied only from API 17 on; older versions keep their
		// defaults.
		if(Build.VERSION.SDK_INT >= 17) {
			wSettings.setAllowFileAccessFromFileURLs(false);
			wSettings.setAllowUniversalAccessFromFileURLs(false);
		}
		
		loadUrl(uri);
	}
}
