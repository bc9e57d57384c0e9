/*
 * Replays queued network operations, stored as JSON rows, when a network is available.
 * onHandleIntent walks every row of the operations table, parses and executes it, and reports each
 * outcome to the ResultReceiver taken from the intent: code 1 with the result on success, code 3
 * on an I/O error, code 2 on any other failure. Rows are deleted after success and after every
 * failure except I/O errors, which keep the row for a later intent.
 */
package com.allalix.moves.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.allalix.moves.AppFlags;
import com.allalix.moves.MovesApplication;
import com.allalix.moves.database.DatabaseHelper;
import com.allalix.moves.database.OperationsTable;
import com.allalix.moves.error.ApiException;
import com.allalix.moves.error.ApiRuntimeException;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.util.DatabaseFiles;
import com.allalix.moves.util.JsonUtils;
import com.allalix.moves.util.NetworkOperation;

import java.io.IOException;

import org.json.JSONObject;

public class NetworkOperationsService extends IntentService {
    private static final String logTag = LogHelper.tagFor(NetworkOperationsService.class);
    private static final boolean debug = AppFlags.debugMode;

    private ConnectivityManager connectivityManager;

    private SQLiteDatabase database;

    /**
     * Replaced on every intent, so results go only to the receiver of the intent being handled; it
     * may be null.
     */
    private ResultReceiver resultReceiver;

    public NetworkOperationsService() {
        super(logTag);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.connectivityManager = MovesApplication.getConnectivityManager();
        this.database = DatabaseHelper.getInstance().getReadableDatabase();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without a network the table is left as is and no result is reported.
        if (!isNetworkAvailable()) {
            return;
        }

        resultReceiver = NetworkOperation.getResultReceiver(intent);

        Cursor cursor = OperationsTable.queryAll(database);
        Context context = getApplicationContext();

        long id;
        NetworkOperation operation = null;
        String jsonString;

        try {
            while (cursor.moveToNext()) {
                // Column 2 holds the operation JSON and column 0 its row id.
                jsonString = cursor.getString(2);
                id = cursor.getLong(0);
                // Cleared on each row so that a row which fails to parse reports no operation
                // instead of the previous row's.
                operation = null;

                try {
                    operation = NetworkOperation.fromJsonString(jsonString);

                    if (debug) {
                        LogHelper.logDebug(logTag, "executing pending operation: " + JsonUtils.prettyPrintObject(jsonString));
                    }

                    JSONObject result = operation.execute(context);
                    reportResult(1, operation, result);

                    // The row is deleted only after execute and the report have both returned.
                    OperationsTable.deleteById(database, id);
                } catch (ApiException e) {
                    reportResult(2, operation, null);
                    LogHelper.logWarningWithCause(logTag, "server error while executing pending operation, removing", e);
                    OperationsTable.deleteById(database, id);
                } catch (ApiRuntimeException e) {
                    reportResult(2, operation, null);
                    LogHelper.logWarningWithCause(logTag, "server error while executing pending operation, removin", e);
                    OperationsTable.deleteById(database, id);
                } catch (IOException e) {
                    // The row stays, so the next intent that finds a network retries it.
                    reportResult(3, operation, null);
                    LogHelper.logWarningWithCause(logTag, "I/O error while executing pending operation, trying later", e);
                } catch (Exception e) {
                    reportResult(2, operation, null);
                    LogHelper.logWarningWithCause(logTag, "unexpected error while executing pending operation, removing", e);
                    OperationsTable.deleteById(database, id);
                }
            }
        } finally {
            // The cursor is closed even when a report or a delete throws.
            DatabaseFiles.closeQuietly(cursor);
        }
    }

    private boolean isNetworkAvailable() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting counts as available, so an operation can still fail
        // with an I/O error and be kept.
        return (info != null && info.isConnectedOrConnecting());
    }

    private void reportResult(final int code, final NetworkOperation operation, final JSONObject result) {
        if (resultReceiver != null) {
            // The bundle holds only the keys whose values are non-null, so a parse failure sends
            // its code with an empty bundle.
            Bundle bundle = new Bundle(2);
            // the operation is null when it could not be parsed
            if (operation != null) {
                bundle.putString("operation", operation.toString());
            }

            if (result != null) {
                bundle.putString("result", result.toString());
            }

            resultReceiver.send(code, bundle);
        }
    }
}
