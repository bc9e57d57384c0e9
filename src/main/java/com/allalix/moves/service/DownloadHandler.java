/*
 * Runs on the given looper and handles two message kinds for a download service, each carrying a
 * SyncEntry in obj. Kind 1 starts an entry and records its date in the service's pendingEntries,
 * so a later entry for the same date runs only when its count exceeds 1. Kind 2 carries an
 * outcome, writes it to the summary table and then calls removeEntry. Errors are logged and added
 * to the service's events.
 */
package com.allalix.moves.service;

import android.os.Looper;
import android.os.Message;

import com.allalix.moves.base.SafeHandler;
import com.allalix.moves.database.SummaryTable;
import com.allalix.moves.log.Event;
import com.allalix.moves.log.EventSender;
import com.allalix.moves.log.LogHelper;

import java.util.concurrent.RejectedExecutionException;

final class DownloadHandler extends SafeHandler {
    final DownloadService service;

    public DownloadHandler(DownloadService service, Looper looper) {
        super(looper);

        this.service = service;
    }

    @Override
    public void onMessage(Message msg) {
        SyncEntry entry = (SyncEntry) msg.obj;

        try {
            if (msg.what == 1) {
                // run the entry
                if (entry.date == null) {
                    EventSender.send(Event.errorMessage("service", "Download service got entry with null date"));
                } else if (!service.pendingEntries.containsKey(entry.date)) {
                    // The date is recorded before runEntry is called, so a message arriving later
                    // for the same date takes the branches below instead of starting a second run.
                    service.pendingEntries.put(entry.date, entry);
                    service.runEntry(entry);
                } else if (entry.count > 1) {
                    service.runEntry(entry);
                } else if (DownloadService.debug) {
                    LogHelper.logDebug(DownloadService.logTag, "already loading, entry: " + entry +
                            ", num entries: " + service.pendingEntries.size());
                }
            } else if (msg.what == 2) {
                // result of an entry: arg1 is the status, arg2 the code
                int status = msg.arg1, code = msg.arg2;

                try {
                    // Status 1 marks the date as synced; statuses 2 and 3 store the code through
                    // markSyncStart; any other status changes no row, but the entry is still
                    // removed below.
                    if (status == 1) {
                        SummaryTable.markSyncSuccess(service.database, entry.date);

                        if (entry.showNotification) {
                            service.startService(ActivityNotificationService.buildRecordsUpdateIntent(service, entry.date, false));
                        }
                    } else if (status == 3 || status == 2) {
                        SummaryTable.markSyncStart(service.database, entry.date, code);
                    }
                } catch (Exception e) {
                    String error = "updating summary status failed, status: " + status + ", code: " + code + ", date: " + entry.date;
                    LogHelper.logErrorMessage(DownloadService.logTag, error);

                    service.events.add(Event.errorWithCause("service", error, e));
                }

                service.removeEntry(entry);
            } else {
                LogHelper.logErrorMessage(DownloadService.logTag, "unknown msg.what: " + msg.what);
            }
        } catch (RejectedExecutionException e) {
            String error = "sync entry rejected, entry: " + entry;
            LogHelper.logError(DownloadService.logTag, error, e);

            service.events.add(Event.errorWithCause("service", error, e));
            service.removeEntry(entry);
        }
    }
}
