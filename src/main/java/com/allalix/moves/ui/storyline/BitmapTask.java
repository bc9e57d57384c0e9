/*
 * Inverts the colors of one bitmap off the main thread and hands the result to a BitmapCallback.
 * doInBackground forwards to processBitmap, which works on the bitmap given to the constructor
 * rather than the execute arguments. onPostExecute then runs deliver on the main thread.
 */
package com.allalix.moves.ui.storyline;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.allalix.moves.util.BitmapUtil;

class BitmapTask extends AsyncTask {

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
    private BitmapCallback callback;

    public BitmapTask(StorylineItemBinder adapter, Bitmap bitmap, BitmapCallback callback) {
        this.adapter = adapter;
        this.bitmap = bitmap;
        this.callback = callback;
    }

    protected Bitmap processBitmap(Object... params) {
        return BitmapUtil.invertColors(bitmap);
    }

    protected void deliver(Bitmap bitmap) {
        callback.onBitmapLoaded(bitmap);
    }
}
