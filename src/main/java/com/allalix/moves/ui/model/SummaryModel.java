/*
 * Holds one day's step total and per-activity summaries, parsed from JSON with the shared Gson
 * instance. Lookups scan the activities array by type code, and the scale and calorie helpers
 * delegate to UserActivityModel, giving -1 or 0 when a type is absent. The add and ensure methods
 * grow the array by copying it one slot to the right and putting the new entry at index 0.
 */
package com.allalix.moves.ui.model;

import com.allalix.moves.UserAttributes;
import com.allalix.moves.util.DateHelper;
import com.allalix.moves.util.JsonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SummaryModel {
    /**
     * A single shared instance holding one empty walking entry; any change to it is seen by every
     * user.
     */
    public static final SummaryModel PLACEHOLDER = new SummaryModel();
	static {
		PLACEHOLDER.activities = new UserActivityModel[] { UserActivityModel.EMPTY };
	}
    
    // ***** JSON object fields *****
    public long steps;
    public UserActivityModel[] activities;
    
    public SummaryModel() {
        
    }

    /**
     * activities stays null when the JSON lacks it, and getActivityCount treats that as zero
     * entries.
     */
    public static SummaryModel parse(String json) {
        return JsonUtils.gson.fromJson(json, SummaryModel.class);
    }
    
    /**
     * Entries are added in the order cycle, run, walk; steps is left at 0.
     */
    public static SummaryModel randomSummary(boolean walk, boolean run, boolean cycle) {
    	SummaryModel summary = new SummaryModel();
    	List<UserActivityModel> uaList = new ArrayList<UserActivityModel>();
    	if (cycle)
    		uaList.add(UserActivityModel.randomActivity("cyc"));
    	if (run)
    		uaList.add(UserActivityModel.randomActivity("run"));
    	if (walk)
    		uaList.add(UserActivityModel.randomActivity("wlk"));
    	summary.activities = uaList.toArray(new UserActivityModel[uaList.size()]);
    	return summary;
    }
    
    public int getActivityCount() {
        return activities != null ? activities.length : 0;
    }
    
    /**
     * Returns the first entry with a matching code, or null when there is none or activities is
     * null.
     */
    public UserActivityModel getActivityByType(String actType) {
    	int count = getActivityCount();
        for (int c = 0; c < count; c++) {
        	UserActivityModel activity = activities[c];
            if (activity.activity.equals(actType)) {
        		return activity;
            }
        }
        return null;
    }
    
    /**
     * For "all", returns the largest scale among walk, run and cycle. A missing type contributes
     * -1, so -1 means none of the three exist.
     */
    public float getActivityScaleByValue(String type) {
        if ("all".equals(type)) {
        	float maxScale = getActivityScaleByValue("wlk");
        	maxScale = Math.max(maxScale, getActivityScaleByValue("run"));
        	maxScale = Math.max(maxScale, getActivityScaleByValue("cyc"));
        	return maxScale;
        } else {
	        UserActivityModel activity = getActivityByType(type);
	        return activity == null ? -1.0f : activity.getActivityScale();
        }
    }

	/**
	 * An absent type counts as 0 calories.
	 */
	public double getActivityCalorieEstimation(String actType) {
		UserActivityModel activity = getActivityByType(actType);
		return activity == null? 0.0 : activity.getCalorie();
	}

	public void addTotalCalorieActivityForToday() {
		addTotalCalorieActivity(true);
	}

	public void addTotalCalorieActivityForPreviousDay() {
		addTotalCalorieActivity(false);
	}

	/**
	 * Runs only when no "cal" entry exists, so repeated calls keep a single one. The total is
	 * computed after the new entry sits at index 0, so the loop also visits it.
	 */
	private void addTotalCalorieActivity(boolean isToday) {
		if (getActivityByType("cal") == null) {
			if (activities == null) {
				activities = new UserActivityModel[1];
			} else {
				UserActivityModel[] uams = activities;
				activities = new UserActivityModel[uams.length + 1];
				System.arraycopy(uams, 0, activities, 1, uams.length);
			}
			activities[0] = new UserActivityModel("cal", 0.0D, 0.0D, 0L);
			activities[0].calories = getTotalCaloriesForDay(isToday);
		}
	}

	private double getTotalCaloriesForDay(boolean isToday) {
		double calories = 0.0D;
		// Only positive estimates are summed. Example: walk 120 and run 80 with 0.01 calories per
		// second for a previous day give 200 + 86400 × 0.01 = 1064.
		for (UserActivityModel activity : activities) {
			double activityCals = getActivityCalorieEstimation(activity.activity);
			if (activityCals > 0.0D) {
				calories += activityCals;
			}
		}
		// resting calories for the elapsed part of today, or for a whole day
		return calories + (isToday ? DateHelper.secondsOfDay() : 86400.0)
				* UserAttributes.getInstance().getCaloriesPerSecond();
	}

	/**
	 * Prepends a zero walking entry when none exists, so later walking lookups find an entry.
	 */
	public void ensureWalkingActivityExists() {
		if (getActivityByType("wlk") == null) {
			if (activities == null) {
				activities = new UserActivityModel[1];
			} else {
				UserActivityModel[] uams = activities;
				activities = new UserActivityModel[uams.length + 1];
				System.arraycopy(uams, 0, activities, 1, uams.length);
			}
			activities[0] = new UserActivityModel("wlk", 0.0D, 0.0D, 0L);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof SummaryModel)) {
			return false;
		}
		SummaryModel other = (SummaryModel) o;
		// The same array, or both arrays null, counts as equal.
		if (activities == other.activities) {
			return true;
		}
		if (activities == null || other.activities == null) {
			return false;
		}
		// compares by length and content hash
		return activities.length == other.activities.length && hashCode() == other.hashCode();
	}

	@Override
	public int hashCode() {
		// A null array hashes to 0, giving 301.
		return Arrays.deepHashCode(activities) + 301;
	}
}
