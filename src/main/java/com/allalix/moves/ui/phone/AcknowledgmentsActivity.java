package com.allalix.moves.ui.phone;

import android.os.Bundle;
import android.webkit.WebSettings;

import com.google.android.gms.common.GooglePlayServicesUtil;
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
		// HTML ignores line breaks, so newlines become <br/>. The raw template must hold one
		// format placeholder and no other % characters.
		String acknowledgments = GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(this).replace("\n", "<br/>");
		template = String.format(template, acknowledgments);
		loadHtmlData(template);
	}
}
