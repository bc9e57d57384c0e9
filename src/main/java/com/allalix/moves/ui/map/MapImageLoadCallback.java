/*
 * Receives the result of an asynchronous image load for one storyline item. On success it sets the
 * bitmap as that item's marker icon on the captured map; a failure is only logged as a warning.
 */
package com.allalix.moves.ui.map;

import android.graphics.Bitmap;

import com.google.android.gms.maps.GoogleMap;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.ui.phone.StorylineMapItem;
import com.allalix.moves.util.ImageLoadListener;

class MapImageLoadCallback implements ImageLoadListener {
    final MapActivity activity;
    final GoogleMap googleMap;
    final StorylineMapItem phoneItem;

    MapImageLoadCallback(MapActivity activity, GoogleMap googleMap, StorylineMapItem phoneItem) {
        this.activity = activity;
        this.googleMap = googleMap;
        this.phoneItem = phoneItem;
    }

    @Override
    public void onImageFailed(String url) {
        LogHelper.logWarning(MapActivity.TAG, "loading url failed" + url);
    }

    @Override
    public void onImageLoaded(String url, Bitmap bitmap) {
        // The trailing true is passed to setMarkerIcon as given; on the failure path setMarkerIcon
        // is never called, so the marker keeps whatever icon it has.
        activity.setMarkerIcon(googleMap, phoneItem, bitmap, true);
    }
}
