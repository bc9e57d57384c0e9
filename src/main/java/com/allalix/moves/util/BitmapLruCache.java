/*
 * Serves as the in-memory cache behind Volley's ImageLoader, keying an LruCache of bitmaps by
 * request URL, with debug logging of hits and inserts. The constructor's size is a count of
 * entries, because the default LruCache sizing counts each bitmap as one.
 */
package com.allalix.moves.util;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader.ImageCache;
import com.allalix.moves.AppFlags;
import com.allalix.moves.log.LogHelper;

public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageCache {

    private static final boolean loggingEnabled = AppFlags.debugMode;
    private static final String logTag = LogHelper.tagFor(BitmapLruCache.class);

    public BitmapLruCache(int size) {
        super(size);
    }

    @Override
    public Bitmap getBitmap(String url) {
        // A null result is a miss, which makes Volley's ImageLoader fetch the image.
        Bitmap bitmap = super.get(url);

        if (loggingEnabled) {
            LogHelper.logDebug(logTag, "getBitmap: " + url + ", hit: " + (bitmap != null));
        }

        return bitmap;
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        if (loggingEnabled) {
            LogHelper.logDebug(logTag, "putBitmap: " + url + ", " + bitmap);
        }

        super.put(url, bitmap);
    }

}
