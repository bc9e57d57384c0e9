/*
 * Column list for one day's row with its data, etag, dirty flag, upload bounds and sync
 * bookkeeping, without sdate.
 */
package com.allalix.moves.database;

public interface SummaryAllProjection {

    String[] COLUMNS = {
            "_id",
            "data",
            "etag",
            "sync_status",
            "last_sync_status",
            "last_sync_start",
            "last_sync_success",
            "dirty",
            "upload_from",
            "upload_until"
    };
}
