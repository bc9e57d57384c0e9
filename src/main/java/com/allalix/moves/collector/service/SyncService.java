/*
 * Uploads stored sensor data collections to a server from the IntentService worker thread, one
 * collection per request. onHandleIntent checks for a network, makes sure registration has
 * produced an upload client, and then uploadCollections reads every collection in state 20, oldest
 * first. For each one it assembles parts through buildParts and the per-type builders, sends them,
 * and queues provider operations that drop the collection or update its time range. The hasData
 * field is shared state: buildParts resets it, the builders set it, and the upload loop and both
 * broadcasts read it, so it only describes the collection being processed. Diagnostic events
 * collect in pendingEvents and are dispatched in onDestroy.
 */
package com.allalix.moves.collector.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.a.a.a.e_2;
import com.allalix.moves.AppSettings;
import com.allalix.moves.BuildConfig;
import com.allalix.moves.ConfigStrings;
import com.allalix.moves.EventDispatcher;
import com.allalix.moves.client.ApiClient;
import com.allalix.moves.client.ApiClientFactory;
import com.allalix.moves.exception.ServerException;
import com.allalix.moves.log.Logger;
import com.allalix.moves.provider.CollectionOperations;
import com.allalix.moves.provider.CollectionUris;
import com.allalix.moves.provider.DailySummaryUris;
import com.allalix.moves.provider.DataUris;
import com.allalix.moves.provider.MovesContract;
import com.allalix.moves.provider.OperationBatch;
import com.allalix.moves.util.CursorUtils;
import com.allalix.moves.util.DeviceInfo;
import com.allalix.moves.util.IoUtils;
import com.allalix.moves.util.Json;
import com.allalix.moves.util.RecordOutputStream;
import com.allalix.moves.util.RegistrationTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncService extends IntentService {

    /**
     * Events gathered while handling intents. They are sent only when the service is destroyed, so
     * entries from several intents handled in one lifetime go out together.
     */
    private ArrayList pendingEvents = new ArrayList();

    /**
     * Action and extra names that broadcastUploadBegin and broadcastUploadEnd put on their local
     * broadcasts.
     */
    public static final String uploadBeginAction = ConfigStrings.action("ACTION_UPLOAD_BEGIN");
    public static final String uploadEndAction = ConfigStrings.action("ACTION_UPLOAD_END");
    public static final String storyline = ConfigStrings.runtime.qualify("STORYLINE");
    public static final String startTimeExtra = ConfigStrings.extra("EXTRA_START_TIME");
    public static final String endTimeExtra = ConfigStrings.extra("EXTRA_END_TIME");
    public static final String resultExtra = ConfigStrings.extra("EXTRA_RESULT");
    public static final String dataFlagExtra = ConfigStrings.extra("EXTRA_HAS_DATA");

    private static final boolean debug = BuildConfig.DEBUG;
    private static final String tag = Logger.tag(new Class[]{SyncService.class});

    private ContentResolver resolver;
    private AppSettings settings;
    private ConnectivityManager connectivityManager;

    /**
     * True once a builder found data rows for the current collection. It is reset at the start of
     * each buildParts call and is never set by events rows alone.
     */
    private boolean hasData;
    /**
     * Null until registration succeeds. After that, ensureRegistered skips registration for the
     * rest of this service instance's life.
     */
    private ApiClient uploader;

    public SyncService() {
        // The tag becomes the IntentService worker thread name.
        super(tag);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        resolver = getContentResolver();
        settings = AppSettings.getInstance(this);
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventDispatcher.sendEvents(this, pendingEvents);
    }

    @Override
    protected void onHandleIntent(Intent i) {
        // With no active network the intent is dropped, and this service schedules no retry.
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if ((activeNetInfo == null) || !activeNetInfo.isConnectedOrConnecting()) {
            if (debug) {
                Logger.debug(tag, "not connected, enabling connectivity receiver");
            }
            return;
        }
                
        // Every exception is reported and logged instead of propagated, so the next queued intent
        // still gets a full attempt.
        try {
            boolean result = ensureRegistered();
            if (result) {
                uploadCollections();
            }
        } catch (Exception e) {
            EventDispatcher.reportException(e);
            Logger.error(tag, "error while handling intent: " + i, e);
        }
    }

    /**
     * Uses the same projection, state filter and order as uploadCollections, so the count matches
     * the collections a sync would try to send. The cursor is closed before the count is returned.
     */
    public static int countCollections(Context context) {
        final String[] proj_raw_collections = new String[]{"cid", "opened_at", "closed_at", "first_event"};
        String[] selectionArgs = new String[]{String.valueOf(20)};

        Cursor c = context.getContentResolver().query(CollectionUris.CONTENT_URI, proj_raw_collections,
                               "state=?", selectionArgs, "opened_at ASC");
        int count = c.getCount();
        CursorUtils.closeQuietly(c);
        return count;
    }

    /**
     * Runs RegistrationTask on the AsyncTask serial executor and blocks this worker thread for up
     * to 15 seconds waiting for its result. Interruption, a failure inside the task and a timeout
     * all yield false, which makes onHandleIntent skip uploading on this run.
     */
    private boolean ensureRegistered() {

        boolean result;
        if (uploader == null) {
            RegistrationTask registration = new RegistrationTask(this);
            registration.executeOnExecutor(
                    AsyncTask.SERIAL_EXECUTOR, new Void[] { });
            try {
                result = registration.get(15, TimeUnit.SECONDS);
                if (Boolean.TRUE.equals(result)) {
                    uploader = ApiClientFactory.create(this);
                }
            } catch (InterruptedException e) {
                Logger.warn(tag, "registration failed, need to try later");
                result = false;
            } catch (ExecutionException e) {
                Logger.warn(tag, "registration failed, need to try later");
                result = false;
            } catch (TimeoutException e) {
                Logger.warn(tag, "registration failed, need to try later");
                result = false;
            }
        } else {
            result = true;
        }
        return result;
    }
    
    /**
     * Read-only and demo data modes only log a message. Collections stay in the provider
     * untouched.
     */
    private void uploadCollections() {

        if (settings.isReadOnlyMode()) {
            Logger.debug(tag, "application in read-only mode, not uploading");
        } else if (ConfigStrings.runtime.isDemoDataMode()) {
            Logger.debug(tag, "application in demo data mode, not uploading");
        } else {

            final String[] proj_raw_collections = new String[]{"cid", "opened_at", "closed_at", "first_event"};
            final String[] selectionArgs = new String[]{String.valueOf(20)};
            // Oldest first: the out-of-order check in the loop relies on this ordering.
            final Cursor c = getContentResolver().query(CollectionUris.CONTENT_URI, proj_raw_collections, "state=?",
                    selectionArgs, "opened_at ASC");

            // Collects provider operations during the loop. They are applied in the finally block
            // even when the loop breaks on an I/O error, so collections already handled are still
            // dropped.
            final OperationBatch batch = new OperationBatch(getContentResolver());
            if (debug) {
                Logger.debug(tag, "uploading " + c.getCount() + " collections");
            }

            try {
                // Zero means no earlier collection yet, which disables the order check for the
                // first row.
                long lastStartTime = 0;
                while (c.moveToNext()) {
                    final String cid = c.getString(0);
                    final long startTime = c.getLong(1);
                    final long endTime = c.getLong(2);
                    final long firstEvent = c.getLong(3);

                    if (debug) {
                        Logger.debug(tag, "uploading collection: " + cid);
                    }

                    // The order check only records an event. For example, a previous start of 5000
                    // followed by 4000 is reported, and uploading continues.
                    if ((lastStartTime > 0) && (startTime < lastStartTime)) {
                        pendingEvents.add(MovesContract.Event.create("other",
                            "collections being sent in wrong order: last startTime: " + lastStartTime +
                                " next startTime: " + startTime + ", next endTime: " + endTime, (Exception) null));
                    }

                    try {
                        // Null means only the metadata part was built, so the collection has no
                        // data rows at all.
                        final ArrayList parts = buildParts(cid, startTime , endTime);

                        if (parts != null) {
                            // submitted collection with an obvious error
                            if (hasData && ((endTime <= startTime) || (endTime == 0) || (startTime == 0) || (firstEvent ==
                                                                                                                 0))) {
                                final String errorMsg = "bad time range for collection with data, start: " +
                                    startTime + ", end: " + endTime + ", firstEvent: " + firstEvent +
                                    ", (" + new Date(startTime) + ", " + new Date(endTime) + ", " +
                                    new Date(firstEvent) + "), parts: " + parts;
                                Logger.error(tag, errorMsg);
                                pendingEvents.add(MovesContract.Event.create("submit", errorMsg, (Exception) null));
                            }

                            // The begin broadcast goes out before the blocking upload. The end
                            // broadcast reports true only if upload returned without throwing.
                            broadcastUploadBegin(cid, startTime, endTime);
                            final JSONObject result = uploader.upload(parts);
                            broadcastUploadEnd(cid, startTime, endTime, true);
                            if (result != null) {
                                logErrorStatuses(result);
                            }

                            // Called with the current date and 0 after each successful upload.
                            DailySummaryUris.update(resolver, new Date(), 0);

                            // A successful upload always drops the collection. The range from
                            // firstEvent to endTime is updated only when data rows were sent.
                            batch.add(CollectionOperations.dropCollection(cid));
                            if (hasData) {
                                batch.add(
                                    CollectionOperations.rangeUpdate(firstEvent, endTime, true));
                            }

                            if (debug) {
                                Logger.debug(tag, "collection uploaded, dropping colllection, status was: " + result
                                                  + ", contained data: " + hasData + ", start: " + new Date(startTime)
                                                  + ", end: " + new Date(endTime));
                            }

                        } else {
                            // A collection with nothing but metadata is dropped without contacting
                            // the server.
                            Logger.warn(tag, "collection did not contain any parts to upload, dropping");
                            batch.add(CollectionOperations.dropCollection(cid));
                        }
                    } catch (ServerException e) {
                        broadcastUploadEnd(cid, startTime, endTime, false);
                        String logMsg = "server error while uploading collection: " + cid + ", error: " + e.toString();
                        pendingEvents.add(
                                MovesContract.Event.create("network", logMsg, e));
                        Logger.error(tag, logMsg, e);

                        // Server errors 500 to 599, 401, 407 and 408 keep the collection for a
                        // later run. Any other code drops it, so it is never sent again. For
                        // example, 503 is retried later, while 400 is discarded.
                        int statusCode = e.getResponse().statusCode;
                        if ((statusCode >= 500 && statusCode <= 599) ||
                                // Potential Proxy or protected resource error
                                (statusCode == 401 || statusCode == 407) ||
                                // Request timed out
                                (statusCode == 408)) {
                            Logger.warn(tag, "upload failed with code: " + statusCode + " trying later");
                        } else {
                            batch.add(CollectionOperations.dropCollection(cid));
                        }
                    } catch (IOException e) {
                        broadcastUploadEnd(cid, startTime, endTime, false);
                        final String logMsg = "i/o error while uploading collection, batch size: " + c.getCount();
                        pendingEvents.add(MovesContract.Event.create("network", logMsg, (Exception) null));
                        Logger.error(tag, logMsg, e);
                        // Stops the loop. The current and all remaining collections stay in the
                        // provider, and lastStartTime is not advanced.
                        break; // don't send anymore now
                    }

                    // Reached after both success and server-error paths, so the order check also
                    // covers collections kept for retry.
                    lastStartTime = startTime;
                }
            } finally {
                // The cursor is closed before the queued operations are applied.
                CursorUtils.closeQuietly(c);
                batch.flush();
            }
        }
        
    }

    /**
     * Checks only the accl, locations and events entries under "collections". Each entry whose
     * status is not "OK" is queued as an error event with the entry's full JSON. A missing
     * "collections" object or "status" key throws JSONException, which is logged, and any
     * remaining entries are skipped.
     */
    private void logErrorStatuses(JSONObject result) {
        final String[] collections = new String[]{"accl", "locations", "events"};
        try {
            JSONObject responses = result.getJSONObject("collections");
            for (String collection : collections) {
                if (responses.has(collection)) {
                    JSONObject response = responses.getJSONObject(collection);
                    final String status = response.getString("status");
                    if (!"OK".equals(status)) {
                        pendingEvents.add(
                                MovesContract.Event.createSimple("error", response.toString()));
                    }
                }
            }
        } catch (JSONException e) {
            Logger.error(tag, "logging upload error statuses failed", e);
        }
    }

    private ArrayList buildParts(String collection, long startTime, long endTime) throws IOException {

        // Reset before the builders run, so a previous collection's value cannot carry over.
        hasData = false;

        final ArrayList result = new ArrayList();
        // The metadata builder never returns null. A size above 1 therefore means at least one
        // data part was added.
        addPart(result, "metadata.json", buildMetadataPart(collection));

        addPart(result, "coll-accl-deflated.bin", buildAccelPart(collection, startTime));
        addPart(result, "coll-locations-deflated.json", buildLocationsPart(collection));
        addPart(result, "coll-steps-deflated.json", buildStepsPart(collection));
        addPart(result, "coll-events-deflated.json", buildEventsPart(collection));

        if (result.size() > 1) {
            final long totalSize = totalSize(result);
            if (debug) {
                Logger.debug(tag, "total size of body parts is: " + totalSize);
            }

            // 1MB
            if (totalSize > 1024 * 1024) {
                pendingEvents.add(MovesContract.Event.create(
                        "submit", "upload size too big: " + totalSize + ", dropping events", (Exception) null));
                removePart(result, "coll-events-deflated.json");
            }

            return result;
        } else {
            return null;
        }
    }

    /**
     * Adds up, for every part, the long read through b().e(). buildParts compares this sum with
     * the 1 MiB limit.
     */
    private long totalSize(ArrayList parts) {
        final int N = parts.size();
        long total = 0L;
        for (int i = 0; i < N; i++) {
            final b.a.a.g.a.a_2 part = (b.a.a.g.a.a_2) parts.get(i);
            total += part.b().e();
        }
        return total;
    }

    /**
     * Null bodies are skipped, which is how builders signal that a data type has no rows.
     */
    private void addPart(ArrayList parts, String name, b.a.a.g.a.a.b_2 body) {
        if (body != null) {
            parts.add(new b.a.a.g.a.a_2(name, body));
        }
    }

    /**
     * Removes only the first part with a matching name. It does nothing if no part matches.
     */
    private void removePart(ArrayList parts, String name) {
        for (Iterator i = parts.iterator(); i.hasNext();) {
            if (name.equals(((b.a.a.g.a.a_2) i.next()).a())) {
                i.remove();
                break;
            }
        }
    }

    /**
     * Writes a header built from the constant and startMillis, then every MOV blob in _id order,
     * through a deflater into memory. With no MOV rows it returns null and leaves hasData
     * unchanged.
     */
    private b.a.a.g.a.a.b_2 buildAccelPart(String collectionId, long startMillis) throws IOException {

        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        final RecordOutputStream o = new RecordOutputStream(new DeflaterOutputStream(output));
        final Cursor c = queryParts(collectionId, "MOV");
        try {
            if (c.moveToFirst()){
                if (debug) {
                    Logger.debug(tag, "number of records to upload: " + c.getCount());
                }

                o.writeHeader(20121027, startMillis);
                hasData = true;

                do {
                    final byte[] data = c.getBlob(0);
                    o.write(data);
                } while (c.moveToNext());
            } else {
                // The finally block still runs on this return, closing both the cursor and the
                // writer.
                return null;
            }
        } finally {
            c.close();
            IoUtils.closeQuietly(o);
        }
        // The compressed bytes are read only after the finally block has closed the writer chain.
        byte[] outputArray = output.toByteArray();
        if (debug) {
            Logger.debug(tag, "total collection acceleration byte size is " + outputArray.length);
        }
        return new b.a.a.g.a.a.b_2(outputArray, "application/octet-stream", "accl");
    }

    private b.a.a.g.a.a.b_2 buildLocationsPart(String cid) throws IOException {
        // Locations and steps rows set hasData; events rows do not.
        return buildJsonPart(cid, "LOC", "locations");
    }

    private b.a.a.g.a.a.b_2 buildEventsPart(String cid) throws IOException {
        return buildJsonPart(cid, "EVT", "events");
    }

    private b.a.a.g.a.a.b_2 buildStepsPart(String cid) throws IOException {
        return buildJsonPart(cid, "STP", "steps");
    }

    /**
     * Each row's blob is treated as ready-made JSON text and written as is, with a comma between
     * rows. For example, three rows give two commas. The text is deflate-compressed into memory
     * and labelled "collection-data".
     */
    private b.a.a.g.a.a.b_2 buildJsonPart(String cid, String dataType, String name) throws IOException {
        final Cursor c = queryParts(cid, dataType);
        e_2 json = null;
        try {
            final int N = c.getCount();
            // Zero rows returns null, so addPart skips this part and hasData stays as it was.
            if (N == 0) {
                return null;
            }

            // events don't imply data
            if (!"EVT".equals(dataType)) {
                hasData = true;
            }

            if (debug) {
                Logger.debug(tag, "building " + dataType + " data content from N records: " + N);
            }


            // Only the starting capacity of the buffer, which grows when needed. For example, N =
            // 10 gives 1700 bytes; a larger result is merely logged in debug builds.
            final int expectedSize = (N * 160) + 100;
            final ByteArrayOutputStream output = new ByteArrayOutputStream(expectedSize);
            final DeflaterOutputStream compressor = new DeflaterOutputStream(output);
            json = Json.FACTORY.a(compressor);

            json.c();
            json.d(name);

            if (c.moveToFirst()) {
                do {
                    final byte[] buf = c.getBlob(0);
                    // Uses the platform default charset, which is UTF-8 on Android.
                    final String str = new String(buf); // UTF-8
                    
                    json.c(str);
                    
                    // No comma after the last row.
                    if (!c.isLast()) {
                        json.a(',');
                    }
                    
                } while (c.moveToNext());
            }
            json.b();
            json.d();
            json.close(); // <-- calls flush on the stream

            // Read only after the close above, so the compressed output is complete when copied.
            final byte[] result = output.toByteArray();

            if (debug && (result.length > expectedSize)) {
                Logger.debug(tag, "actual buffer is larger than allocated: " + result.length +
                                  " > " + expectedSize);
            }

            return new b.a.a.g.a.a.b_2(result, "application/json", "collection-data");
        } finally {
            CursorUtils.closeQuietly(c);
            IoUtils.closeQuietly(json);
        }
    }

    /**
     * Builds the metadata part. buildParts passes the collection id, which is written as
     * sessionId. Spaces are stripped from the model, so "ABC 12" becomes "ABC12", and osVersion is
     * the SDK level as a string, such as "30".
     */
    private b.a.a.g.a.a.b_2 buildMetadataPart(String deviceId) throws IOException {
        final ByteArrayOutputStream output = new ByteArrayOutputStream(100);
        final e_2 json = Json.FACTORY.b(output);
        try {
            json.c();
            json.e("device");
            json.a("type", "android");
            json.a("model", DeviceInfo.getModel(this).replaceAll(" ", ""));
            json.a("clientVersion", DeviceInfo.getClientVersion(this));
            json.a("osVersion", String.valueOf(Build.VERSION.SDK_INT));
            json.d();
            json.a("sessionId", deviceId);
            json.d();
        } finally {
            json.close();
        }
        final byte[] result = output.toByteArray();
        return new b.a.a.g.a.a.b_2(result, "application/json", "metadata");
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers inside this app get it. The data URI
     * identifies the collection, and hasData was already set by buildParts for this collection.
     */
    private void broadcastUploadBegin(String cid, long startTime, long endTime) {
        final Intent intent = new Intent(uploadBeginAction);
        intent.setDataAndType(CollectionUris.buildUri(cid), "vnd.android.cursor.item/vnd.moves.collections");
        intent.putExtra(startTimeExtra, startTime);
        intent.putExtra(endTimeExtra, endTime);
        intent.putExtra(dataFlagExtra, hasData);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * result is false after a server or I/O error. In that case hasData reflects however far
     * buildParts got before the failure.
     */
    private void broadcastUploadEnd(String cid, long startTime, long endTime, boolean result) {
        final Intent intent = new Intent(uploadEndAction);
        intent.setDataAndType(CollectionUris.buildUri(cid), "vnd.android.cursor.item/vnd.moves.collections");
        intent.putExtra(startTimeExtra, startTime);
        intent.putExtra(endTimeExtra, endTime);
        intent.putExtra(resultExtra, result);
        intent.putExtra(dataFlagExtra, hasData);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Returns one collection's rows of a single data type in ascending _id order. The builders
     * read the first projected column of each row as a blob.
     */
    private Cursor queryParts(String cid, String dataType) {
        final String[] selector = new String[] { cid, dataType };
        return getContentResolver().query(DataUris.CONTENT_URI, DataProjection.COLUMNS,
                "collection_id=? AND data_type=?", selector,
                "_id ASC");
    }
}
