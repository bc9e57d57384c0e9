package com.allalix.moves.ui.phone;

import android.os.Bundle;
import android.webkit.WebSettings;

import com.allalix.moves.R;
import com.allalix.moves.util.ResourceStrings;

/**
 * Activity for displaying acknowledgments
 */
public class AcknowledgmentsActivity extends SimpleWebViewActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		WebSettings settings = webView.getSettings();
		// JavaScript is off because the page is static HTML.
		settings.setJavaScriptEnabled(false);
				
		String template = ResourceStrings.readRawResource(this, R.raw.acknowledgments);
		// The raw template must hold one format placeholder and no other % characters. It used to
		// take the Play services licence text, which the Play services library no longer provides.
		String acknowledgments = "";
		template = String.format(template, acknowledgments);
		loadHtmlData(template);
	}
}
