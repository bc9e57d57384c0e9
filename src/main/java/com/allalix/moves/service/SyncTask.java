/*
 * Wraps a SummarySyncTask for one sync entry in a FutureTask that can be ordered by the entry's
 * creation time.
 */
package com.allalix.moves.service;

import java.util.concurrent.FutureTask;

class SyncTask extends FutureTask<Object> implements Comparable {
    final DownloadService service;
    private final SyncEntry entry;

    @Override
    public int compareTo(Object another) {
        return compareByCreated((SyncTask) another);
    }

    public SyncTask(DownloadService service, SyncEntry entry) {
        super(new SummarySyncTask(service, entry));

        this.service = service;
        this.entry = entry;
    }

    /**
     * Newer entries sort first: created 5000 compared with 3000 gives -1.
     */
    public int compareByCreated(SyncTask another) {
        if (entry.created > another.entry.created) {
            return -1;
        } else if (entry.created < another.entry.created) {
            return 1;
        } else {
            return 0;
        }
    }
}
