/*
 * Shows the bundled privacy policy by reading a raw HTML resource as UTF-8 and loading it into the
 * web view that SimpleWebViewActivity sets up.
 */
package com.allalix.moves.ui.phone;

import android.os.Bundle;

import com.allalix.moves.R;
import com.allalix.moves.util.ResourceStrings;

public class PrivacyPolicyActivity extends SimpleWebViewActivity {
    
    // lifecycle
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setExtraUrls("none");
        loadHtmlWithEncoding(ResourceStrings.readRawResource(this, R.raw.privacy_html), "utf-8");
    }
}
