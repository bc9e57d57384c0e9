package com.allalix.moves;

import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;

import com.allalix.moves.collector.CollectionManager;
import com.allalix.moves.database.DatabaseHelper;
import com.allalix.moves.util.ImageFetcher;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;

import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Test helper: every test gets a new application and data directory, while the app's singletons
 * and other static state would keep the previous test's context, preferences, database,
 * listeners, images and collection thread. reset() drops them so they are made again for the current
 * application. MovesServerRule calls it before and after each test (after, so that the next
 * test's Application.onCreate finds none of them either).
 */
public final class Singletons {

    /** class#field: the app's singletons and the other statics that hold a test's objects */
    private static final String[] fields = {
            "com.allalix.moves.ProfileStore#instance", "com.allalix.moves.UserAttributes#instance",
            "com.allalix.moves.ExperimentManager#instance", "com.allalix.moves.UseOfTimeManager#instance",
            "com.allalix.moves.NuxManager#instance", "com.allalix.moves.account.AccountManager#instance",
            "com.allalix.moves.api.MovesApiProvider#instance", "com.allalix.moves.database.DatabaseHelper#instance",
            "com.allalix.moves.collector.CollectorState#instance",
            "com.allalix.moves.collector.CollectionManager#instance", "com.allalix.trace.PipelineFacade#instance",
            "com.allalix.moves.collector.service.CollectorService#powerStateReceiver",
            "com.allalix.moves.collector.service.CollectorService#idleModeReceiver",
            "com.allalix.moves.collector.service.BatterySaver#triggerListener",
            "com.allalix.moves.collector.service.BatterySaver#geofenceManager",
            "com.allalix.moves.collector.service.WakeLockIntentService#wakeLock",
            "com.allalix.moves.collector.steps.StepDetectorManager#detector",
            "com.allalix.moves.collector.steps.StepCounterManager#stepCounter",
            "com.allalix.moves.collector.steps.LocationUpdater#scheduler",
            "com.allalix.moves.collector.steps.LocationUpdater#lastLocation",
            "com.allalix.moves.collector.steps.MotionSamplingScheduler#scheduledJobId"};

    private Singletons() {}

    public static void reset() {
        CollectionManager manager = ReflectionHelpers.getStaticField(CollectionManager.class, "instance");
        if (manager != null) {
            // its collection thread ends with it
            ReflectionHelpers.<Handler>getField(manager, "handler").getLooper().quit();
        }
        DatabaseHelper database = ReflectionHelpers.getStaticField(DatabaseHelper.class, "instance");
        if (database != null) {
            database.close();
        }
        for (String name : fields) {
            Class<?> owner = ReflectionHelpers.loadClass(Singletons.class.getClassLoader(),
                    name.substring(0, name.indexOf('#')));
            String field = name.substring(name.indexOf('#') + 1);
            // back to the first value: null, or -1 for the job id
            ReflectionHelpers.setStaticField(owner, field,
                    ReflectionHelpers.getStaticField(owner, field) instanceof Integer ? -1 : null);
        }
        // The process has one LocalBroadcastManager (CollectorService keeps it in a static final):
        // the receivers that screens and services of earlier tests registered there are dropped.
        LocalBroadcastManager broadcasts = ReflectionHelpers.getStaticField(LocalBroadcastManager.class, "mInstance");
        if (broadcasts != null) {
            Map<?, ?> receivers = ReflectionHelpers.getField(broadcasts, "mReceivers");
            synchronized (receivers) {
                receivers.clear();
                ReflectionHelpers.<Map<?, ?>>getField(broadcasts, "mActions").clear();
                ReflectionHelpers.<List<?>>getField(broadcasts, "mPendingBroadcasts").clear();
            }
        }
        // FileProvider keeps each authority's roots, under the data directory of the test that made them
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // the image fetcher is made once per process: its images and failed URLs go
        ReflectionHelpers.<Map<?, ?>>getField(ImageFetcher.getInstance(), "memoryCache").clear();
        ReflectionHelpers.<Set<?>>getField(ImageFetcher.getInstance(), "ignoredUrls").clear();
        if (FacebookSdk.isInitialized()) {
            AccessToken.setCurrentAccessToken(null);
        }
    }
}
