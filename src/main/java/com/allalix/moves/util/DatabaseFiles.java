/*
 * Provides two database helpers. One closes a cursor and only logs anything it throws. The other
 * copies the app's moves.db file byte by byte to the root of external storage, overwriting any
 * earlier copy there.
 */
package com.allalix.moves.util;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import com.allalix.moves.log.LogHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DatabaseFiles {

    private static final String logTag = LogHelper.withPrefix("DatabaseUtils");

    public static void closeQuietly(Cursor c) {
        // A null cursor is skipped, and catching Throwable means even errors from close are only
        // logged.
        if (c != null)
            try {
                c.close();
            } catch (Throwable th) {
                LogHelper.logWarningWithCause(logTag, "closing cursor threw exception", th);
            }
    }

    public static void copyDatabaseToSdCard(Context c) throws IOException {
        final File databaseFile = c.getDatabasePath("moves.db");
        final File sdFile = new File(Environment.getExternalStorageDirectory(), "moves.db");

        FileOutputStream stream = null;
        FileInputStream input = null;

        try {
            stream = new FileOutputStream(sdFile);
            input = new FileInputStream(databaseFile);

            byte[] buffer = new byte[1024];
            int read = 0;

            // Copies in 1 KB chunks until read returns -1 at end of file, writing only the bytes
            // actually read in each pass.
            while ((read = input.read(buffer)) != -1) {
                stream.write(buffer, 0, read);
            }
        } finally {
            // Both streams are closed even when the copy fails, and close errors are swallowed so
            // they never replace the IOException reaching the caller.
            IoUtil.closeQuietly(input);
            IoUtil.closeQuietly(stream);
        }
    }
}
