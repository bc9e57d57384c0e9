/*
 * A Callable that an ImageTask runs on an executor thread to produce a Bitmap for one URL. It
 * first tries a file in the fetcher's cacheDir named after the URL's hash. Otherwise it downloads
 * over a URLConnection, decodes the bytes, and writes those raw bytes to that file for next time.
 * Failures are logged and turn into a null result. Malformed or missing URLs are also added to the
 * fetcher's ignoredUrls. ImageTask calls cancel when its future is cancelled, which only changes
 * how a later IOException is logged.
 */
package com.allalix.moves.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Process;

import com.allalix.moves.log.LogHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Callable;

class ImageDownloader implements Callable<Bitmap> {

    private String url;

    /**
     * Set only by cancel(); read solely in the IOException handler to pick debug rather than
     * warning logging.
     */
    private boolean cancelled;

    final ImageFetcher cache;

    public ImageDownloader(ImageFetcher cache, String url) {
        this.cache = cache;
        this.url = url;
        this.cancelled = false;
    }

    @Override
    public Bitmap call() {
        return this.loadBitmap();
    }

    public Bitmap loadBitmap() {

        // Applies to whichever executor thread runs call(), so image work yields to foreground
        // threads.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        InputStream download_stream = null;
        InputStream cache_stream = null;
        FileOutputStream cache_write_stream = null;
        Bitmap toReturn = null;

        // Hex of the URL's hash code, e.g. a hash of 255 gives "image.ff.png" and -1 gives
        // "image.ffffffff.png".
        String cache_filename = String.format("image.%x.png", url.hashCode());
        // Null when the fetcher has no cache directory, which disables the disk read below.
        File cache_file = cache.cacheDir != null ? new File(cache.cacheDir,cache_filename) : null;

        try {

            if(cache_file != null && cache_file.exists() && cache_file.canRead()) {

                try {

                    if(ImageFetcher.DEBUG) {
                        LogHelper.logDebug(ImageFetcher.TAG,"disk cache hit for url: " + url + ", filename: " + cache_filename);
                    }

                    cache_stream = new FileInputStream(cache_file);

                } catch (Exception e) {

                    // A failed open is only logged; cache_stream stays null, so the code falls
                    // through to a network download.
                    LogHelper.logError(ImageFetcher.TAG, "opening cache file failed, file: " + cache_file, e);

                }
            }

            int len;

            if(cache_stream == null) {

                URLConnection connection = (new URL(url)).openConnection();
                download_stream = connection.getInputStream();
                // May be -1 when the server sends no length; it only sizes the buffer below.
                len = connection.getContentLength();

            } else {

                // read the image from the disk cache instead
                len = -1;
                // Aliases the file stream so the copy loop below reads both sources the same way.
                download_stream = cache_stream;

            }

            toReturn = null;

            // Presizes the buffer to the reported length, or 8192 bytes when it is unknown, which
            // is always the case for disk reads.
            ByteArrayOutputStream to_write = new ByteArrayOutputStream( len== -1 ? 8192:len);

            int read;
            byte[] buffer = new byte[1024];

            while ((read = download_stream .read(buffer)) != -1) {

                to_write.write(buffer, 0, read);

            }

            byte[] image_bytes = to_write.toByteArray();
            // Returns null when the bytes are not a decodable image, and that null becomes the
            // result.
            toReturn = BitmapFactory.decodeByteArray(image_bytes, 0, image_bytes.length);

            // if the data was not read from the file, create the cahce file
            if(cache_stream == null && toReturn != null) {

                try {

                    // Only network data that decoded gets here, and the bytes stored are the raw
                    // download, not a re-encoded bitmap.
                    cache_write_stream = new FileOutputStream(cache_file);

                    byte[] write_bytes = to_write.toByteArray();
                    cache_write_stream.write(write_bytes);

                } catch (Exception e) {

                    LogHelper.logError(ImageFetcher.TAG, "error while writing to disk cache, size"
                            + to_write.size() + " cache filename" + cache_filename + ", url: " + url, e);

                }
            }

        } catch (MalformedURLException ex) {

            LogHelper.logWarning(ImageFetcher.TAG, "ignoring url because if was malformed: " + url);
            // Recorded on the shared fetcher so the URL can be recognised as unusable.
            this.cache.ignoredUrls.add(url);

        } catch (FileNotFoundException e) {

            LogHelper.logWarning(ImageFetcher.TAG, "ignoring url because if was not found???; " + url);
            this.cache.ignoredUrls.add(url);

        } catch (IOException ex) {

            // if we cancelled loading, don't treat this wrong as a fatal error
            if (!this.cancelled) {
                LogHelper.logWarningWithCause(ImageFetcher.TAG, "could not load image " + url, ex);
            } else {
                LogHelper.logDebug(ImageFetcher.TAG, "loading canceled: " + url);
            }

        } catch (OutOfMemoryError e) {

            // Catching the error lets a huge image yield a null result instead of killing the
            // worker thread.
            LogHelper.logWarning(ImageFetcher.TAG, "could not  load image, ran out of memory: " + url);

        } finally {

            // Runs on every path; on a cache hit download_stream and cache_stream are the same
            // stream.
            IoUtil.closeQuietly(download_stream);
            IoUtil.closeQuietly(cache_stream);
            IoUtil.closeQuietly(cache_write_stream);
        }

        return toReturn;
    }

    public String getUrl() {
        return this.url;
    }

    /**
     * Called from ImageTask.done when the future was cancelled.
     */
    public void cancel() {
        this.cancelled = true;
    }
}
