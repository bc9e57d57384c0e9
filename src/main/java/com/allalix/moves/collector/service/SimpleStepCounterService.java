/*
 * Keeps a step sensor listener registered for as long as this started service lives, and logs
 * lifecycle events through CollectionManager. onCreate sets up the sensor manager, listener,
 * collection manager and a background thread. onStartCommand picks a sensor once and registers the
 * listener on that thread, or stops the service when no sensor is found. onDestroy unregisters the
 * listener, quits the thread and shuts the manager down. Static snapshot fields guarded by LOCK
 * are read by getSnapshot and cleared by stopCounting and onDestroy.
 */
package com.allalix.moves.collector.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;

import com.allalix.moves.BuildConfig;
import com.allalix.moves.Settings;
import com.allalix.moves.collector.CollectionManager;
import com.allalix.moves.util.Log;
import com.allalix.moves.steps.StepSnapshot;
import com.allalix.moves.provider.MovesContract.Event;

public class SimpleStepCounterService extends Service {
    static final String TAG = Log.tagFor(SimpleStepCounterService.class);
    static final boolean DEBUG = BuildConfig.DEBUG;

    /**
     * Every read or write of the two static snapshot fields holds this lock, so the fields are
     * always cleared together.
     */
    static final Object LOCK = new Object();
    static StepSnapshot cachedSnapshot;
    static StepSnapshot latestSnapshot;
    private SensorManager sensorManager;
    Sensor stepSensor;
    private StepEventListener listener;
    StepSnapshot stepState;
    CollectionManager collectionManager;
    private HandlerThread handlerThread;
    private Handler handler;

    @Override
    public void onCreate() {
        if (DEBUG) {
            Log.debug(TAG, "onCreate");
        }
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        listener = new StepEventListener(this);
        collectionManager = CollectionManager.getInstance(this);
        // Passing this thread's handler to registerListener makes sensor callbacks run here rather
        // than on the main thread.
        handlerThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        collectionManager.record(Event.create("StepCounterService", "onCreate"));
    }

    @Override
    public void onDestroy() {
        if (DEBUG) {
            Log.debug(TAG, "onDestroy");
        }
        // stepSensor stays null when no sensor was found and stopSelf was called, so there is
        // nothing to unregister.
        if (stepSensor != null) {
            sensorManager.unregisterListener(listener, stepSensor);
        }
        // The listener is unregistered first, so no sensor events remain aimed at this thread's
        // looper once it quits.
        handlerThread.quit();
        collectionManager.record(Event.create("StepCounterService", "onDestroy"));
        collectionManager.shutdown();
        synchronized (LOCK) {
            cachedSnapshot = latestSnapshot = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (DEBUG) {
            collectionManager.record(Event.create("StepCounterService", "command: " +
                (intent != null ? intent.toString() : null)));
        }
        // With START_STICKY this method can run many times. The lookup and registration happen
        // only while no sensor is held, so the listener is never registered twice.
        if (stepSensor == null) {
            Settings settings = Settings.from(this);
            stepSensor = findStepSensor(settings, sensorManager);
            if (stepSensor == null) {
                if (DEBUG) {
                    collectionManager.record(Event.create("StepCounterService", "no step sensor " +
                        "available, stopping service"));
                }
                stopSelf();
            } else {
                collectionManager.record(Event.create("StepCounterService", "register"));
                // A sampling period of 0 is the fastest rate. A false result is recorded as an
                // event, and the service keeps running either way.
                boolean registered = sensorManager.registerListener(listener,
                    stepSensor, 0, handler);
                if (!registered) {
                    String meta = "sensor does not support batching: " + stepSensor.toString();
                    collectionManager.record(Event.create("StepCounterService", meta));
                }
                if (DEBUG) {
                    Log.debug(TAG, "registered listener, isBatched: " + registered);
                }
            }
        } else if (DEBUG) {
            Log.debug(TAG, "already listening to sensor: " + stepSensor);
        }
        // Asks the system to recreate the service if it is killed, which runs onCreate and the
        // sensor lookup again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    /**
     * Stopping the counter and clearing the snapshots under the same lock keeps getSnapshot from
     * returning a snapshot of a stopped counter.
     */
    public static void stopCounting(Context context) {
        synchronized (LOCK) {
            StepCounterHolder.get(context).getCounter().stop();
            cachedSnapshot = latestSnapshot = null;
        }
    }

    /**
     * If detach is true, the method returns a new StepSnapshot built from the latest one instead
     * of the shared instance. It returns null before any snapshot exists and after clearing.
     */
    public static StepSnapshot getSnapshot(boolean detach) {
        synchronized (LOCK) {
            if (latestSnapshot != null) {
                return detach ? new StepSnapshot(latestSnapshot) : latestSnapshot;
            } else {
                return null;
            }
        }
    }

    /**
     * Prefers the step counter sensor on KitKat and later. It falls back to the accelerometer only
     * when mock steps are enabled in settings, and otherwise returns null.
     */
    private static Sensor findStepSensor(Settings settings, SensorManager manager) {
        Sensor result = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 19 is the step counter sensor type
            result = manager.getDefaultSensor(19);
        }
        if (result == null && settings.isMockStepsEnabled()) {
            Log.warn(TAG, "using accelerometer sensor to mock steps");
            result = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        return result;
    }

    /**
     * Runs the same lookup as onStartCommand without registering anything, so callers can check
     * for a sensor before starting the service.
     */
    public static boolean hasStepSensor(Settings settings, SensorManager manager) {
        return findStepSensor(settings, manager) != null;
    }
}
