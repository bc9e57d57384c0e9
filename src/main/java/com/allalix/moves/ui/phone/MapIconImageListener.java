/*
 * Receives an icon loaded by Volley for one map item and sets it on the map screen. A failed load
 * is only logged, leaving the item's icon unchanged.
 */
package com.allalix.moves.ui.phone;

import android.graphics.Bitmap;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.util.VolleyDebug;

class MapIconImageListener implements ImageLoader.ImageListener {
    final MapActivity activity;
    final StorylineMapItem placeIcon;

    MapIconImageListener(MapActivity activity, StorylineMapItem placeIcon) {
        this.activity = activity;
        this.placeIcon = placeIcon;
    }

    @Override
    public void onResponse(ImageLoader.ImageContainer response, boolean immediate) {
        // Volley's ImageLoader may first call this with immediate true and a null bitmap when the
        // image is not cached, then call again with the image. Both calls reach setMapIcon.
        Bitmap image = response.getBitmap();
        this.activity.setMapIcon(this.placeIcon, image, true);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        LogHelper.logWarningWithCause(MapActivity.TAG, "loading foursquare map icon failed: " + VolleyDebug.describeError(error), error);
    }
}
