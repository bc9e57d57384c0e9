package com.allalix.moves.ui.format;

import com.allalix.moves.api.ActivityTypes;
import com.allalix.moves.ui.common.ActivityType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Per-activity holders of the unit setting that the UI has cached. ProfileStore invalidates the
 * holder of an activity when the unit stored for it changes.
 */
public final class UnitFormatters {

    /**
     * Keyed by every code in ActivityTypes.ACTIVITY_TYPES ("wlk", "cyc", "run"), so ProfileStore
     * finds an entry for each activity whose unit it stores.
     */
    public static final Map<String, ActivityUnitFormatter> BY_ACTIVITY;

    static {
        Map<String, ActivityUnitFormatter> byActivity = new HashMap<String, ActivityUnitFormatter>();
        for (String activity : ActivityTypes.ACTIVITY_TYPES) {
            byActivity.put(activity, new ActivityUnitFormatter(activity));
        }
        BY_ACTIVITY = Collections.unmodifiableMap(byActivity);
    }

    private UnitFormatters() {}

    public static final class ActivityUnitFormatter {

        private final String activityType;

        ActivityUnitFormatter(String activityType) {
            this.activityType = activityType;
        }

        /**
         * Drops the metrics the activity type read from the old unit: ActivityType reads the
         * stored unit only when loaded, so it reads it again here.
         */
        public void invalidate() {
            ActivityType type = ActivityType.BY_CODE.get(activityType);
            if (type != null) {
                type.loadMetrics();
            }
        }
    }
}
