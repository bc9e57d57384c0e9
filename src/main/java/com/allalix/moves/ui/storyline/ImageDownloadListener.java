/*
 * Receives the result of one storyline row's image download. A failure is only logged. A success
 * starts a ScaledBitmapTask on the shared thread-pool executor, so it can run alongside other
 * tasks, and passes it a MapBoxImageCallback that reads this listener's fields. The position
 * captured here is later compared with state.position, so results for rows rebound in the meantime
 * are not shown.
 */
package com.allalix.moves.ui.storyline;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.allalix.moves.log.LogHelper;
import com.allalix.moves.util.ImageLoadListener;

class ImageDownloadListener implements ImageLoadListener {

    final StorylineItemBinder adapter;
    final int rowHeight;
    final String cacheKey;
    final int position;
    final ItemState state;
    final StorylineItemView itemView;

    ImageDownloadListener(StorylineItemBinder adapter, int rowHeight, String cacheKey, int position,
            ItemState state, StorylineItemView itemView) {
        this.adapter = adapter;
        this.rowHeight = rowHeight;
        this.cacheKey = cacheKey;
        this.position = position;
        this.state = state;
        this.itemView = itemView;
    }

    @Override
    public void onImageFailed(String url) {
        LogHelper.logErrorMessage(StorylineItemBinder.TAG, "Image download failed");
    }

    @Override
    public void onImageLoaded(String url, Bitmap bitmap) {
        new ScaledBitmapTask(adapter, bitmap, rowHeight, new MapBoxImageCallback(this)).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, bitmap);
    }
}
