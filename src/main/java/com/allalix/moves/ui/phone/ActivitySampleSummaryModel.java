/*
 * Sample summary whose activity list is preset by the constructor, so callers get entries without
 * loading any data.
 */
package com.allalix.moves.ui.phone;

import com.allalix.moves.ui.model.SummaryModel;
import com.allalix.moves.ui.model.UserActivityModel;

// Summary filled with fixed walking, cycling and running values.
class ActivitySampleSummaryModel extends SummaryModel {

    public ActivitySampleSummaryModel() {
        // Replaces the inherited activities field with exactly three entries in a fixed order.
        activities = new UserActivityModel[]{
                new UserActivityModel("wlk", 2040.0, 3140.0, 9824L),
                new UserActivityModel("cyc", 420.0, 2800.0, 0L),
                new UserActivityModel("run", 240.0, 625.0, 720L)
        };
    }

}
