/*
 * Persists the new-user onboarding (NUX) state in a private SharedPreferences file and decides
 * which onboarding alert, if any, each screen should show next. setNuxAvailable(true) starts a
 * session: it stamps the start time and clears the progress flags. onStorylineSegmentsParsed marks
 * the session as having enough data once a parsed day has at least one move and two places. The
 * get…Prompt methods read the flags and elapsed time to pick an alert, and the mark…/set… methods
 * record what the user saw or clicked so later prompts move on. Most state changes also emit a
 * funnel event and some send local broadcasts.
 */
package com.allalix.moves;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.allalix.moves.alert.Alert;
import com.allalix.moves.alert.AlertFactory;
import com.allalix.moves.log.Event;
import com.allalix.moves.log.EventSender;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.ui.model.StorylineItemModel;
import com.allalix.moves.ui.phone.StorylineMapItem;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class NuxManager {
    /**
     * Volatile so that double-checked locking in getInstance publishes a fully constructed object
     * to other threads.
     */
    private static volatile NuxManager instance;

    /**
     * Broadcast once the storyline first meets the sufficient-data rule in
     * onStorylineSegmentsParsed.
     */
    public static final String actionHasSufficientData = AppEnvironment.intentAction("ACTION_HAS_SUFFICIENT_DATA_FOR_NUX");
    /**
     * Broadcast from getSummaryNuxPrompt every time it selects the pull-down alert, so receivers
     * may see it more than once.
     */
    public static final String actionShowPullDownNux = AppEnvironment.intentAction("ACTION_SHOW_PULL_DOWN_NUX");

    private static final String logTag = LogHelper.tagFor(NuxManager.class);

    /**
     * Single store for all NUX state. Every write uses apply(), which updates the in-memory map at
     * once and writes to disk asynchronously, so reads right after a write see the new value.
     */
    private final SharedPreferences prefs;

    private static final String nuxStateSharedPreferencesName = "nux_state";

    /**
     * Gates every prompt. No prompt method returns an alert while this is false.
     */
    private static final String isNuxAvailablePrefKey = "is_nux_available";
    /**
     * Zero means no session was ever started. All elapsed-time checks subtract this value from the
     * current time.
     */
    private static final String nuxStartTimeMsPrefKey = "nux_start_time_ms";
    private static final String hasSufficientDataForSummaryNuxPrefKey = "has_sufficient_data_for_summary_nux";
    private static final String reminderNotificationShownPrefKey = "reminder_notification_shown";

    // The following flags are used to remember when different NUX elements were
    // shown to turn them off for subsequent views
    private static final String summaryNuxIntroShownPrefKey = "summary_nux_intro_shown";
    private static final String showMapPlaceNuxShownPrefKey = "show_map_place_nux_shown";
    private static final String showMapActivityNuxShownPrefKey = "map_activity_nux_shown";
    private static final String showNavigationViewShownPrefKey = "show_navigation_view_shown";
    /**
     * Separate from showNavigationViewShownPrefKey: this one suppresses the navigation prompt,
     * while the view flag suppresses the pull-down prompt.
     */
    private static final String showNavigationNuxShownPrefKey = "show_navigation_nux_shown";
    private static final String summaryNuxPlaceClickedPrefKey = "summary_nux_place_clicked";
    private static final String summaryNuxActivityClickedPrefKey = "summary_nux_activity_clicked";
    private static final String summaryNuxPullDownPrefKey = "summary_nux_pulled_down";

    // Count and timestamp of the upsell notifications
    private static final String lsUpsellNotificationCountPrefKey = "lsUpsellNotificationCount";
    private static final String lsUpsellNotificationTimestampMsPrefKey = "lsUpsellNotificationTimestampMs";

    // Length of the initial NUX window: it lasts 5 minutes from the NUX start
    // or until there is sufficient data.
    private static final long initialNuxWindowLengthMs = 1000 * 60 * 5;

    // After this much time since the NUX start the pull down NUX is triggered
    // if the summary was not pulled down and the navigation view was not shown.
    private static final long summaryNuxTriggerTimeMs = 1000 * 3600 * 24 * 10;
    // After this much time since the NUX start the reminder notification may be shown
    private static final long reminderNotificationTriggerTimeMs = 1000 * 3600;

    public static NuxManager getInstance() {
        if (instance == null) {
            synchronized (NuxManager.class) {
                if (instance == null) {
                    // Uses the application context, so the instance does not hold on to an
                    // activity.
                    instance = new NuxManager(MovesApplication.getContext());
                }
            }
        }

        return instance;
    }

    private NuxManager(final Context context) {
        this.prefs = context.getSharedPreferences(nuxStateSharedPreferencesName, Context.MODE_PRIVATE);
    }

    public void clearState() {
        // Removes every key, including the reminder flag and upsell counters that setNuxAvailable
        // leaves alone, so all getters fall back to their defaults.
        prefs.edit()
                .clear()
                .apply();
    }



    public boolean isNuxAvailable() {
        return prefs.getBoolean(isNuxAvailablePrefKey, false);
    }

    public void setNuxAvailable(boolean nuxAvailable) {
        if (nuxAvailable) {
            // Restarts the session from scratch. The reminder flag and upsell counters are not
            // touched, so a reminder already shown stays suppressed for the new session.
            prefs.edit()
                    .putBoolean(isNuxAvailablePrefKey, true)
                    .putLong(nuxStartTimeMsPrefKey, System.currentTimeMillis())
                    .putBoolean(hasSufficientDataForSummaryNuxPrefKey, false)
                    .putBoolean(summaryNuxIntroShownPrefKey, false)
                    .putBoolean(summaryNuxActivityClickedPrefKey, false)
                    .putBoolean(summaryNuxPlaceClickedPrefKey, false)
                    .putBoolean(summaryNuxPullDownPrefKey, false)
                    .putBoolean(showMapActivityNuxShownPrefKey, false)
                    .putBoolean(showMapPlaceNuxShownPrefKey, false)
                    .putBoolean(showNavigationViewShownPrefKey, false)
                    .putBoolean(showNavigationNuxShownPrefKey, false)
                    .apply();
            EventSender.send(Event.funnelEvent("impression", "nux.Enabled"));
        } else {
            // Only the availability flag is cleared. Progress flags and the start time are kept
            // but are not used while NUX is unavailable.
            prefs.edit()
                    .putBoolean(isNuxAvailablePrefKey, false)
                    .apply();
            EventSender.send(Event.funnelEvent("impression", "nux.Disabled"));
        }
    }



    public boolean canShowReminderNotification() {
        // Requires a start time, since a zero start would make every elapsed-time check pass at
        // once.
        boolean hasStartTime = prefs.getLong(nuxStartTimeMsPrefKey, 0L) > 0L;
        boolean reminderShown = prefs.getBoolean(reminderNotificationShownPrefKey, false);
        return isNuxAvailable() && hasStartTime && !reminderShown;
    }

    public boolean isReminderTimeReached() {
        long startTime = prefs.getLong(nuxStartTimeMsPrefKey, 0L);
        // The threshold is 3,600,000 ms. For example, a session started at 10:00 qualifies from
        // 11:00 on, provided there is also sufficient data.
        boolean timeReached = (System.currentTimeMillis() - startTime) >= reminderNotificationTriggerTimeMs;
        boolean hasData = hasSufficientData();

        return canShowReminderNotification() && timeReached && hasData;
    }

    public void markReminderShown() {
        prefs.edit()
                .putBoolean(reminderNotificationShownPrefKey, true)
                .apply();
    }



    /**
     * Returns true if we are still in the initial NUX window (see {@code initialNuxWindowLengthMs}
     * for details).
     */
    public boolean isInitialNuxWindow() {
        long startTime = prefs.getLong(nuxStartTimeMsPrefKey, 0L);
        // The window ends after 300,000 ms or as soon as data is sufficient, whichever comes
        // first. For example, 4 minutes in without data gives true, and 6 minutes in gives false.
        return isNuxAvailable() &&
                !hasSufficientData() &&
                (System.currentTimeMillis() - startTime) < initialNuxWindowLengthMs;
    }

    /**
     * Returns the next summary NUX prompt, in this order:
     * 1. Intro
     * 2. Activity upsell
     * 3. Place upsell
     * 4. Pull down, once enough time has passed since the NUX start
     */
    @Nullable
    public Alert getSummaryNuxPrompt() {
        // Only when NUX is available
        if (!isNuxAvailable()) {
            return null;
        }

        // If we do not have sufficient data, we should not show NUX at all
        if (!prefs.getBoolean(hasSufficientDataForSummaryNuxPrefKey, false)) {
            return null;
        }

        // Each step returns until its flag is set, so the user sees intro, then activity, then
        // place before the pull-down step is considered.
        if (!prefs.getBoolean(summaryNuxIntroShownPrefKey, false)) {
            return AlertFactory.summaryNuxIntroAlert();
        }

        // Set by either markSummaryNuxClicked("move") or markUpsellDismissed, so dismissing the
        // upsell also advances the sequence.
        if (!prefs.getBoolean(summaryNuxActivityClickedPrefKey, false)) {
            return AlertFactory.summaryNuxActivityUpsellAlert();
        }

        if (!prefs.getBoolean(summaryNuxPlaceClickedPrefKey, false)) {
            return AlertFactory.summaryNuxPlaceUpsellAlert();
        }

        boolean summaryPulledDown = prefs.getBoolean(summaryNuxPullDownPrefKey, false);
        boolean navShown = prefs.getBoolean(showNavigationViewShownPrefKey, false);
        long startTime = prefs.getLong(nuxStartTimeMsPrefKey, 0L);

        // The threshold is 864,000,000 ms (ten days). Pulling the summary down or opening the
        // navigation view stops the prompt for good.
        if (!summaryPulledDown && !navShown &&
                ((System.currentTimeMillis() - startTime) >= summaryNuxTriggerTimeMs)) {
            // Sent as a side effect of the query, so repeated calls while the conditions hold
            // broadcast repeatedly.
            MovesApplication.getLocalBroadcastManager()
                    .sendBroadcast(new Intent(actionShowPullDownNux));
            return AlertFactory.pullDownNuxAlert();
        }

        return null;
    }

    public boolean hasSufficientData() {
        return prefs.getBoolean(hasSufficientDataForSummaryNuxPrefKey, false);
    }



    public void onStorylineSegmentsParsed(@Nullable JSONArray json, Date date) {
        // Later calls return at once, so segments are parsed only until the data first becomes
        // sufficient.
        if (isNuxAvailable() && !hasSufficientData() && (json != null)) {
            ArrayList<StorylineItemModel> segments = null;
            try {
                segments = StorylineItemModel.parseSegments(MovesApplication.getContext(), json, date, true);
            } catch (JSONException e) {
                // A parse failure leaves segments null and the state unchanged, so the next parsed
                // day gets another try.
                LogHelper.logErrorMessage(logTag, "Cannot parse segments");
            }

            if (segments != null) {
                int numMoves = 0;
                int numPlaces = 0;
                for (StorylineItemModel moves_s : segments) {
                    // Segment types other than place and move are ignored. For example, place,
                    // move, place gives 2 places and 1 move, which is enough. Place and move alone
                    // give only 1 place and are not.
                    if ("place".equals(moves_s.segmentType)) {
                        ++numPlaces;
                    } else if ("move".equals(moves_s.segmentType)) {
                        ++numMoves;
                    }
                }

                // To have sufficient data, we require at least 2 places and 1 move
                if (numMoves > 0 && numPlaces > 1) {
                    // Indicate to receivers that data is available now
                    prefs.edit()
                            .putBoolean(hasSufficientDataForSummaryNuxPrefKey, true)
                            .apply();

                    MovesApplication.getLocalBroadcastManager()
                            .sendBroadcast(new Intent(actionHasSufficientData));
                }
            }
        }
    }



    /**
     * The impression event is sent whatever value is passed, including false.
     */
    public void setSummaryNuxIntroShown(boolean summaryNuxIntroShown) {
        prefs.edit()
                .putBoolean(summaryNuxIntroShownPrefKey, summaryNuxIntroShown)
                .apply();
        EventSender.send(Event.funnelEvent("impression", "nux.SummaryNuxIntro"));
    }


    public void markSummaryNuxClicked(String segmentType) {
        // Any other segment type changes nothing and sends no event.
        if ("place".equals(segmentType)) {
            prefs.edit()
                    .putBoolean(summaryNuxPlaceClickedPrefKey, true)
                    .apply();
            EventSender.send(Event.funnelEvent("click", "nux.SummaryNuxPlace"));
        } else if ("move".equals(segmentType)) {
            prefs.edit()
                    .putBoolean(summaryNuxActivityClickedPrefKey, true)
                    .apply();
            EventSender.send(Event.funnelEvent("click", "nux.SummaryNuxActivity"));
        }
    }

    public void markUpsellDismissed(Alert alert) {
        // Dismissing an upsell sets the same flag as clicking it, so getSummaryNuxPrompt advances
        // past it. Alerts with other keys are ignored.
        if ("summaryNuxPlaceUpsell".equals(alert.key)) {
            prefs.edit()
                    .putBoolean(summaryNuxPlaceClickedPrefKey, true)
                    .apply();
            EventSender.send(Event.funnelEvent("click", "nux.SummaryNuxPlace.dismissed"));
        } else if ("summaryNuxActivityUpsell".equals(alert.key)) {
            prefs.edit()
                    .putBoolean(summaryNuxActivityClickedPrefKey, true)
                    .apply();
            EventSender.send(Event.funnelEvent("click", "nux.SummaryNuxActivity.dismissed"));
        }
    }

    public void markSummaryPulledDown() {
        prefs.edit()
                .putBoolean(summaryNuxPullDownPrefKey, true)
                .apply();
        EventSender.send(Event.funnelEvent("impression", "nux.SummaryNuxPullDown"));
    }

    /**
     * Besides this flag, only clearState and setNuxAvailable(true) affect it. It suppresses the
     * pull-down prompt in getSummaryNuxPrompt.
     */
    public void markNavigationViewShown() {
        prefs.edit()
                .putBoolean(showNavigationViewShownPrefKey, true)
                .apply();
    }



    @Nullable
    public Alert getMapNuxPrompt(StorylineMapItem storylineMapItem) {
        // Only when NUX is available
        if (!isNuxAvailable()) {
            return null;
        }

        boolean alreadyShown = prefs.getBoolean(showMapActivityNuxShownPrefKey, false);
        // The move branch is checked first. A move whose activity prompt was already shown falls
        // through, but still gets no place prompt unless it also reports isPlace().
        if (storylineMapItem.isMove() && !alreadyShown) {
            return AlertFactory.mapActivityNuxAlert();
        } else {
            alreadyShown = prefs.getBoolean(showMapPlaceNuxShownPrefKey, false);
            if (storylineMapItem.isPlace() && !alreadyShown) {
                return AlertFactory.mapPlaceNuxAlert();
            } else {
                return null;
            }
        }
    }

    public void markMapNuxShown(String mapNuxType) {
        // These type strings must match exactly, or the map prompt flags are never set and the
        // prompt keeps returning.
        if ("mapActivityNux".equals(mapNuxType)) {
            prefs.edit()
                    .putBoolean(showMapActivityNuxShownPrefKey, true)
                    .apply();
            EventSender.send(Event.funnelEvent("impression", "nux.MapNuxActivity"));
        } else if ("mapPlaceNux".equals(mapNuxType)) {
            prefs.edit()
                    .putBoolean(showMapPlaceNuxShownPrefKey, true)
                    .apply();
            EventSender.send(Event.funnelEvent("impression", "nux.MapNuxPlace"));
        }
    }

    @Nullable
    public Alert getNavigationNuxPrompt() {
        // Only when NUX is available
        if (!isNuxAvailable()) {
            return null;
        }

        boolean alreadyShown = prefs.getBoolean(showNavigationNuxShownPrefKey, false);
        // Returned on every call until setNavigationNuxShown(true) is recorded.
        if (!alreadyShown) {
            return AlertFactory.navigationNuxAlert();
        } else {
            return null;
        }
    }

    /**
     * Passing false re-enables the navigation prompt, but the impression event is sent either way.
     */
    public void setNavigationNuxShown(boolean navigationNuxShown) {
        prefs.edit()
                .putBoolean(showNavigationNuxShownPrefKey, navigationNuxShown)
                .apply();
        EventSender.send(Event.funnelEvent("impression", "nux.NavigationNux"));
    }



    /**
     * The upsell count and timestamp are plain storage that callers manage. Nothing in this class
     * reads them to make decisions, and they default to 0 after clearState.
     */
    public int getLsUpsellNotificationCount() {
        return prefs.getInt(lsUpsellNotificationCountPrefKey, 0);
    }

    public void setLsUpsellNotificationCount(int count) {
        prefs.edit()
                .putInt(lsUpsellNotificationCountPrefKey, count)
                .apply();
    }

    public long getLsUpsellNotificationTimestampMs() {
        return prefs.getLong(lsUpsellNotificationTimestampMsPrefKey, 0L);
    }

    /**
     * The value is stored as given. The getter returns 0 when none was ever stored.
     */
    public void setLsUpsellNotificationTimestampMs(long timestamp) {
        prefs.edit()
                .putLong(lsUpsellNotificationTimestampMsPrefKey, timestamp)
                .apply();
    }

}
