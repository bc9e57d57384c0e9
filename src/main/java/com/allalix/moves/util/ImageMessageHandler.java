/*
 * Runs on the fetcher's dispatcher handler and receives the messages ImageTask.done posts: code 1
 * when a download finished and code 2 when it was cancelled. On completion it stores a non-null
 * bitmap in the memory cache. It then tells every registered listener of success or failure and
 * clears that request's bookkeeping. After that, a new request for the same URL starts a fresh
 * task.
 */
package com.allalix.moves.util;

import android.graphics.Bitmap;
import android.os.Message;

import com.allalix.moves.base.SafeHandler;
import com.allalix.moves.log.LogHelper;

import java.util.Set;

/**
 * handles the download messages coming from the downloader task and dispatches the events to
 * all of the listeners
 */
class ImageMessageHandler extends SafeHandler {

    final ImageFetcher cache;

    ImageMessageHandler(ImageFetcher cache) {
        this.cache = cache;
    }

    @Override
    public void onMessage(Message msg) {

        ImageTask task = (ImageTask)msg.obj;

        String url = task.getUrl();

        switch(msg.what) {

            // Sent on normal completion; task.bitmap is null when the loader failed.
            case  1:

                Bitmap to_cache = task.bitmap;

                if(to_cache != null) {
                    this.cache.putInMemory(url,to_cache);
                }

                for(ImageLoadListener listener : task.listeners.values()) {

                    if(to_cache == null) {

                        listener.onImageFailed(url);

                    } else {

                        // Each listener receives the result of Bitmap.createBitmap rather than the
                        // instance kept in memory.
                        listener.onImageLoaded(url, Bitmap.createBitmap(to_cache));
                    }
                }

                Set<String> keys = task.listeners.keySet();

                for(String key : keys) {

                    this.cache.requestsByKey.remove(key);
                }

                // Removed last, after listeners and request keys are handled.
                this.cache.inFlightByUrl.remove(url);

                break;

            case  2:

                if(ImageFetcher.DEBUG) {
                    LogHelper.logDebug(ImageFetcher.TAG, "download cancelled");
                }
                break;

        }
    }
}
