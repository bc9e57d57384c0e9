/*
 * Refreshes one day's summary row from the remote API and decides, from the HTTP status and the
 * handler's dirty result, whether to retry the entry, report a result or stop the service. call()
 * may first mark the row as sync requested. It then reads the stored row to seed the handler with
 * its eTag, dirty flag and upload range, runs the query and routes by status. The only shared
 * state is the parent DownloadService: its database, API, event list, step collector and
 * scheduling methods. Exceptions are sorted so that auth failures sign out, IO and unexpected
 * errors reschedule, and IllegalStateException stops the service.
 */
package com.allalix.moves.service;

import android.database.Cursor;

import com.allalix.moves.ProfileStore;
import com.allalix.moves.account.AccountManager;
import com.allalix.moves.response.SummaryResponseHandler;
import com.allalix.moves.database.SummaryTable;
import com.allalix.moves.error.UnauthorizedException;
import com.allalix.moves.log.Event;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.util.DatabaseFiles;
import com.allalix.moves.util.DateHelper;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.Callable;

/**
 * runnable command that is invoked to update a daily summary entry from the moves api
 */
class SummarySyncTask implements Callable<Object> {
    /**
     * Parent service whose database, events, collector, API and scheduling calls this task uses.
     */
    final DownloadService service;
    /**
     * Day being synced: its date string selects the row, and its count decides whether the
     * sync-requested mark is written.
     */
    private final SyncEntry entry;

    /**
     * @param service the parent download service
     * @param entry the sync entry         
     */
    public SummarySyncTask(final DownloadService service, SyncEntry entry) {
        this.service = service;
        this.entry = entry;
    }

    @Override
    public Object call() {
        final String date = entry.date;

        // The mark is written only when count is 1. A failure here is logged and recorded as an
        // event, but it does not stop the download below.
        if (entry.count == 1) {          
            try {
                SummaryTable.markSyncRequested(service.database, date);                
            } catch (Exception e) {
                final String msg = "failed to set sync status at sync entry: " + e;
                LogHelper.logErrorMessage(DownloadService.logTag, msg);
                service.events.add(Event.errorWithCause("service", msg, null));
            }
        }

        // The handler is built before the lookup so that the stored row's values can be passed
        // into it.
        SummaryResponseHandler handler = new SummaryResponseHandler(service.database, date);
        Cursor cursor = SummaryTable.queryByDate(service.database, date);
        try {
            boolean dirty;
            Date day = SummaryTable.parseDate(date);

            String eTag;
            // An existing row supplies column 2 as the eTag, column 7 as a dirty flag (1 means
            // dirty) and columns 8 and 9 as the upload range, and it flags the handler as an
            // update. With no row, the request goes out without an eTag.
            if (cursor.moveToFirst()) {
                eTag = cursor.getString(2);
                final boolean wasDirty = cursor.getInt(7) == 1;
                handler.setWasDirty(wasDirty);
                handler.setUploadRange(cursor.getLong(8), cursor.getLong(9));
                handler.setIsUpdate(true);
            } else {
                eTag = null;                
                if (DownloadService.debug) LogHelper.logDebug(DownloadService.logTag,
                        "no previous record, not using etag, date: " + date);                
            }
            // invoke update api and check http status
            dirty = service.getApi().executeQueryForDate(handler, eTag, day, true);
            final int status = handler.getStatusCode();
            if (DownloadService.debug) LogHelper.logDebug(DownloadService.logTag,
                    "status " + status + " for date: " + date);

            // Statuses 500–599, 407 and 408 are treated as transient and rescheduled. Any status
            // from 200 to 399 counts as success, so a 304 reaches the dirty check. Anything else,
            // such as 404, is reported with result 3 and not retried.
            if (status >= 500 && status <= 599
                    || status == 407
                    || status == 408) {
                service.scheduleRetry(entry);
            } else if (status >= 200 && status < 400) {
                // success or redirect
                if (dirty) {
                    // When executeQueryForDate returns true the entry is scheduled again. Only a false
                    // result counts as up to date.
                    service.scheduleRetry(entry);
                } else {
                    // For today's date, the collector's cached steps are reset to 0 once the
                    // summary is current.
                    if (DateHelper.isToday(day)) {
                        service.collector.setCachedSteps(0);                            
                    }
                    if (DownloadService.debug) LogHelper.logDebug(DownloadService.logTag,
                            "summary up-to-date for entry: " + entry);
                    // Result 1 is reported, then the profile's last sync time is updated and
                    // saved.
                    service.notifyResult(entry, 1, status);
                    ProfileStore.getInstance().updateLastSync().saveAsync();
                }
            } else {
                // any other status code is considered non-recoverable
                service.notifyResult(entry, 3, status);                    
            }
        } catch (UnauthorizedException e) {
            // An authorization failure signs the account out and stops the service instead of
            // rescheduling.
            AccountManager.getInstance().signOut();
            service.stopSelf();
        } catch (IOException e) {
            // IO failures are only warnings: the entry is rescheduled.
            LogHelper.logWarningWithCause(DownloadService.logTag,
                    "IO error while updating summary, rescheduling", e);                
            service.scheduleRetry(entry);
        } catch (IllegalStateException e) {
            // This case is not rescheduled; the whole service is stopped.
            LogHelper.logError(DownloadService.logTag,
                    "IllegalStateException while synching summary, stopping", e);
            service.stopSelf();
        } catch (Exception e) {
            // Any other exception both reschedules the entry and adds an error event.
            LogHelper.logError(DownloadService.logTag,
                    "unexpected error while updating summary", e);                
            service.scheduleRetry(entry);
            service.events.add(Event.errorWithCause("service",
                    "unexpected error in sync summary", e));
        } finally {
            // Runs on every path, including the stop and sign-out branches, so the cursor opened
            // above is always released.
            DatabaseFiles.closeQuietly(cursor);
        }

        // Outcomes are delivered through the service, so the Callable result carries nothing.
        return null;
    }
}
