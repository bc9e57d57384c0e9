/*
 * Receives a finished bitmap from a background bitmap task when it completes.
 */
package com.allalix.moves.ui.storyline;

import android.graphics.Bitmap;

interface BitmapCallback {

    void onBitmapLoaded(Bitmap bitmap);
}
