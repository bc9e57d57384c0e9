/*
 * Marks the map as ready after the map container's first global layout and runs any map operation
 * queued before that. It then unregisters itself, so it fires only once.
 */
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
        if (this.activity.mPending != null) {  // execute pending operation from before layout completed
            if (MapActivity.DEBUG) {
                LogHelper.logDebug(MapActivity.TAG, "layout completed, executing pending map operation");
            }
            // This is called from the layout pass on the UI thread, so runOnUiThread runs the
            // operation at once.
            this.activity.runOnUiThread(this.activity.mPending);
        }
        this.activity.mPending = null;
        this.activity.mMapReady = true;

        // removeOnGlobalLayoutListener exists only from API 16, so older releases use the
        // deprecated name.
        if (Build.VERSION.SDK_INT < 16) {
            this.activity.mMapContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        } else {
            this.activity.mMapContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }
}
