/*
 * Sums activity values per activity key, each in the unit the profile names as that activity's
 * primary unit. addSummary feeds every activity of a summary through addActivity, which picks the
 * field that matches the unit and then either starts the key's total or adds to it.
 */
package com.allalix.moves.service;

import com.allalix.moves.ProfileStore;
import com.allalix.moves.ui.model.SummaryModel;
import com.allalix.moves.ui.model.UserActivityModel;

import java.util.HashMap;

class ActivityTotals {
    /**
     * Keyed by activity; each total keeps the unit it had when its key was first added.
     */
    HashMap<String, ActivityTotal> totals = new HashMap<String, ActivityTotal>();

    ProfileStore appState;

    public ActivityTotals(ProfileStore appState) {
        this.appState = appState;
    }

    public void addActivity(UserActivityModel activity) {
        String unit, key = activity.activity;
        if ("trp".equals(key)) {
            return;
        }

        // The unit decides which field is summed: distance and duration go through longValue(),
        // steps is taken as is, and any other unit throws before the map is touched.
        unit = appState.getPrimaryActivityUnit(key);

        long value;
        if ("distance".equals(unit)) {
            value = activity.distance.longValue();
        } else if ("duration".equals(unit)) {
            value = activity.duration.longValue();
        } else if ("steps".equals(unit)) {
            value = activity.steps;
        } else {
            throw new IllegalStateException("don't know how to handle activity: " + key);
        }

        // Two activities of one key with distances 1200 and 800 give a single total whose value is
        // 2000.
        ActivityTotal total = totals.get(key);
        if (total == null) {
            total = new ActivityTotal();
            total.value = value;
            total.activity = key;
            total.type = unit;

            totals.put(key, total);
        } else {
            total.value += value;
        }
    }

    public void addSummary(SummaryModel summary) {
        if (summary == null || summary.activities == null) {
            return;
        }

        for (UserActivityModel activity : summary.activities) {
            addActivity(activity);
        }
    }
}
