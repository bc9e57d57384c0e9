package com.allalix.moves.util;

import android.graphics.Bitmap;

import com.allalix.moves.log.LogHelper;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
* a task that downloads an image in the background
*/
class ImageTask extends FutureTask<Bitmap> implements Comparable {

    // the downloaded image
    public Bitmap bitmap;

    // the time at which this request was created (used to order the tasks)
    public final long createdAt;

    // the object that performs the actual loading
    public final ImageDownloader loader;

    // the parent cache for callbakcs
    final ImageFetcher cache;

    // accepts multiple listeners that may have been added to this download
    // after this task was submitted
    public ConcurrentHashMap<String,ImageLoadListener> listeners;

    /**
     * The same ImageDownloader is both the callable and the loader, so cancel() reaches the object
     * doing the work.
     */
    private ImageTask(ImageFetcher cache, ImageDownloader callable) {
        super(callable);
        this.cache = cache;
        this.loader = callable;
        this.listeners = new ConcurrentHashMap<String,ImageLoadListener>();
        this.createdAt = System.currentTimeMillis();
    }

    public ImageTask(ImageFetcher parent, String url) {
        this(parent, new ImageDownloader(parent,url));
    }

    // allow the cache to register callbacks while this task is runnign
    public void addListener(String value, ImageLoadListener lis) {

        // if the download already finished, fire the listener immediately
        if(isDone()) {

            String url = loader.getUrl();

            // Once done, the listener is answered from the fetcher's memory cache, not from the
            // bitmap field; a missing entry counts as a failure.
            Bitmap bmp = cache.getFromMemory(url);

            if(bmp == null) {

                lis.onImageFailed(url);

            } else {

                lis.onImageLoaded(url, bmp);

            }
        }

        this.listeners.put(value,lis);
    }

    /**
    * orders newer tasks before older ones (LIFO ordering)
    */
    public int compareCreatedAt(ImageTask task) {

        // A larger createdAt sorts first, so the newest request is taken first; equal timestamps
        // compare as 0.
        if(createdAt > task.createdAt) {

            return -1;

        } else if(createdAt < task.createdAt) {

            return 1;

        } else {

            // if created at is equal, assume equality
            return 0;

        }
    }

    @Override
    public int compareTo(Object o) {
        // Comparing with anything other than an ImageTask throws ClassCastException.
        return compareCreatedAt((ImageTask)o);
    }

    @Override
    protected void done() {

        try {

            // done() runs after call() returns or after a cancel, so get() does not block here;
            // message 1 means finished and 2 means cancelled for ImageMessageHandler.
            bitmap = get();

            // request the dispatcher thread to publish the response
            this.cache.dispatcher.obtainMessage(1, this).sendToTarget();

        } catch(InterruptedException e) {

            LogHelper.logWarningWithCause(ImageFetcher.TAG,"image download interrupted",e);

        } catch(ExecutionException e) {

            // ImageDownloader handles its own I/O and memory errors, so only other exceptions from
            // call() reach here.
            throw new RuntimeException("error while downloading image",e);

        } catch(CancellationException e) {

            // if the action was cancelled, mark the loader as cancelled
            this.loader.cancel();

            // notify the cache of the cancellation
            this.cache.dispatcher.obtainMessage(2,this).sendToTarget();

        } catch (Throwable t) {

            throw new RuntimeException("error occured while downloading image", t);

        }
    }

    public String getUrl() {
        return this.loader.getUrl();
    }


}
