/*
 * Callback pair receiving either a loaded bitmap or a failure for a URL.
 */
package com.allalix.moves.util;

import android.graphics.Bitmap;

public interface ImageLoadListener {

    void onImageLoaded(String url, Bitmap bmp);

    void onImageFailed(String url);

}
