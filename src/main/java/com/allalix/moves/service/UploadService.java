/*
 * Uploads locally stored tracking data and bootstraps the trace pipeline. Static helpers arm a
 * repeating inexact upload alarm and a one-shot bootstrap alarm. For the bootstrap action,
 * onHandleIntent runs a bootstrap step. For other intents it needs a network, read-only developer
 * mode off and a registered account, then pushes pending pipeline collections, stored collections
 * and pipeline results in that order. Both upload loops use the uploadClient set by
 * ensureRegistered. They delete rows on success or on errors judged permanent, keep them on
 * retryable server codes, and stop at I/O errors or a sign-out.
 */
package com.allalix.moves.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.allalix.moves.AppEnvironment;
import com.allalix.moves.AppFlags;
import com.allalix.moves.MovesApplication;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.account.AccountManager;
import com.allalix.moves.account.AccountRegistrationTask;
import com.allalix.moves.api.MovesApi;
import com.allalix.moves.api.MovesApiProvider;
import com.allalix.moves.upload.PayloadBuilder;
import com.allalix.moves.collector.CollectionManager;
import com.allalix.moves.database.CollectionTable;
import com.allalix.moves.database.DatabaseHelper;
import com.allalix.moves.database.PresultsTable;
import com.allalix.moves.error.ApiException;
import com.allalix.moves.error.UnauthorizedException;
import com.allalix.moves.log.Event;
import com.allalix.moves.log.EventSender;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.util.DatabaseFiles;
import com.allalix.trace.PipelineFacade;
import com.allalix.trace.PipelineSync;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadService extends IntentService {
    private static final String ACTION_UPLOAD = AppEnvironment.intentAction("ACTION_UPLOAD");

    // the bootstrap action reschedules itself with a growing interval
    // until the pipeline is marked as bootstrapped
    private static final String ACTION_PIPELINE_BOOTSTRAP = AppEnvironment.intentAction("ACTION_PIPELINE_BOOTSTRAP");
    /**
     * Holds the delay that preceded this bootstrap run; the first run has none and reads the
     * default 0.
     */
    private static final String EXTRA_INTERVAL = AppEnvironment.extraKey("EXTRA_INTERVAL");

    private static final boolean debug = AppFlags.debugMode;
    private static final String logTag = LogHelper.tagFor(UploadService.class);

    /**
     * Null until ensureRegistered succeeds, then kept for later intents handled by this instance,
     * so registration runs once per instance.
     */
    private MovesApi uploadClient;

    private SQLiteDatabase database;

    private ProfileStore appState;

    private CollectionManager collectionManager;

    /**
     * The repeating alarm starts at elapsed time 0, which is already past, so the first upload is
     * due at once; ELAPSED_REALTIME alarms do not wake the device.
     */
    public static void scheduleCollectionUploads() {
        if (ProfileStore.getInstance().isTrackingDisabled()) {
            LogHelper.logDebug(logTag, "operation attempted after collector stopped: scheduleCollectionUploads");
            return;
        }

        if (debug) {
            LogHelper.logDebug(logTag, "scheduling collection uploads");
        }

        // every 46 minutes
        MovesApplication.getAlarmManager().setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME, 0L, 2760000L, createUploadPendingIntent(MovesApplication.getContext()));
    }

    /**
     * Arms the bootstrap intent, not the upload one, with delay as its interval so that the next
     * run can double it.
     */
    public static void scheduleUploadAfter(long delay) {
        MovesApplication.getAlarmManager().set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + delay,
                createBootstrapPendingIntent(MovesApplication.getContext(), delay));
    }

    public static void cancelCollectionUploads() {
        if (debug) {
            LogHelper.logDebug(logTag, "canceling collection uploads");
        }

        MovesApplication.getAlarmManager().cancel(createUploadPendingIntent(MovesApplication.getContext()));
        // Extras take no part in matching PendingIntents, so an interval of 0 still cancels a
        // scheduled bootstrap.
        MovesApplication.getAlarmManager().cancel(createBootstrapPendingIntent(MovesApplication.getContext(), 0L));
    }

    public static Intent createUploadIntent(Context context) {
        return new Intent(ACTION_UPLOAD, null, context, UploadService.class);
    }

    private static PendingIntent createUploadPendingIntent(Context context) {
        // Request code 1 and a different action keep this alarm apart from the bootstrap alarm at
        // code 2.
        return PendingIntent.getService(context, 1, createUploadIntent(context), 0);
    }

    public static Intent createBootstrapIntent(Context context, long interval) {
        return new Intent(ACTION_PIPELINE_BOOTSTRAP, null, context, UploadService.class)
                .putExtra(EXTRA_INTERVAL, interval);
    }

    private static PendingIntent createBootstrapPendingIntent(Context context, long interval) {
        // FLAG_UPDATE_CURRENT writes the new interval into an existing PendingIntent instead of
        // keeping the old extra.
        return PendingIntent.getService(context, 2, createBootstrapIntent(context, interval),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public UploadService() {
        super(logTag);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.appState = ProfileStore.getInstance();
        this.collectionManager = CollectionManager.getInstance();
        this.database = DatabaseHelper.getInstance().getReadableDatabase();
    }

    @Override
    public void onDestroy() {
        this.collectionManager.release();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (debug) {
            LogHelper.logDebug(logTag, "onHandleIntent: " + intent);
        }

        // The bootstrap action is handled before the network and read-only checks, so it runs
        // offline too.
        if (ACTION_PIPELINE_BOOTSTRAP.equals(intent.getAction())) {
            bootstrapPipeline(intent.getLongExtra(EXTRA_INTERVAL, 0L));
            return;
        }

        if (!MovesApplication.isNetworkConnected()) {
            return;
        }

        if (this.appState.isDeveloperReadonly()) {
            LogHelper.logDebug(logTag, "application in read-only mode, not uploading");
            return;
        }

        try {
            // Without registration nothing is uploaded, and all rows stay for the next alarm.
            if (!ensureRegistered()) {
                return;
            }

            PipelineSync.uploadPendingCollections();

            uploadCollections();
            uploadPipelineResults();
        } catch (Exception e) {
            EventSender.logException(e);
            LogHelper.logError(logTag, "error while handling intent: " + intent, e);
        }
    }

    private boolean ensureRegistered() {
        if (uploadClient != null) {
            return true;
        }

        AccountRegistrationTask task = new AccountRegistrationTask(this);
        // Registration runs on AsyncTask's serial executor while this worker thread waits up to 15
        // seconds for its answer; a timeout or failure returns false and leaves uploadClient null.
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        try {
            Boolean registered = task.get(15, TimeUnit.SECONDS);
            if (Boolean.TRUE.equals(registered)) {
                uploadClient = MovesApiProvider.getApiInstance(this);
            }
            return registered;
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            LogHelper.logWarning(logTag, "registration failed, need to try later");
            return false;
        }
    }

    private void bootstrapPipeline(long interval) {
        PipelineFacade pipeline = PipelineFacade.getInstance();
        // Once the pipeline is marked, later bootstrap alarms return here without scheduling
        // another, which ends the chain.
        if (pipeline.isBootstrapped()) {
            return;
        }

        // bootstrap now, then schedule another attempt with a doubled interval
        // until the interval reaches an hour
        pipeline.ensureBootstrapped();

        // Runs happen with intervals 0, 60 000, 120 000 and so on, doubling each time; the eighth
        // run, at 3 840 000 ms, reaches INTERVAL_HOUR (3 600 000), bootstraps once more and marks
        // the pipeline done.
        if (interval >= AlarmManager.INTERVAL_HOUR) {
            pipeline.markBootstrapped();
        } else if (interval == 0L) {
            // first attempt: try again in one minute
            scheduleUploadAfter(60000L);
        } else {
            scheduleUploadAfter(2 * interval);
        }
    }

    private void uploadCollections() {
        // Columns are read as 0 collection id, 1 start time and 2 end time.
        Cursor cursor = CollectionTable.queryProcessed(database);
        if (debug) {
            LogHelper.logDebug(logTag, "uploading " + cursor.getCount() + " collections");
        }

        long lastStartTs = 0L;
        long startTimestamp, endTimestamp;
        String collectionId;

        while (cursor.moveToNext()) {
            collectionId = cursor.getString(0);
            endTimestamp = cursor.getLong(2);
            startTimestamp = cursor.getLong(1);

            if (debug) {
                LogHelper.logDebug(logTag, "uploading collection: " + collectionId);
            }

            // An out-of-order start only logs an event, and the collection is still uploaded; a
            // lastStartTs of 0 means no earlier collection has been checked.
            if (lastStartTs > 0L && startTimestamp < lastStartTs) {
                // collections are expected in increasing start time order
                collectionManager.logEvents(
                        Event.errorWithCause("other",
                                "collections being sent in wrong order" +
                                        ": last startTime: " + lastStartTs +
                                        " next startTime: " + startTimestamp +
                                        ", next endTime: " + endTimestamp, null));
            }

            ArrayList<org.apache.http.entity.mime.FormBodyPart> parts;
            try {
                parts = buildCollectionParts(collectionId);
            } catch (IOException e) {
                // stop completely and keep the collection in the db
                LogHelper.logErrorMessage(logTag, "Error preparing upload data");
                collectionManager.logEvents(
                        Event.errorWithCause("service",
                                "Cannot prepare upload data in sync service", null));
                DatabaseFiles.closeQuietly(cursor);

                break;
            }

            // Updated before the upload, so even a collection that later fails or is dropped
            // counts as the previous start.
            lastStartTs = startTimestamp;

            // Null means fewer than two parts were built or the size limit was exceeded; either
            // way the collection is deleted without an upload.
            if (parts == null) {
                LogHelper.logWarning(logTag, "collection did not contain any parts to upload, dropping");
                CollectionTable.deleteCollection(database, collectionId);
                continue;
            }

            JSONObject status;
            try {
                status = uploadClient.uploadCollection(parts);
            } catch (UnauthorizedException e) {
                LogHelper.logErrorMessage(logTag, "invalid account exception while uploading, signing out");
                // Signing out ends the loop, leaving this and every later collection stored.
                AccountManager.getInstance().signOut();
                break; // don't continue after signing out
            } catch (ApiException e) {
                String message = "server error while uploading collection: " + collectionId + ", error: " + e.toString();
                collectionManager.logEvents(
                        Event.errorWithCause("network", message, e));
                int code = e.getError().code;
                // Codes 500 to 599, 401, 407 and 408 keep the row for the next run; any other
                // code, such as 400, deletes it.
                if (code >= 500 && code <= 599 || code == 401 || code == 407 || code == 408) {
                    LogHelper.logWarning(logTag, "upload failed with code: " + code + " trying later");
                    continue; // keep it in the db
                }

                CollectionTable.deleteCollection(database, collectionId);
                continue;
            } catch (IOException e) {
                // An I/O error stops the loop with this and every later collection still stored.
                collectionManager.logEvents(
                        Event.errorWithCause("network",
                                "i/o error while uploading collection, batch size: " + cursor.getCount(), null));

                break; // don't continue on i/o errors
            }

            // A null status skips the status check, but the collection is still deleted.
            if (status != null) {
                logUploadStatuses(status);
            }

            CollectionTable.deleteCollection(database, collectionId);

            if (debug) {
                LogHelper.logDebug(logTag, "collection uploaded, dropping colllection, status was: " + status +
                        ", start: " + new Date(startTimestamp) +
                        ", end: " + new Date(endTimestamp));
            }
        }

        DatabaseFiles.closeQuietly(cursor);
    }

    private void uploadPipelineResults() {
        Cursor cursor = PresultsTable.queryAll(database);
        if (debug) {
            LogHelper.logDebug(logTag, "uploading " + cursor.getCount() + " pipeline results");
        }

        int rowId;
        String json;

        // Columns are read as 0 row id and 2 result JSON.
        while (cursor.moveToNext()) {
            rowId = cursor.getInt(0);
            json = cursor.getString(2);

            // A result of exactly {} is deleted without being sent.
            if ("{}".equals(json)) {
                PresultsTable.deleteById(database, rowId);
                continue;
            }

            try {
                uploadClient.uploadClientSegments(json);
            } catch (UnauthorizedException e) {
                LogHelper.logErrorMessage(logTag, "invalid account exception while uploading, signing out");
                AccountManager.getInstance().signOut();
                break; // don't continue after signing out
            } catch (ApiException e) {
                String message = "server error while uploading pipeline result: " + rowId + ", error: " + e.toString();
                collectionManager.logEvents(
                        Event.errorWithCause("network", message, e));
                int code = e.getError().code;
                // The same retry rule as for collections: these codes keep the row, and all others
                // delete it.
                if (code >= 500 && code <= 599 || code == 401 || code == 407 || code == 408) {
                    LogHelper.logWarning(logTag, "upload failed with code: " + code + " trying later");
                    continue; // keep it in the db
                }

                PresultsTable.deleteById(database, rowId);
                continue;
            } catch (IOException e) {
                collectionManager.logEvents(
                        Event.errorWithCause("network",
                                "i/o error while uploading collection, batch size: " + cursor.getCount(), null));

                break; // don't continue on i/o errors
            }

            // Reached only after a successful send.
            PresultsTable.deleteById(database, rowId);
        }

        DatabaseFiles.closeQuietly(cursor);
    }

    private void logUploadStatuses(JSONObject o) {
        try {
            // Expects a status shaped as {collections: {events: {status: ...}}}; an events status
            // other than OK is logged as an event, and a missing collections object or status
            // raises JSONException, which is only logged.
            JSONObject events = o.getJSONObject("collections");
            if (events.has("events")) {
                events = events.getJSONObject("events");
                if (!"OK".equals(events.getString("status"))) {
                    collectionManager.logEvents(
                            Event.submitEvent("error", events.toString()));
                }
            }
        } catch (JSONException e) {
            LogHelper.logError(logTag, "logging upload error statuses failed", e);
        }
    }

    private ArrayList<org.apache.http.entity.mime.FormBodyPart> buildCollectionParts(String collectionId) throws IOException {
        ArrayList<org.apache.http.entity.mime.FormBodyPart> list = new ArrayList<>();

        // Metadata is added first, so more than one part means the events part is present.
        addPart(list, "metadata.json",
                PayloadBuilder.buildMetadata(collectionId));

        // A null encoding adds no events part, leaving at most the metadata part, and the method
        // then returns null.
        byte[] content = PayloadBuilder.encodeCollection(database, collectionId, "EVT", "events");
        if (content != null) {
            addPart(list, "coll-events-deflated.json", deflate(content));
        }

        if (list.size() > 1) {
            long bytes = totalSize(list);
            // The limit is 1 048 576 bytes over all parts: metadata of 1 000 bytes plus 1 100 000
            // deflated event bytes exceeds it, and the whole collection is dropped.
            if (bytes > 1024L * 1024L /* 1 MB */) {
                collectionManager.logEvents(
                        Event.errorWithCause("submit",
                                "upload size too big: " + bytes + ", dropping events", null));

                return null;
            }
        } else {
            // With only metadata, or only events when the metadata body was null, nothing is
            // uploaded.
            list = null;
        }

        return list;
    }

    private long totalSize(ArrayList<org.apache.http.entity.mime.FormBodyPart> parts) {
        long total = 0L;
        int count = parts.size();

        for (int i = 0; i < count; i++) {
            // Sums each body's reported content length, which for the deflated events is the
            // compressed size.
            total += parts.get(i).getBody().getContentLength();
        }

        return total;
    }

    private void addPart(ArrayList<org.apache.http.entity.mime.FormBodyPart> list, String name, org.apache.http.entity.mime.content.ByteArrayBody body) {
        if (body != null) {
            list.add(new org.apache.http.entity.mime.FormBodyPart(name, body));
        }
    }

    private org.apache.http.entity.mime.content.ByteArrayBody deflate(byte[] bytes) throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DeflaterOutputStream zipStream = new DeflaterOutputStream(byteStream);

        zipStream.write(bytes);
        // Closing finishes the deflater and writes its trailing data; reading the buffer before
        // this would give truncated output.
        zipStream.close();

        // The part body is sent as application/json with the file name collection-data.
        org.apache.http.entity.mime.content.ByteArrayBody data = new org.apache.http.entity.mime.content.ByteArrayBody(
                byteStream.toByteArray(), "application/json", "collection-data");

        byteStream.close();

        return data;
    }
}
