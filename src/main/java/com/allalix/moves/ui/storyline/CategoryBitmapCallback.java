/*
 * Applies a finished category bitmap only if the item still holds the position the request was
 * made for. It then scales the bitmap with request.size as both dimensions for the display
 * metrics, caches it by key, marks the item loaded and shows it. A stale result is dropped without
 * being cached.
 */
package com.allalix.moves.ui.storyline;

import android.graphics.Bitmap;

import com.allalix.moves.util.BitmapUtil;

class CategoryBitmapCallback implements BitmapCallback {

    final CategoryImageCallback request;

    CategoryBitmapCallback(CategoryImageCallback request) {
        this.request = request;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        if (request.item.position == request.position) {
            Bitmap scaledBitmap = BitmapUtil.scaleForDensity(
                    bitmap, request.size, request.size, request.binder.displayMetrics);
            request.binder.bitmapCache.put(request.cacheKey, scaledBitmap);
            request.item.loaded = true;
            request.item.itemView.setCategoryImage(scaledBitmap);
        }
    }
}
