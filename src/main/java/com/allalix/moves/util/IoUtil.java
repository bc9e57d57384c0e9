/*
 * Small file helpers: closing a stream while swallowing its IOException, writing a bitmap to a
 * file as PNG, and reporting free space on the filesystem that holds a path.
 */
package com.allalix.moves.util;

import android.graphics.Bitmap;
import android.os.StatFs;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class IoUtil {

    public static void closeQuietly(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * PNG is lossless, so Bitmap.compress ignores quality. The stream is closed even if compress
     * throws, and a missing parent directory surfaces as FileNotFoundException.
     */
    public static void saveBitmapAsPng(Bitmap bitmap, File file, int quality)
            throws FileNotFoundException {

        FileOutputStream stream = null;

        try {
            stream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, quality, stream);
        } finally {
            closeQuietly(stream);
        }
    }

    public static long availableBytes(File file) {
        StatFs stat = new StatFs(file.getPath());
        // The cast to long comes before the multiply so large volumes do not overflow int. For
        // example, 4,096-byte blocks times 1,000,000 free blocks is 4,096,000,000.
        return (long) stat.getBlockSize() * stat.getAvailableBlocks();
    }

}
