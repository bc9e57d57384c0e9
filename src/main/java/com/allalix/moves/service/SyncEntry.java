package com.allalix.moves.service;

import android.os.SystemClock;

/**
 * One download request for a single date. created decides the order in SyncTask.
 */
class SyncEntry {
    final String date;
    long created; // elapsed realtime, in milliseconds, when the entry was created
    final int startId;  // service start id
    long delay;
    int count;

    boolean serial;
    boolean showNotification; // if the sync should also trigger a notification

    public SyncEntry(String date, int startId, boolean serial, boolean showNotification) {
        this.date = date;
        // Elapsed realtime, so clock changes do not affect the ordering.
        this.created = SystemClock.elapsedRealtime();
        this.startId = startId;
        this.serial = serial;
        this.showNotification = showNotification;
    }

    @Override
    public String toString() {
        return "SyncEntry{" +
                "date=" + date +
                ", created=" + created +
                ", startId=" + startId +
                ", delay=" + delay +
                ", count=" + count +
                ", serial= " + serial +
                '}';
    }
}
