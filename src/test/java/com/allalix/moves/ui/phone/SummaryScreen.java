package com.allalix.moves.ui.phone;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.allalix.moves.PlayServicesOnPhone;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.account.AccountManager;
import com.allalix.moves.database.DatabaseHelper;
import com.allalix.moves.database.SummaryTable;
import com.allalix.moves.upload.SummaryProcessor;
import com.allalix.moves.util.DateHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The summary screen's test set-up: a fresh app, a user who got started as StartActivity leaves
 * one (account activated at the first-use day, terms accepted), days stored the way a summary
 * download stores them, and the screen started and let settle.
 */
public final class SummaryScreen {

    static final long DAY = 86400000L;

    private SummaryScreen() {}

    /** A phone with Play services (the rule gives each test fresh app state). */
    public static void freshApp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PlayServicesOnPhone.install(context);
        // a phone with free storage, wifi and location on, location allowed to the app
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 500000, 500000);
        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** No network: place names come from the local places table only. */
    public static void noNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }

    /** A user who started using the app the given number of days ago, as StartActivity leaves one. */
    public static void userSince(int daysAgo) {
        AccountManager.getInstance().activateAccount(DateHelper.today().getTime() - daysAgo * DAY + 3600000L);
        ProfileStore.getInstance().setTermsAcceptedVersion(201404).commitChanges();
    }

    public static Date daysAgo(int days) {
        return new Date(DateHelper.today().getTime() - days * DAY);
    }

    public static String iso(Date day, int hour) {
        return DateHelper.formatIso(new Date(day.getTime() + hour * 3600000L));
    }

    /** Stores a day's summary and segments through SummaryProcessor, as a summary download does. */
    public static void storeDay(Date day, int walkSteps, String segments) throws Exception {
        String json = "{\"summary\":{\"steps\":" + walkSteps + ",\"activities\":["
                + "{\"activity\":\"wlk\",\"duration\":3000,\"distance\":3100,\"steps\":" + walkSteps + "},"
                + "{\"activity\":\"run\",\"duration\":1500,\"distance\":4300,\"steps\":3000},"
                + "{\"activity\":\"cyc\",\"duration\":1800,\"distance\":9000}]},"
                + "\"segments\":" + segments + "}";
        SummaryProcessor.processSummaryJson(DatabaseHelper.getInstance().getWritableDatabase(),
                SummaryTable.formatDate(day), json, "etag");
    }

    /** Stores a day with walking only and no storyline. */
    public static void storeWalkingDay(Date day, int walkSteps) throws Exception {
        String json = "{\"summary\":{\"steps\":" + walkSteps + ",\"activities\":["
                + "{\"activity\":\"wlk\",\"duration\":3000,\"distance\":3100,\"steps\":" + walkSteps + "}]},"
                + "\"segments\":[]}";
        SummaryProcessor.processSummaryJson(DatabaseHelper.getInstance().getWritableDatabase(),
                SummaryTable.formatDate(day), json, "etag");
    }

    /**
     * Home from midnight, a walk 8-9, then an unnamed work place 9-17: its name comes through the
     * PlaceResolver, and neither place loads a map image from the network.
     */
    public static String segments(Date day) {
        return "[{\"type\":\"place\",\"startTime\":\"" + iso(day, 0) + "\",\"endTime\":\"" + iso(day, 8) + "\","
                + "\"place\":{\"id\":1,\"name\":\"Home\",\"type\":\"home\",\"location\":{\"lat\":60.1,\"lon\":24.9}},"
                + "\"location\":{\"lat\":60.1,\"lon\":24.9}},"
                + "{\"type\":\"move\",\"startTime\":\"" + iso(day, 8) + "\",\"endTime\":\"" + iso(day, 9) + "\",\"activities\":["
                + "{\"activity\":\"wlk\",\"startTime\":\"" + iso(day, 8) + "\",\"totalTime\":3600,\"steps\":4200,"
                + "\"totalDistance\":3100,\"trackPoints\":["
                + "{\"lat\":60.1,\"lon\":24.9,\"hacc\":10,\"time\":\"" + iso(day, 8) + "\"},"
                + "{\"lat\":60.2,\"lon\":24.95,\"hacc\":10,\"time\":\"" + iso(day, 9) + "\"}]}]},"
                + "{\"type\":\"place\",\"startTime\":\"" + iso(day, 9) + "\",\"endTime\":\"" + iso(day, 17) + "\","
                + "\"place\":{\"id\":2,\"type\":\"work\",\"location\":{\"lat\":60.2,\"lon\":24.95}},"
                + "\"location\":{\"lat\":60.2,\"lon\":24.95}}]";
    }

    public static SummaryActivity start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), SummaryActivity.class));
    }

    public static SummaryActivity start(Intent intent) {
        SummaryActivity activity = Robolectric.buildActivity(SummaryActivity.class, intent).setup().get();
        settle(activity);
        return activity;
    }

    /** A finger put down at one point of the screen, moved to another and lifted. */
    public static void drag(SummaryActivity activity, float x1, float y1, float x2, float y2) {
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
            activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, x2, y2, 0));
    }

    /** A tap at a point of the screen. */
    public static void tap(SummaryActivity activity, float x, float y) {
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper and background work for a while, drawing frames as a screen does. */
    public static void settle(SummaryActivity activity) {
        View window = activity.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(250, TimeUnit.MILLISECONDS);
            window.draw(new Canvas(frame));
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
