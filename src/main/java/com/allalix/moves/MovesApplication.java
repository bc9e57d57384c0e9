/*
 * Sets up process-wide state when the application is created and hands it out through static
 * accessors: the app context, a main-thread handler, one shared Random, system services and
 * default sensors. Every static getter reads the instance field that onCreate assigns, so they
 * work only after onCreate has run; before that getContext returns null and the service getters
 * throw. A plain counter, raised and lowered by callers, reports whether exactly one or no screen
 * is active.
 */
package com.allalix.moves;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.allalix.moves.log.CrashReporter;
import com.allalix.trace.PipelineFacade;

import java.util.Random;

/** The application: holds the app context and the system services that the app uses everywhere. */
public class MovesApplication extends Application {

    private static MovesApplication instance;
    private static Handler handler;
    private static final Random random = new Random();

    /** activities resumed and not yet paused */
    private int activeCount;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the calls below, so any of them that reach the static accessors already
        // see this context.
        instance = this;
        handler = new Handler(Looper.getMainLooper());
        // Crash reporting starts before the profile check and pipeline start, so failures in those
        // steps can be reported.
        CrashReporter.initCrashlytics(this);
        // Only AccountManager.activateAccount initializes the pipeline; after a process restart
        // an activated (install timestamp set) or registered user needs it again.
        ProfileStore profile = ProfileStore.getInstance();
        if (profile.isRegistered() || profile.hasInstallTimestamp()) {
            PipelineFacade.initialize();
        }
    }

    public static MovesApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        // The same object as getInstance, typed as Context; null until onCreate has run.
        return instance;
    }

    /** main thread handler */
    public static Handler getHandler() {
        // Bound to the main looper, so posted runnables run on the UI thread whatever thread posts
        // them.
        return handler;
    }

    public static Random getRandom() {
        return random;
    }

    public static LocalBroadcastManager getLocalBroadcastManager() {
        return LocalBroadcastManager.getInstance(instance);
    }

    public static AlarmManager getAlarmManager() {
        return (AlarmManager) instance.getSystemService(Context.ALARM_SERVICE);
    }

    public static SensorManager getSensorManager() {
        return (SensorManager) instance.getSystemService(Context.SENSOR_SERVICE);
    }

    public static LocationManager getLocationManager() {
        return (LocationManager) instance.getSystemService(Context.LOCATION_SERVICE);
    }

    public static WifiManager getWifiManager() {
        return (WifiManager) instance.getSystemService(Context.WIFI_SERVICE);
    }

    public static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static JobScheduler getJobScheduler() {
        return (JobScheduler) instance.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    public static Sensor getAccelerometer() {
        // getDefaultSensor returns null when the device has no sensor of that type, so callers of
        // this and the next three getters must check for null.
        return getSensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public static Sensor getStepSensor() {
        return getSensorManager().getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
    }

    public static Sensor getStepDetector() {
        return getSensorManager().getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
    }

    /** the significant motion sensor: its callers use it for trigger requests */
    public static Sensor getSignificantMotionSensor() {
        return getSensorManager().getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
    }

    public static boolean isLocationEnabled() {
        LocationManager manager = getLocationManager();
        // True when either provider is on, so a device with only network location counts as
        // enabled.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static boolean hasFineLocationPermission() {
        return ContextCompat.checkSelfPermission(instance, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isNetworkConnected() {
        // getActiveNetworkInfo returns null when there is no active network, which reads here as
        // not connected.
        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void incrementActiveCount() {
        // A plain int with no locking: every increment and decrement must come from one thread, or
        // the count can drift.
        activeCount++;
    }

    public void decrementActiveCount() {
        activeCount--;
    }

    public boolean hasSingleActive() {
        // True only at exactly one, e.g. after a single increment from zero.
        return activeCount == 1;
    }

    public boolean isIdle() {
        return activeCount == 0;
    }

    public int getStatusBarHeight() {
        return getDimension("status_bar_height");
    }

    public int getNavigationBarHeight() {
        return getDimension("navigation_bar_height");
    }

    private int getDimension(String name) {
        // getIdentifier returns 0 when the platform has no dimension of that name; the height is
        // then 0 instead of a resource lookup failure.
        int id = getResources().getIdentifier(name, "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }
}
