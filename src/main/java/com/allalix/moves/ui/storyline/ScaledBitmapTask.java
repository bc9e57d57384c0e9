/*
 * Resizes and rounds one bitmap off the main thread, then hands it to a BitmapCallback on the main
 * thread through onPostExecute. processBitmap rounds the constructor's bitmap at pillWidth by the
 * given height, using the binder's corner radius.
 */
package com.allalix.moves.ui.storyline;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.allalix.moves.util.BitmapUtil;

class ScaledBitmapTask extends AsyncTask {

    @Override
    protected Object doInBackground(Object[] params) {
        return processBitmap(params);
    }

    @Override
    protected void onPostExecute(Object result) {
        deliver((Bitmap) result);
    }

    final StorylineItemBinder adapter;
    private Bitmap bitmap;
    private final int height;
    private final BitmapCallback callback;

    public ScaledBitmapTask(StorylineItemBinder adapter, Bitmap bitmap, int height,
            BitmapCallback callback) {
        this.adapter = adapter;
        this.bitmap = bitmap;
        this.height = height;
        this.callback = callback;
    }

    protected Bitmap processBitmap(Object... params) {
        // Rescales only on a size mismatch. Example: a 400 by 200 bitmap with pillWidth 300 and
        // placeBarMax 150 becomes 300 wide and 150 high with filtering, while a 300 by 150 bitmap
        // is used as is.
        if (bitmap.getHeight() != adapter.placeBarMax || bitmap.getWidth() != adapter.pillWidth) {
            bitmap = Bitmap.createScaledBitmap(bitmap, adapter.pillWidth, adapter.placeBarMax, true);
        }
        return BitmapUtil.createRoundedBitmap(bitmap, adapter.pillWidth, height, adapter.pillCornerRadius);
    }

    protected void deliver(Bitmap bitmap) {
        callback.onBitmapLoaded(bitmap);
    }
}
