/*
 * Gives every Moves activity one shared set of life-cycle behaviour. onStart and onStop keep the
 * application's count of started activities, and usage events are sent on open, resume and close.
 * When the first activity starts for a registered user, an experiment fetch is posted. A
 * RestartReceiver it owns listens for the sign-out broadcast only between onResume and onPause. It
 * also routes the common menu items and can hide, and later restore, the permanent menu key flag
 * by reflection.
 */
package com.allalix.moves.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewConfiguration;

import com.allalix.moves.AppFlags;
import com.allalix.moves.ExperimentManager;
import com.allalix.moves.MovesApplication;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.R;
import com.allalix.moves.account.AccountManager;
import com.allalix.moves.log.Event;
import com.allalix.moves.log.EventSender;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.log.TimingTracker;
import com.allalix.moves.ui.phone.HelpActivity;
import com.allalix.moves.util.Intents;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles life-cycle events and menu items common to the Moves activities.
 */
public class ActivityDelegate {
    private static final boolean debugEnabled = AppFlags.debugMode;
    private static final String logTag = LogHelper.tagFor(ActivityDelegate.class);

    /**
     * Package-private so RestartReceiver can finish and restart this activity, and DeferredTask
     * can reach the experiment manager.
     */
    final Activity activity;
    final ExperimentManager controller;
    private final ProfileStore preferences;
    private final MovesApplication app;
    /**
     * Title that was showing before the last setTitle call; null when nothing is waiting to be
     * restored.
     */
    private CharSequence savedTitle;
    /**
     * Set only when hidePermanentMenuKey actually cleared the flag, so restorePermanentMenuKey
     * never turns it on for a device that had no menu key.
     */
    private boolean hadPermanentMenuKey;
    private final BroadcastReceiver restartReceiver;

    public ActivityDelegate(Activity activity) {
        this.activity = activity;
        this.app = MovesApplication.getInstance();
        this.controller = ExperimentManager.getInstance();
        this.preferences = ProfileStore.getInstance();
        this.hadPermanentMenuKey = false;
        this.restartReceiver = new RestartReceiver(this);
    }

    public void onDestroy() {
        if (debugEnabled) {
            LogHelper.logDebug(logTag, "onDestroy, isLeaveToBackground: " + app.isIdle());
        }
    }

    public void setTitle(int resId) {
        this.setTitle(activity.getString(resId));
    }

    /**
     * Each call overwrites the saved title, so only one level is kept: with title A, setTitle(B)
     * then setTitle(C) leaves B saved, and restoreTitle brings back B, not A.
     */
    public void setTitle(CharSequence title) {
        savedTitle = activity.getTitle();
        activity.setTitle(title);
    }

    /**
     * Without forceRestore nothing changes when no title is saved; with it and nothing saved, the
     * title becomes null. The saved title is cleared either way.
     */
    public void restoreTitle(boolean forceRestore) {
        if (savedTitle != null || forceRestore) {
            activity.setTitle(savedTitle);
        }
        savedTitle = null;
    }

    public void onResume() {
        if (debugEnabled) {
            LogHelper.logDebug(logTag, "onResume: " + activity + ", isReturnFromBackground: " + app.hasSingleActive());
        }
        try {
            JSONObject data = new JSONObject();
            data.put("activity", activity.getLocalClassName());
            TimingTracker.sendEvent("appUsage", Event.usage("resume", data.toString()));
        } catch (JSONException e) {
            EventSender.logException(e);
        }
        // Registered here and removed in onPause, so only the resumed activity reacts to sign-out.
        LocalBroadcastManager.getInstance(activity).registerReceiver(restartReceiver, new IntentFilter(AccountManager.signOutAction));
    }

    public void onPause() {
        if (debugEnabled) {
            LogHelper.logDebug(logTag, "onPause: " + activity + ", isLeaveToBackground: " + app.isIdle());
        }
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(restartReceiver);
    }

    public void onStop() {
        // Must pair with the increment in onStart. An idle app after the decrement means the last
        // started activity stopped.
        app.decrementActiveCount();
        // The close event and duration are sent only once no started activity remains.
        if (app.isIdle()) {
            // Whole seconds, truncated by integer division: 90,500 ms elapsed gives 90.
            long duration = TimingTracker.elapsedMs("appUsage") / 1000;
            try {
                JSONObject json = new JSONObject();
                json.put("duration_seconds", duration);
                TimingTracker.sendEvent("appUsage", Event.usage("close", json.toString()));
            } catch (JSONException e) {
                LogHelper.logDebug(logTag, "Cannot create duration");
            }
        }
        if (debugEnabled) {
            LogHelper.logDebug(logTag, "onStop: " + activity + ", isLeaveToBackground: " + app.isIdle());
        }
    }

    public void onStart() {
        app.incrementActiveCount();
        // Holds when this start leaves a single active activity, so the session timer and open
        // event run once per stretch of app use, not on each switch between activities.
        if (app.hasSingleActive()) {
            // returned from background
            TimingTracker.startSession("appUsage");
            TimingTracker.sendEvent("appUsage", Event.usage("open", null));

            if (preferences.isRegistered()) {
                // Experiment fetching is posted to the main handler rather than run inside
                // onStart, and only for registered users.
                MovesApplication.getHandler().post(new DeferredTask(this));
            }
        }
    }

    /**
     * Returns false for any id not listed, so the caller falls back to the platform's handling;
     * the home button finishes the activity rather than navigating elsewhere.
     */
    public boolean handleOptionsItem(int itemId) {
        boolean handled = true;
        if (itemId == R.id.m_menu_item_settings) {
            activity.startActivity(Intents.settingsIntent(activity));
        } else if (itemId == R.id.m_menu_item_help) {
            activity.startActivity(new Intent(activity, HelpActivity.class));
        } else if (itemId == android.R.id.home) {
            activity.finish();
        } else {
            if (itemId == R.id.m_menu_item_connected_apps) {
                activity.startActivity(Intents.appsIntent(activity));
            } else {
                handled = false;
            }
        }
        return handled;
    }

    // makes the system report no permanent menu key so the overflow menu is shown
    public void hidePermanentMenuKey() {
        try {
            ViewConfiguration config = ViewConfiguration.get(activity);
            // Nothing is changed on devices that report no menu key.
            if (config.hasPermanentMenuKey()) {
                hadPermanentMenuKey = true;
                // getDeclaredField throws rather than returning null when the field is absent;
                // that and any other reflection failure is swallowed below, leaving the flag as it
                // was.
                Field menuKey = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
                if (menuKey != null) {
                    menuKey.setAccessible(true);
                    menuKey.setBoolean(config, false);
                }
            }
        } catch (Exception ignored) {}
    }

    public void restorePermanentMenuKey() {
        try {
            // Writes true back only if hidePermanentMenuKey recorded that it cleared the flag.
            if (hadPermanentMenuKey) {
                ViewConfiguration config = ViewConfiguration.get(activity);
                Field menuKey = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
                if (menuKey != null) {
                    menuKey.setAccessible(true);
                    menuKey.setBoolean(config, true);
                }
            }
        } catch (Exception ignored) {}
    }

}
