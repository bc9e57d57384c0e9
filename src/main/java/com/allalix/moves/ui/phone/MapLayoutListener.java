package com.allalix.moves.ui.phone;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.ViewTreeObserver;

import com.allalix.moves.log.LogHelper;

class MapLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final MapActivity activity;

    MapLayoutListener(MapActivity activity) {
        this.activity = activity;
    }

    @SuppressLint("NewApi")
    @Override
    public void onGlobalLayout() {
        if (this.activity.pendingSelection != null) {  // execute pending operation from before layout completed
            if (MapActivity.DEBUG) {
                LogHelper.logDebug(MapActivity.TAG, "layout completed, executing pending map operation");
            }
            this.activity.runOnUiThread(this.activity.pendingSelection);
        }
        // Cleared and marked ready even when nothing was pending, so later operations need not
        // wait for this listener.
        this.activity.pendingSelection = null;
        this.activity.mapReady = true;

        // removeOnGlobalLayoutListener exists only from API 16; older versions need the deprecated
        // name, hence the lint suppression.
        if (Build.VERSION.SDK_INT < 16) {
            this.activity.mapContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        } else {
            this.activity.mapContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }
}
