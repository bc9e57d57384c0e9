/*
 * Holds home, work and commute durations parsed from JSON. It turns them into UserActivityModel
 * entries according to the current state reported by the UseOfTimeManager singleton. A state the
 * manager does not report adds no entry, so the list can be empty.
 */
package com.allalix.moves.ui.model;

import com.google.gson.annotations.SerializedName;
import com.allalix.moves.UseOfTimeManager;
import com.allalix.moves.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

public class InferredSummaryModel {

    @SerializedName("home")
    public long homeSec;

    @SerializedName("work")
    public long workSec;

    @SerializedName("commute")
    public long commuteSec;

    public static InferredSummaryModel parse(String json) {
        return JsonUtils.gson.fromJson(json, InferredSummaryModel.class);
    }

    /**
     * Entries follow the check order work, home, then commute. For example, if the manager reports
     * at work and commuting, with workSec 3600 and commuteSec 900, the result is two entries with
     * values 3600.0 and 900.0, each with 0 and 0L for the remaining arguments.
     */
    public List<UserActivityModel> getUserActivityModels() {
        final UseOfTimeManager manager = UseOfTimeManager.getInstance();

        List<UserActivityModel> models = new ArrayList<>();

        if (manager.isAtWork()) {
            models.add(new UserActivityModel("wrk", (double) workSec, 0d, 0L));
        }

        if (manager.isAtHome()) {
            models.add(new UserActivityModel("hme", (double) homeSec, 0d, 0L));
        }

        if (manager.isCommuting()) {
            models.add(new UserActivityModel("cmt", (double) commuteSec, 0d, 0L));
        }

        return models;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof InferredSummaryModel)) {
            return false;
        } else {
            final InferredSummaryModel other = (InferredSummaryModel) obj;

            if (homeSec != other.homeSec) return false;
            if (workSec != other.workSec) return false;
            return true;
        }
    }

    @Override
    public int hashCode() {
        // Folds the high and low 32 bits of each long into the result. It uses the same two fields
        // that equals compares, so equal instances hash alike.
        final int prime = 59;
        int result = 7;

        result = result * prime + (int) (homeSec ^ ((homeSec >>> 32)));
        result = result * prime + (int) (workSec ^ ((workSec >>> 32)));

        return result;
    }
}
