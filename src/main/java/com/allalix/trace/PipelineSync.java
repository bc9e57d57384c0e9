/*
 * Feeds closed sensor collections from the local database into the native pipeline, runs it and
 * stores per-day summaries. uploadPendingCollections sends each closed collection as five typed
 * payloads and marks it processed, then triggers runPipelineAndStoreSummaries once. That method
 * defers to bootstrapping until the pipeline is bootstrapped. After that, it runs the pipeline
 * under the facade's lock, records the raw result and metrics, and stores one summary for each day
 * the run's data span touches. Both methods rely on PipelineFacade.initialize having run, since
 * they use getInstance.
 */
package com.allalix.trace;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.allalix.moves.MovesApplication;
import com.allalix.moves.upload.PayloadBuilder;
import com.allalix.moves.upload.SummaryProcessor;
import com.allalix.moves.collector.CollectionManager;
import com.allalix.moves.collector.CollectorState;
import com.allalix.moves.database.CollectionTable;
import com.allalix.moves.database.DatabaseHelper;
import com.allalix.moves.database.PresultsTable;
import com.allalix.moves.database.SummaryTable;
import com.allalix.moves.log.Event;
import com.allalix.moves.log.EventSender;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.util.DatabaseFiles;
import com.allalix.moves.util.DateHelper;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class PipelineSync {

    private static final String TAG = LogHelper.tagFor(new Class[]{PipelineSync.class});

    public static void uploadPendingCollections() {
        final SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
        // Column 0 is the file name, 1 the start time and 2 the end time of each closed
        // collection.
        final Cursor process = CollectionTable.queryClosed(db);

        final CollectionManager cm = CollectionManager.getInstance();
        final PipelineFacade facade = PipelineFacade.getInstance();

        long lastStartTime = 0;

        if (process.getCount() != 0) {
            while (process.moveToNext()) {
                final String filename = process.getString(0);
                final long endTime = process.getLong(2);
                final long startTime = process.getLong(1);

                // Out-of-order start times are only reported; the collection is still sent.
                if (lastStartTime > 0 && startTime < lastStartTime) {
                    cm.reportEvents(new Event[]{Event.errorWithCause("other",
                            "collections being sent in wrong order to pipeline: "+
                                    "last startTime: "+lastStartTime+" next startTime: "+startTime+
                                    ", next endTime: "+endTime, (Throwable) null)});
                    // but still try to continue anyway
                }

                try {
                    // The five payload types always go in this order, and sendCollection skips any
                    // null payload.
                    facade.sendCollection("accl",PayloadBuilder.encodeMovesBlobs(db,filename,startTime));
                    facade.sendCollection("locations",PayloadBuilder.encodeCollection(db,filename,"LOC","locations"));
                    facade.sendCollection("events",PayloadBuilder.encodeCollection(db,filename,"EVT","events"));
                    facade.sendCollection("steps",PayloadBuilder.encodeCollection(db,filename,"STP","steps"));
                    facade.sendCollection("hwsteps",PayloadBuilder.encodeCollection(db,filename,"HWS","hwsteps"));
                }
                catch (IOException ex) {
                    LogHelper.logErrorMessage(TAG, "Error preparing upload data");
                    cm.reportEvents(new Event[]{Event.errorWithCause("service","Cannot prepare data for pipeline", ex)});
                    // Stops the loop with this collection unmarked, so a later call retries it;
                    // collections already marked stay done, and the pipeline still runs on them.
                    break;
                }

                // Marked only after all five payloads were sent.
                CollectionTable.markProcessed(db,filename);

                lastStartTime = startTime;
            }

            CollectorState.getInstance().setCachedSteps(0);

            // Runs once per batch, and only when the cursor returned rows.
            runPipelineAndStoreSummaries();
        }

        DatabaseFiles.closeQuietly(process);
    }

    static void runPipelineAndStoreSummaries()
    {
        final PipelineFacade facade = PipelineFacade.getInstance();
        MovesApplication.getContext();
        final SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();

        // Without bootstrap data the pipeline is not run; BootstrapResponseHandler calls back into
        // this method after marking success.
        if(!facade.isBootstrapped()) {
            facade.ensureBootstrapped();
            return;
        }

        final String result;
        final double d[];

        // Locks the same monitor as the facade's synchronized methods, so bootstrap marking and
        // activity corrections cannot interleave with a run.
        synchronized (facade) {
            final long t0 = System.currentTimeMillis();
            result = facade.runPipeline();
            final long t1 = System.currentTimeMillis();

            d = facade.getPipelineRunDataspan();
            LogHelper.logDebug(TAG, "Pipeline time span: " + (int) d[0] + " --- " + (int) d[1]);


            HashMap<String,Double> metrics = new HashMap<String, Double>();
            metrics.put("time", (t1 - t0) * 0.001);
            metrics.put("res-length", (double) result.length());
            metrics.put("data-start", (double) d[0]);
            metrics.put("data-end", (double) d[1]);
            EventSender.send(Event.traceMetrics("run_pipeline_end", metrics));

            facade.logInternalEvents();

            PresultsTable.insert(db,result);
        }

        // Truncates to whole seconds before scaling to milliseconds.
        final long endTimeRaw = (long)d[1]*1000;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date((long) d[0] * 1000));
        DateHelper.clearTimeOfDay(calendar);

        // Walks day by day from the start of the day containing d[0] through the day containing
        // d[1]; for example, a span from Tuesday 10:00 to Thursday 08:00 stores Tuesday, Wednesday
        // and Thursday.
        while (calendar.getTimeInMillis() <= endTimeRaw) {
            Date date = calendar.getTime();

            storeSummary(date);

            EventSender.send(Event.traceEvent("sync_summary_req", "" + date.toString()));


            calendar.add(Calendar.DATE, 1);
        }
    }

    /**
     * Fetches the trained-model summary for the date and stores it under SummaryTable's formatted
     * date; an IOException is only reported, so the caller's day loop continues.
     */
    private static void storeSummary(Date date)
    {
        LogHelper.logDebug(TAG, "Requesting date = " + date.toString());
        final PipelineFacade facade = PipelineFacade.getInstance();
        final SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        String result = facade.getSummary(date, true);
        try {
            SummaryProcessor.processSummaryJson(db, SummaryTable.formatDate(date), result, null);
        }
        catch (IOException ex) {
            EventSender.send(Event.errorWithCause("service","Error storing summary result from pipeline",ex));
        }
    }
}
