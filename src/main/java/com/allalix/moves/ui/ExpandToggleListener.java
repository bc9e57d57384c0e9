/*
 * On click, hides the parent fragment's error view, makes its web view visible again and reloads,
 * so the content is fetched once more.
 */
package com.allalix.moves.ui;

import android.view.View;

class ExpandToggleListener implements View.OnClickListener {
    final WebViewFragmentClient parent;
    ExpandToggleListener(WebViewFragmentClient parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(View v) {                    
        parent.fragment.errorView.setVisibility(View.GONE);
        ((WebViewFragment) parent.fragment).webView.setVisibility(View.VISIBLE); 
        parent.fragment.reload();
    }
}
