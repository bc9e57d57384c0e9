package com.allalix.moves.ui.storyline;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

class MapBoxImageCallback implements BitmapCallback {

    final ImageDownloadListener source;

    MapBoxImageCallback(ImageDownloadListener source) {
        this.source = source;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        // The bitmap is cached by its key before the check below, so it is kept even when it is not
        // shown.
        source.adapter.bitmapCache.put(source.cacheKey, bitmap);
        if (source.position == source.state.position) {
            source.itemView.setMapBoxImage(new BitmapDrawable(source.adapter.resources, bitmap));
            source.state.loaded = true;
        }
    }
}
