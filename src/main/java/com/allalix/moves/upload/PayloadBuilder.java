/*
 * Builds upload payloads from stored collection rows. encodeMovesBlobs joins the raw blobs of one
 * collection's MOV rows behind a binary header. encodeCollection wraps one collection's JSON rows
 * in a single JSON object under a given key, and buildMetadata makes a small JSON part that
 * describes the device and session. Both encoders return null when the collection has no rows, and
 * a row whose blob cannot be read is reported as an error event and skipped, so the rest of the
 * payload is still built.
 */
package com.allalix.moves.upload;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import org.apache.http.entity.mime.content.ByteArrayBody;

import com.google.gson.JsonObject;
import com.allalix.moves.MovesApplication;
import com.allalix.moves.collector.CollectionManager;
import com.allalix.moves.database.DataTable;
import com.allalix.moves.log.Event;
import com.allalix.moves.util.AppInfo;
import com.allalix.moves.util.DatabaseFiles;
import com.allalix.moves.util.HeaderDataOutputStream;
import com.allalix.moves.util.IoUtil;
import com.allalix.moves.util.JsonUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PayloadBuilder {

    /**
     * Copies column 0 of each row as is, so the output is the header followed by the blobs in
     * cursor order, with no separators between them.
     */
    public static byte[] encodeMovesBlobs(SQLiteDatabase db, String collectionId, long startTime)
            throws IOException {

        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        HeaderDataOutputStream stream = new HeaderDataOutputStream(byteStream);

        Cursor cursor = DataTable.queryByCollectionAndType(
                db, collectionId, "MOV"
            );
        try {

            // No rows: null is returned before any header is written, and the finally block still
            // closes the cursor and stream.
            if (!cursor.moveToFirst()) {
                return null;
            }

            // write header
            stream.writeHeader(20121027, startTime);

            // write moves blobs
            do {
                try {
                    // note: without encoding/decoding
                    byte[] movesBlob = cursor.getBlob(0);
                    stream.write(movesBlob);
                } catch (IllegalStateException e) {
                    CollectionManager.getInstance().submit(Event.errorWithCause(
                            "service", "Cannot query a single row in acceleration content", e
                    ));
                }
            } while (cursor.moveToNext());

        } finally {
            cursor.close();
            DatabaseFiles.closeQuietly(cursor);
            IoUtil.closeQuietly(stream);
        }

        return byteStream.toByteArray();
    }

    /**
     * Produces {"name":[row1,row2]} with each row's JSON bytes copied unparsed, so the result is
     * valid JSON only when every stored row is.
     */
    public static byte[] encodeCollection(SQLiteDatabase db, String collectionId, String collectionType, String collectionName)
            throws IOException {

        Cursor cursor = DataTable.queryByCollectionAndType(db, collectionId, collectionType);

        try {
            int count = cursor.getCount();

            // no rows to serialize
            if (count == 0) {
                return null;
            }

            // Presizes the buffer at 160 bytes per row plus 100, so 10 rows start with 1700 bytes;
            // it grows if the rows are larger.
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream(count * 160 + 100);
            byteStream.write(("{\"" + collectionName + "\":[").getBytes());

            boolean first = true;

            // iterate contents
            if (cursor.moveToFirst()) {
                do {
                    try {
                        // use the json string as is; it is read first, so a row that cannot be
                        // read writes no comma either
                        byte[] jsonBlob = cursor.getBlob(0);

                        if (!first) {
                            byteStream.write(',');
                        }

                        byteStream.write(jsonBlob);
                        first = false;

                    } catch (IllegalStateException e) {
                        CollectionManager.getInstance().submit(Event.errorWithCause(
                                "service", "Cannot query a single row in collection", e
                        ));
                    }
                } while (cursor.moveToNext());
            }

            byteStream.write("]}".getBytes());

            return byteStream.toByteArray();
        } finally {
            DatabaseFiles.closeQuietly(cursor);
        }
    }

    /**
     * Returns a multipart part named metadata holding JSON of the form
     * {"device":{...},"sessionId":...}; spaces are removed from the model name, and osVersion is
     * the SDK level as a string.
     */
    public static ByteArrayBody buildMetadata(String sessionId) {
        Context context = MovesApplication.getContext();

        // build json
        JsonObject device = new JsonObject();
        device.addProperty("type", "android");
        device.addProperty("model", AppInfo.getDeviceModel(context).replaceAll(" ", ""));
        device.addProperty("clientVersion", AppInfo.getVersionLabel(context));
        device.addProperty("osVersion", String.valueOf(Build.VERSION.SDK_INT));

        JsonObject j = new JsonObject();
        j.add("device", device);
        j.addProperty("sessionId", sessionId);

        // add simple meta data in json
        String json = JsonUtils.gson.toJson(j);
        // Encoded with the platform's default charset.
        byte[] data = json.getBytes();

        return new ByteArrayBody(data, "application/json", "metadata");
    }

}
