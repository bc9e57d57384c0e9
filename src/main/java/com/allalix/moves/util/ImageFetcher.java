/*
 * Loads images by URL on a fixed pool of four threads and answers from an in-memory bitmap map
 * when it can. Two maps track requests. inFlightByUrl holds one task per URL, shared by every
 * caller asking for that URL. requestsByKey holds one task per caller key, so each key has at most
 * one pending listener, and a new request for a key drops the old one. URLs in ignoredUrls fail at
 * once without starting a task. Each ImageTask is created with this fetcher, and the dispatcher
 * handler is built around it as well.
 */
package com.allalix.moves.util;

import android.graphics.Bitmap;

import com.allalix.moves.AppFlags;
import com.allalix.moves.log.LogHelper;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImageFetcher {

    static final String TAG = LogHelper.tagFor(ImageFetcher.class);
    static final boolean DEBUG = AppFlags.debugMode;

    File cacheDir;
    private ConcurrentHashMap<String, Bitmap> memoryCache = new ConcurrentHashMap<String, Bitmap>();

    ConcurrentHashMap<String, ImageTask> inFlightByUrl = new ConcurrentHashMap<String, ImageTask>();
    ConcurrentHashMap<String, ImageTask> requestsByKey = new ConcurrentHashMap<String, ImageTask>();
    Set<String> ignoredUrls = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Core and maximum size are both 4 and the queue is unbounded, so the pool never grows past
     * four threads. Queued tasks must be Comparable, because the PriorityBlockingQueue orders
     * them.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 4, 10, TimeUnit.SECONDS,
            new PriorityBlockingQueue<Runnable>());
    ImageMessageHandler dispatcher = new ImageMessageHandler(this);

    ImageFetcher() {
    }

    public static ImageFetcher getInstance() {
        return ImageCacheHolder.cache;
    }

    public File getCacheDir() {
        return cacheDir;
    }

    /**
     * Returns false and leaves cacheDir unchanged when directory is null, or when it can neither
     * be created nor already exists as a directory (for example, a path taken by a file).
     */
    public boolean setCacheDir(File directory) {
        // create the directory or accept an existing one
        if (directory != null && (directory.mkdirs() || directory.isDirectory())) {
            cacheDir = directory;
            return true;
        }
        return false;
    }

    public void putInMemory(String requestUrl, Bitmap bitmap) {
        memoryCache.put(requestUrl, bitmap);
    }

    /**
     * Removes this key from the shared task's listeners and forgets the key's request. The task is
     * not stopped and stays in inFlightByUrl for any other callers.
     */
    public void cancelRequest(String key) {
        if (requestsByKey.containsKey(key)) {
            requestsByKey.get(key).listeners.remove(key);
            requestsByKey.remove(key);
        }
    }

    public boolean isInMemory(String url) {
        return memoryCache.containsKey(url);
    }

    public Bitmap getFromMemory(String url) {
        return memoryCache.get(url);
    }

    /**
     * Uses the URL as its own key, so a second get for the same URL replaces the first caller's
     * listener.
     */
    public boolean get(String url, ImageLoadListener listener) {
        return getByKey(url, url, listener);
    }

    /**
     * Returns true only on a memory hit, where the listener has already been called synchronously.
     * False means either an immediate failure callback for an ignored URL, or a task with this
     * listener attached.
     */
    public boolean getByKey(String key, String url, ImageLoadListener listener) {
        // only one active request per key
        cancelRequest(key);

        if (!isInMemory(url)) {
            if (ignoredUrls.contains(url)) {
                LogHelper.logWarning(TAG, "this url has been ignored since it was previously not found: " + url);
                listener.onImageFailed(url);
                return false;
            }

            ImageTask task;

            // A repeated URL joins the existing task instead of starting a second download.
            if (inFlightByUrl.containsKey(url)) {
                if (DEBUG) {
                    LogHelper.logDebug(TAG, "image already begin loaded: " + url);
                }
                task = inFlightByUrl.get(url);
            } else {
                if (DEBUG) {
                    LogHelper.logDebug(TAG, "submitting new network task for url: " + url);
                }
                task = new ImageTask(this, url);
                // The task is registered under its URL before it is handed to the pool.
                inFlightByUrl.put(url, task);
                executor.execute(task);
            }
            task.addListener(key, listener);
            // Recording the task under the key lets a later request or cancelRequest for the same
            // key detach this listener.
            requestsByKey.put(key, task);
        } else {
            if (DEBUG) {
                LogHelper.logDebug(TAG, "in-memory cache hit for url: " + url);
            }
            listener.onImageLoaded(url, getFromMemory(url));
            return true;
        }

        return false;
    }

}
