/*
 * Wraps the jnitrace native library that runs the trace pipeline, together with the Java steps
 * around it. initialize moves or prepares a per-user working directory under the app files
 * directory and copies the model resources into it. It then builds the singleton and starts the
 * native pipeline; getInstance returns null until initialize has run. Bootstrapping pulls known
 * places and then the current week's segments from the server into the pipeline, guarded by the
 * native is_bootstrapped state and the bootstrapping flag. Summary queries convert day ranges to
 * epoch seconds before calling native code.
 */
package com.allalix.trace;

import android.content.Context;
import android.support.annotation.Nullable;

import com.allalix.moves.MovesApplication;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.api.MovesApi;
import com.allalix.moves.api.MovesApiProvider;
import com.allalix.moves.collector.CollectorState;
import com.allalix.moves.log.Event;
import com.allalix.moves.log.EventSender;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.service.UploadService;
import com.allalix.moves.ui.model.HotspotModel;
import com.allalix.moves.ui.model.PlaceModel;
import com.allalix.moves.util.DateHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for using native trace pipeline library.
 */

public class PipelineFacade {

    private Context context;
    private static PipelineFacade instance = null;

    /**
     * True while a week bootstrap request is in flight. ensureBootstrapped sets it;
     * BootstrapResponseHandler or bootstrapCurrentWeek clear it on failure. While it is set,
     * further ensureBootstrapped calls return without starting a second bootstrap.
     */
    boolean bootstrapping = false;

    static {

        try {

            // Runs once when the class loads; no native method can work without the library, so a
            // load failure logs and ends the process.
            System.loadLibrary("jnitrace");

        } catch (UnsatisfiedLinkError err) {

            LogHelper.logError(PipelineFacade.TAG, "Could not load jnitrace jni library!",err);
            err.printStackTrace();
            System.exit(0);
        }

    }

    public PipelineFacade(Context ctx)
    {
        context = ctx;
    }

    public synchronized static PipelineFacade getInstance()
    {
        return instance;
    }

    /**
     * Raw resources copied into the pipeline working directory, by file name.
     */
    private final static String resourceNames[] = new String[]{
            "rf_multi.dat", "rf_multi_idx.dat",
            "rf_bin.dat", "rf_bin_idx.dat"};
    /**
     * Parallel to resourceNames: the raw resource at index i is copied to the file named at index
     * i, so both arrays must keep the same length and order.
     */
    private final static int resourceIds[] = new int[]{
            com.allalix.moves.R.raw.protogeorf_2442_multi, com.allalix.moves.R.raw.protogeorf_2442_multi_idx,
            com.allalix.moves.R.raw.protogeorf_2441_bin, com.allalix.moves.R.raw.protogeorf_2441_bin_idx
    };


    private static File getPipelineDirectory(Context ctx, @Nullable String userId) {
        // A null userId yields the directory name "pipeline.4.null", which initialize treats as
        // the legacy location.
        return new File(ctx.getFilesDir() + File.separator + "pipeline.4." + userId);
    }

    private static void prepareWorkingDirectory(Context ctx, @Nullable String userId)
    {
        final File workdir = getPipelineDirectory(ctx, userId);

        LogHelper.logDebug(TAG, "Trying to create: " + workdir.getAbsolutePath() + " exists:" + workdir.exists());

        if (!workdir.exists()) {
            if (!workdir.mkdir()) {
                throw new IllegalStateException("Could not create pipeline working directory:" + workdir.getAbsolutePath());
            }
        }

        // Resources are copied on every call, overwriting existing files because FileOutputStream
        // truncates them.
        for (int i = 0; i < resourceNames.length; i++) {
            copyRawResource(ctx, resourceIds[i], new File(workdir, resourceNames[i]));
        }
    }

    public static synchronized void initialize()
    {
        CollectorState.getInstance().ensurePipelineStartDate();

        final Context ctx = MovesApplication.getContext();
        final @Nullable String userId = ProfileStore.getInstance().getUserId();

        final File workdir = getPipelineDirectory(ctx, userId);
        final File legacyWorkdir = getPipelineDirectory(ctx, null);

        // Migrate old location with no user name attached
        if (userId != null && !workdir.exists() && legacyWorkdir.exists()) {
            if (!legacyWorkdir.renameTo(workdir)) {
                EventSender.send(Event.errorMessage("other", "Cannot migrate from old pipeline!"));
            }
        }

        // Runs after the migration because the legacy directory also starts with the "pipeline.4."
        // prefix and would otherwise be deleted before it could be renamed.
        deleteStalePipelines(ctx, userId);
        prepareWorkingDirectory(ctx, userId);

        final String dir = workdir.getAbsolutePath();

        // The native side gets base paths without the ".dat" suffix that the copied files carry.
        final String multiRfPath = new File(workdir, "rf_multi").getAbsolutePath();
        final String binRfPath = new File(workdir, "rf_bin").getAbsolutePath();

        instance = new PipelineFacade(ctx);
        instance.initializePipeline(dir, multiRfPath, binRfPath);
    }

    public synchronized static void deletePipelineDirectory() {
        final Context ctx = MovesApplication.getContext();
        final @Nullable String userId = ProfileStore.getInstance().getUserId();
        final File wd = getPipelineDirectory(ctx, userId);
        deleteRecursively(wd);
    }

    private static void deleteStalePipelines(Context ctx, @Nullable String userId) {
        final String prefix = "pipeline.4.";
        final String realDir = prefix + userId;

        final File filesDir = ctx.getFilesDir();
        // Every directory with the prefix except the current user's is removed, including the
        // legacy one when userId is set; with a null userId only "pipeline.4.null" survives.
        if (filesDir.listFiles() != null) {
            for (File child : filesDir.listFiles()) {
                if (child.isDirectory() && child.getName().startsWith(prefix) && !child.getName().equals(realDir)) {
                    deleteRecursively(child);
                }
            }
        }
    }

    private static void deleteRecursively(File o) {
        // Children are deleted first because File.delete fails on a non-empty directory; failures
        // are only logged, not thrown.
        if (o.isDirectory()) {
            for (File f : o.listFiles()) {
                deleteRecursively(f);
            }
        }

        if (!o.delete()) {
            LogHelper.logErrorMessage(TAG, "Cannot delete " + o);
        }
    }

    public void sendCollection(String type, byte data[])
    {
        // A null payload means nothing of that type to send, so no event is recorded and nothing
        // reaches the native side.
        if (data == null) { return; }
        EventSender.send(Event.traceEvent("insert-collection", type));
        uploadCollection(type, data);
    }

    private static void copyRawResource(Context ctx, int rawResource, File outputPath) {
        try {
            LogHelper.logDebug(TAG, "start copy " + rawResource + " --> " + outputPath.getAbsolutePath());
            final InputStream in = ctx.getResources().openRawResource(rawResource);
            try {
                final FileOutputStream fout = new FileOutputStream(outputPath);
                try {
                    // Copies in 64 KiB chunks until read reports the end of the stream.
                    byte[] buffer = new byte[65536];
                    int len;

                    while ((len = in.read(buffer)) > 0) {
                        fout.write(buffer, 0, len);
                    }
                } finally {
                    fout.close();
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            LogHelper.logDebug(TAG, "copyResource error: " + e + ", " + e.getMessage());
            // Any failure is rethrown unchecked, so initialize stops before the native pipeline is
            // started.
            throw new RuntimeException(e);
        }
    }

    void logInternalEvents() {
        final String[] events = getInternalEvents();
        // The native list holds name/value pairs; for example, five entries yield two events and
        // the trailing one is ignored.
        for (int i = 0; i < events.length / 2; i++) {
            EventSender.send(Event.traceEvent(events[i*2], events[i*2+1]));
        }
    }

    public boolean isBootstrapped() {
        // Reads the native state variable with a default of 0, so a pipeline that never stored it
        // counts as not bootstrapped.
        return GetSystemStateVariable("is_bootstrapped",0) == 1;
    }

    public synchronized void ensureBootstrapped()
    {
        // Places are synced first, and the week request goes out only if that succeeded; otherwise
        // an upload is scheduled 30 seconds out so a later pass retries.
        if (isBootstrapped() || bootstrapping) { return; }

        if (bootstrapPlaces()) {
            bootstrapping = true;
            bootstrapCurrentWeek();
        } else {
            bootstrapping = false;
            UploadService.scheduleUploadAfter(30*1000L);
        }
    }

    public synchronized void markBootstrapped() {
        setSystemStateVariable("is_bootstrapped",1);
    }

    /**
     * Requests segments from the start of the current week up to the start of tomorrow and hands
     * the reply to a BootstrapResponseHandler that accepts status 200. For example, on a Wednesday
     * afternoon in a locale whose week starts on Monday, the range is Monday 00:00 to Thursday
     * 00:00.
     */
    private void bootstrapCurrentWeek()
    {
        try {
            Calendar cal = Calendar.getInstance();
            int dayOfWeek = DateHelper.isoDayOfWeek(cal);

            Date now = cal.getTime();
            cal.setTime(now);
            DateHelper.clearTimeOfDay(cal);
            // Moves back to the first day of the week as the calendar's locale defines it.
            cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
            Date lastMonday = cal.getTime();

            cal.setTime(now);
            cal.add(Calendar.DATE, 1);
            DateHelper.clearTimeOfDay(cal);
            Date nextMonday = cal.getTime();

            EventSender.send(Event.traceEvent("bootstrap_sync",""+lastMonday+" -- "+nextMonday));

            BootstrapResponseHandler handler = new BootstrapResponseHandler(this, 200);
            MovesApi api = MovesApiProvider.getApiInstance(context);
            api.executeQuery(handler,"--notag--",lastMonday,nextMonday,true, now, dayOfWeek);
        }
        catch (IOException ex) {
            EventSender.send(Event.traceEvent("bootstrap_currentweek_failure", ex.getMessage()));
            LogHelper.logError(TAG, "IO exception when bootstraping summary",ex);
            // as the handler does on its failures, so a later upload retries the bootstrap
            bootstrapping = false;
        }
        // Scheduled on both success and failure, so another upload pass follows a minute later.
        UploadService.scheduleUploadAfter(60*1000L);
    }

    /**
     * Fetches places newer than the largest id the pipeline already holds and passes them on as
     * one flat string array, six entries per place: id, type, name, extra, lat, lon. Returns true
     * once they are inserted, and false on any JSON, IO or IllegalStateException failure.
     */
    private boolean bootstrapPlaces()
    {
        try {
            MovesApi api = MovesApiProvider.getApiInstance(context);
            JSONObject places = api.listPlacesSince(getMaxPlaceId());
            JSONArray placesArray = places.getJSONArray("places");

            int n = placesArray.length();

            // For example, two places give twelve strings, with the second place at indices 6 to
            // 11.
            String[] values = new String[n*6];

            NumberFormat nf = NumberFormat.getInstance();
            // Raising the minimum also raises the maximum to ten, so lat 60.17 becomes
            // 60.1700000000, with separators following the default locale.
            nf.setMinimumFractionDigits(10);

            for (int i = 0, c = 0; i < n; i++) {
                JSONObject p = placesArray.getJSONObject(i);
                long plid = p.getLong("id");

                String ptype = p.getString("type");
                // A missing name or extra becomes an empty string so the six-slot layout stays
                // aligned.
                String pname = p.has("name") ? p.getString("name") : "";
                String pextra = p.has("extra") ? p.getString("extra") : "";
                double plat = p.getJSONObject("location").getDouble("lat");
                double plng = p.getJSONObject("location").getDouble("lon");

                values[c++] = "" + plid;
                values[c++] = ptype;
                values[c++] = pname;
                values[c++] = pextra;
                values[c++] = nf.format(plat);
                values[c++] = nf.format(plng);
            }

            insertPlacesForSync(values);

            LogHelper.logDebug(TAG, "Bootstrap, synchronized " + n + " places");
            EventSender.send(Event.traceEvent("bootstrap_places",""+n));
            return true;
        } catch (JSONException ex) {
            LogHelper.logError(TAG, "JSON error when synchronizing places", ex);
            EventSender.send(Event.traceEvent("bootstrap_places_failure","" + ex.toString()));
        } catch (IOException ex) {
            LogHelper.logError(TAG, "IO error when synchronizing places", ex);
            EventSender.send(Event.traceEvent("bootstrap_places_failure", "" + ex.toString()));
        } catch (IllegalStateException ex) {
            LogHelper.logError(TAG, "Not registered", ex);
            EventSender.send(Event.traceEvent("bootstrap_places_failure", "" + ex.toString()));
        }
        return false;
    }


    private static final String TAG = "traceinphone";

    /**
     * JNI Methods
     */
    private native void initializePipeline(String dir, String multiRfPath, String binRfPath);


    /**
     * Returns the start and end, in epoch seconds, of the data the last pipeline run covered;
     * PipelineSync reads indices 0 and 1.
     */
    native double[] getPipelineRunDataspan();
    public native String inferredSummaries(String geoAreaIdentifier, long relative_time);

    public native void finishAnalysis(String geoAreaIdentifier);
    public native void startAnalysis(String geoAreaIdentifier);

    final native void closeSegment();
    final native void insertSubsegment(String s, double d, double d2, int i, double d3, double d4, double d5, boolean bl, String string2);
    public native void addHotspot(String string, double n, double n2, long n3, long n4, long n5);
    public native OriginalTrackPoint[] getRawLocationPoints(double n, double n2);
    public native HotspotModel[] getHotspots(String string);
    public native void deleteHotspotWithId(String string, long n);
    private native String[] getInternalEvents();
    public native void processDateForAnalysis(String text, long relativeTimeDebugOffset);
    public native void UpdatePlaceAtTime(long id, double lat, double lng, String name, String type, String hidden_data_string, double radius, double fade, double rearrivaltime);
    public native PlaceModel[] getFrequentPlaces(int numberToFind);
    public native long CreatePlaceAtTime(double lat, double lng, String name, String type, String hiddenDataToSave, double rearrivaltime, double fade);
    public native PlaceModel[] getNamedPlacesContainingString(String matchString);
    public native PlaceModel[] getNearbyPlaces(double lat, double lng, double radius);
    public synchronized native void insertActivityCorrection(String s, String s2, double d, double d2);



    final native void startSegment(String s, double d, double d2, boolean bl, long l);
    private native void insertPlacesForSync(String[] values);
    private native int GetSystemStateVariable(String s, int n);
    private native long getMaxPlaceId();
    private native void setSystemStateVariable(String s, int n);
    private native String summaryJson(double startTime, double endTime, boolean useTrainedModel, double latestTimeToOmitMinutes);
    native String runPipeline();
    private native void uploadCollection(String type, byte data[]);

    public String getSummaryJson(double startTime, double endTime, boolean useTrainedModel) {
        // Passes 0 for the trailing minutes argument.
        return summaryJson(startTime, endTime, useTrainedModel,0);
    }

    /**
     * Builds a one-day window from the given date's cleared time of day to one calendar day later
     * and returns the native summary JSON for it, with times in epoch seconds. For example, any
     * time on a day yields a start at that day's midnight and an end 86400 seconds later, except
     * on days a clock change shortens or lengthens.
     */
    public String getSummary(Date date, boolean useTrainedModel)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        DateHelper.clearTimeOfDay(cal);
        Date start = cal.getTime();
        cal.add(Calendar.DATE, 1);
        Date end = cal.getTime();

        // The formatter is used only for the log line and the event text.
        SimpleDateFormat sdfFull  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        LogHelper.logDebug(TAG, "Requesting summary from " + sdfFull.format(start) + " -- " + sdfFull.format(end));
        EventSender.send(Event.traceEvent("summary-query",""+sdfFull.format(start)+" -- "+sdfFull.format(end)));

        final String s = getSummaryJson(((double)start.getTime())*0.001, ((double)end.getTime())*0.001, useTrainedModel);
        LogHelper.logDebug(TAG, s);
        return s;
    }
}
