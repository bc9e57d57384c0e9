/*
 * Shows the terms HTML bundled in raw resources in the shared web view screen, calling
 * setExtraUrls with none before loading it.
 */
package com.allalix.moves.ui.phone;

import android.os.Bundle;

import com.allalix.moves.R;

public class TermsOfUseActivity extends SimpleWebViewActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setExtraUrls("none");
		
		loadRawHtml(R.raw.terms_html);
	}
}
