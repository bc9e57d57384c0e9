/*
 * Retry button on the web view error panel: it hides the panel first, then asks the screen to
 * reload the page.
 */
package com.allalix.moves.ui.phone;

import android.view.View;

class WebViewRetryClickListener implements View.OnClickListener {
    final SimpleWebViewClient parent;

    WebViewRetryClickListener(SimpleWebViewClient parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(View v) {
        parent.activity.errorView.setVisibility(View.GONE);
        parent.activity.reloadPage();
    }
}
