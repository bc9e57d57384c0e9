/*
 * Stores each loaded bitmap in the owner fetcher's memory cache under its own url field, not the
 * callback's key, and drops failures.
 */
package com.allalix.moves.util;

import android.graphics.Bitmap;

class ImageRequestTarget implements ImageLoadListener {

    ImageFetcher owner;

    String url;

    @Override
    public void onImageLoaded(String key, Bitmap bitmap) {
        owner.putInMemory(url, bitmap);
    }

    @Override
    public void onImageFailed(String url) {
        // failures are ignored
    }

}
