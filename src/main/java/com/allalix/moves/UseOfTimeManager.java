package com.allalix.moves;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;

import com.allalix.moves.database.DatabaseHelper;
import com.allalix.moves.database.SegmentTable;
import com.allalix.moves.database.SummaryTable;
import com.allalix.moves.log.Event;
import com.allalix.moves.log.EventSender;
import com.allalix.moves.util.JsonUtils;
import com.allalix.trace.PipelineFacade;

import java.util.Date;

import org.joda.time.DateTime;

/**
 * Manages the usage split feature.
 * <p>There are a few main elements to this feature: (1) a check to determine whether or
 * not to expose a given user to an A/B experiment, (2) an introduction to the usage split feature
 * for exposed users, (3) settings for tracking when users are at home / at work /
 * and commuting, and finally (4) an analysis of how the user's time is split.
 * <p>This class implements the functionality required by these feature stages.
 */
public class UseOfTimeManager {
    /**
     * Created lazily by getInstance(); the class keeps no state besides preference access, so one
     * instance serves the whole process.
     */
    private static volatile UseOfTimeManager instance;

    private final LocalBroadcastManager broadcastManager =
            MovesApplication.getLocalBroadcastManager();
    /**
     * Mode 0 is Context.MODE_PRIVATE. Every flag for this feature lives in this file, so clear()
     * removes all of them at once.
     */
    private final SharedPreferences prefs =
            MovesApplication.getContext().getSharedPreferences("moves_use_of_time", 0);

    /**
     * Get the singleton instance of this manager.
     * @return the singleton instance
     */
    public static UseOfTimeManager getInstance() {
        // The outer check skips the lock once the instance exists. The inner check stops two
        // threads that both passed the outer check from each building an instance.
        if (instance == null) {
            synchronized (UseOfTimeManager.class) {
                if (instance == null) {
                    instance = new UseOfTimeManager();
                }
            }
        }
        return instance;
    }

    /**
     * The action must match the broadcast sent at the end of runAnalysis().
     */
    public static IntentFilter predictionFinishedFilter() {
        return new IntentFilter("prediction_finished");
    }

    private UseOfTimeManager() {}

    /**
     * Determine whether this user is eligible to be experiment-exposed for the Usage Split
     * feature.
     * <p>Eligible users are those in experimental mode, or those that have been active for at
     * least 28 days and are put into the treatment group by the experiment key.
     * @return {@code true} if eligible; {@code false} otherwise
     */
    public boolean isEligible() {
        ProfileStore state = ProfileStore.getInstance();
        // && binds tighter than ||, so experimental mode qualifies on its own. Otherwise a user
        // needs both 28 or more days of use and experiment group 1.
        return state.isExperimentalEnabled() || state.getDaysSinceFirstUse() >= 28
                && ExperimentManager.getInstance().getGroup("useoftime_exp1") == 1;
    }

    /**
     * Determines whether this user should be shown the usage split NUX.
     * @return {@code true} if the intro should be shown; {@code false} otherwise
     * @see #markNuxShown()
     */
    public boolean shouldShowNux() {
        // In experimental mode the intro is shown every time, even after markNuxShown(). Other
        // users see it only while eligible and until it is marked shown.
        return ProfileStore.getInstance().isExperimentalEnabled() ||
                isEligible() && !prefs.getBoolean("upsell_nux_shown", false);
    }

    /**
     * Marks that the user has seen the intro NUX.
     * @see #shouldShowNux()
     */
    public void markNuxShown() {
        // apply() writes to disk asynchronously, but later reads from the same preferences see the
        // new value at once.
        prefs.edit().putBoolean("upsell_nux_shown", true).apply();
    }

    /**
     * Check if any of the mental models are being tracked for the user.
     * @return {@code true} if yes; {@code false} otherwise
     */
    public boolean isTracking() {
        // All three models default to false, so this is false until one of them is enabled.
        return isAtHome() || isAtWork() || isCommuting();
    }

    /**
     * Check whether the user is using the time_at_work model for the usage split feature.
     * @return {@code true} if tracked; {@code false} otherwise
     * @see #setAtWork(boolean)
     */
    public boolean isAtWork() {
        return prefs.getBoolean("time_at_work", false);
    }

    /**
     * Set whether to use the time_at_work model for the usage split feature.
     * @param atWork {@code true} to enable this model; {@code false} to disable tracking for this
     *               model
     * @see #isAtWork()
     */
    public void setAtWork(boolean atWork) {
        prefs.edit().putBoolean("time_at_work", atWork).apply();
        // Sends "uot.work.enable" or "uot.work.disable" with an empty JSON payload. It is sent on
        // every call, even when the value is unchanged.
        EventSender.send(Event.usage("uot.work." + (atWork ? "enable" : "disable"), "{}"));
    }

    /**
     * Check whether the user is using the time_at_home model for the usage split feature.
     * @return {@code true} if tracked; {@code false} otherwise
     * @see #setAtHome(boolean)
     */
    public boolean isAtHome() {
        return prefs.getBoolean("time_at_home", false);
    }

    /**
     * Set whether or not to use the time_at_home model in the usage split feature.
     * @param atHome {@code true} to enable tracking for this model; {@code false} to disable it
     * @see #isAtHome()
     */
    public void setAtHome(boolean atHome) {
        prefs.edit().putBoolean("time_at_home", atHome).apply();
        EventSender.send(Event.usage("uot.home." + (atHome ? "enable" : "disable"), "{}"));
    }

    /**
     * Check whether the user is using the commute_time model for the usage split feature.
     * @return {@code true} if tracked; {@code false} otherwise
     * @see #setCommuting(boolean)
     */
    public boolean isCommuting() {
        return prefs.getBoolean("commute_time", false);
    }

    /**
     * Set whether or not to use the commute_time model in the usage split feature.
     * @param commuting {@code true} to enable this model; {@code false} to disable it
     * @see #isCommuting()
     */
    public void setCommuting(boolean commuting) {
        prefs.edit().putBoolean("commute_time", commuting).apply();
        EventSender.send(Event.usage("uot.commute." + (commuting ? "enable" : "disable"), "{}"));
    }

    /**
     * Perform an analysis on all activity data according to the usage split experimental
     * process.
     */
    public void runAnalysis() {
        // get starting date
        long firstUseTs = ProfileStore.getInstance().getFirstUseDate().getTime();
        // Each day from first use through today is processed in order, one segment query per day.
        DateTime firstUse = new DateTime(firstUseTs);
        // get ending date
        DateTime now = new DateTime(new Date());
        SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
        // Read here, not kept: PipelineFacade.initialize() replaces the instance.
        final PipelineFacade pipeline = PipelineFacade.getInstance();
        // Every per-day call must fall between startAnalysis and finishAnalysis with the same
        // name.
        pipeline.startAnalysis("use_of_time");
        DateTime curTime = new DateTime(firstUse);
        // curTime keeps the time of day of the first use. Today is included only once that time of
        // day has passed: with first use at 15:00 and now at 10:00, today is skipped.
        while (now.compareTo(curTime) >= 0) {
            // Only the first matching row is used. Its column 1 holds JSON with a "segments"
            // field.
            Cursor c = SegmentTable.queryBySdate(db, SummaryTable.formatLocalDate(curTime.toLocalDate()));
            if (c.moveToFirst()) {
                // process data
                String segments = JsonUtils.jsonField("segments", c.getString(1));
                // The day start is passed in seconds: 1,500,000,000,000 ms becomes 1,500,000,000.
                pipeline.processDateForAnalysis(segments, curTime.getMillis() / 1000);
            }
            // Closed every day, matched or not, so at most one cursor is open at a time.
            c.close();
            curTime = curTime.plusDays(1);
        }
        pipeline.finishAnalysis("use_of_time");
        // Receivers registered with predictionFinishedFilter() get this only after finishAnalysis
        // has run.
        broadcastManager.sendBroadcast(new Intent("prediction_finished"));
        SegmentTable.broadcastAll();
    }

    /**
     * Drops the NUX flag and all three model settings. No usage events are sent for the models
     * this disables.
     */
    public void clear() {
        prefs.edit().clear().apply();
    }
}
