/*
 * Holds a single StepCounter in a public static field that outlives each instance of this service,
 * and gives bound clients a binder. onCreate creates and starts the counter the first time. Later
 * it restarts an existing counter whose snapshot is stale, or otherwise leaves it running.
 */
package com.allalix.moves.collector.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.allalix.moves.BuildConfig;
import com.allalix.moves.util.Log;
import com.allalix.moves.steps.StepCounter;
import com.allalix.moves.steps.StepSnapshot;

public class StepCounterService extends Service {
    private static final String TAG = Log.tagFor(StepCounterService.class);
    private static final boolean DEBUG = BuildConfig.DEBUG;
    private final IBinder binder = new StepCounterBinder(this);

    public static StepCounter stepCounter;

    @Override
    public void onCreate() {
        super.onCreate();
        if (stepCounter != null) {
            StepSnapshot snapshot = stepCounter.getSnapshot(false);
            // A snapshot taken 45 s ago gives 45000 > 30000 and causes a restart, while one taken
            // 10 s ago does not. A null snapshot is treated as already running.
            if (snapshot != null && (System.currentTimeMillis() - snapshot.timestamp) > 30 * 1000L) {
                Log.debug(TAG, "onCreate, restarting step counter");
                stepCounter.restart(this);
            } else {
                Log.debug(TAG, "onCreate, step counter already running");
            }
        } else {
            Log.debug(TAG, "onCreate, creating step counter");
            stepCounter = StepCounter.create(this);
            // start runs only right after create; an existing counter goes through restart
            // instead.
            stepCounter.start(this);
        }
    }

    @Override
    public void onDestroy() {
        Log.debug(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky restarts run onCreate again, which repeats the staleness check on the static
        // counter.
        return START_STICKY;
    }

}
