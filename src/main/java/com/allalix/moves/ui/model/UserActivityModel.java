/*
 * Describes one activity type's daily totals (duration, distance and steps) as read from JSON by
 * Gson, plus calorie and cached-step values that the app sets. The type code in activity picks
 * which total counts as the main value, how that value is scaled against the type's range from
 * ActivityType, and which display metrics are built. Equality and hashing cover only the four JSON
 * fields.
 */
package com.allalix.moves.ui.model;

import android.content.res.Resources;
import android.support.annotation.Nullable;

import com.allalix.moves.ProfileStore;
import com.allalix.moves.UserAttributes;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.ui.common.ActivityType;
import com.allalix.moves.ui.common.ActivityValue;
import com.allalix.moves.util.JsonUtils;
import com.allalix.moves.util.MeasureUnit;
import com.allalix.moves.util.RandomUtils;

import java.util.ArrayList;
import java.util.List;

public class UserActivityModel {
	private static final String TAG = LogHelper.tagFor(UserActivityModel.class);
	
    /**
     * JSON object fields
     */
    public final String activity;
    public final Double duration;
    public final Double distance;
    public final Long steps;

    /**
     * Transient fields not parsed from JSON responses
     */
    public transient Double calories;
    /**
     * Added to steps when the steps metric is built; null counts as 0.
     */
    public transient Long cachedSteps;
    
    /**
     * Zero walking entry used as a placeholder.
     */
    public static final UserActivityModel EMPTY
    		= new UserActivityModel("wlk", 0.0, 0.0, 0L);
    
    public static UserActivityModel parse(String json) {
        return JsonUtils.gson.fromJson(json, UserActivityModel.class);
    }
    
    /**
     * The constructor's argument order is duration, distance, steps, so duration is drawn between
     * 0 and 10000, distance between 0 and 21600, and steps from 0 to 49999.
     */
    public static UserActivityModel randomActivity(String actType) {
    	return new UserActivityModel(actType,
    			RandomUtils.randomBetween(0.0, 10000.0),
    			RandomUtils.randomBetween(0.0, 21600.0),
    			(long) RandomUtils.random.nextInt(50000));
    }

    public UserActivityModel(String activity, Double duration, Double distance, Long steps) {
        this.activity = activity;
        this.duration = duration;
        this.distance = distance;
        this.steps = steps;
    }
    
    /**
     * Returns value as a long
     *
     */
    public long getValue() {
    	// Unboxes the field that matches the type, so a null field throws. Unknown codes give -1,
    	// which getActivityScale treats as not scalable.
    	if ("wlk".equals(activity))
    		return steps;
    	else if ("run".equals(activity) || "cyc".equals(activity))
    		return distance.longValue();
    	else if ("hme".equals(activity) || "wrk".equals(activity) || "cmt".equals(activity))
    		return duration.longValue();
    	else if ("cal".equals(activity))
    		return (long) calories.longValue();
    	else  
    		return -1;
    }
    
    /**
     * Returns the value for the unit given
     * 
     * @param unit unit to return the value for
     * @return value for the specified unit
     */
    public Double getValueForUnit(String unit) {
        if ("distance".equals(unit)) {
            return distance;
        } else if ("duration".equals(unit)) {
            return duration;
        } else if ("steps".equals(unit)) {
            // Converted to Double; a null steps stays null.
            return steps != null ? Double.valueOf(steps.doubleValue()) : null;
        } else {
            // Any unit other than these three names makes the call throw.
            throw new IllegalArgumentException("cannot return value for unit: " + unit);
        }
    }
    
    
    @Nullable
    public List<ActivityValue> getUserActivityValues(Resources res, MeasureUnit measureUnit) {
        // An unknown code gives null rather than an empty list.
        ActivityType actType = ActivityType.BY_CODE.get(activity);
        if (actType == null) return null;

        List<ActivityValue> values = new ArrayList<>();
        // Metrics come in the order the type lists them; unknown keys and disabled calories add
        // nothing.
        for (String unitKey : actType.getMetrics()) {
            ActivityValue value = null;
            switch (unitKey) {
                case "distance":
                    value = ActivityValue.distanceMetric(res, measureUnit, distance);
                    break;

                case "duration":
                    value = ActivityValue.durationMetric(res, duration);
                    break;

                case "steps":
                    // Example: steps 4000 and cachedSteps 250 show 4250.
                    value = ActivityValue.stepsMetric(res, 
                    		(steps == null ? 0 : steps) + (cachedSteps == null ? 0 : cachedSteps));
                    break;

                case "percentage_of_day":
                    value = ActivityValue.percentageOfDayMetric(res, duration);
                    break;

                case "calories":
                    if (ProfileStore.getInstance().isCalorieEnabled()) {
                        double cals = getCalorie();
                        value = ActivityValue.caloriesMetric(res, cals);
                    }
                    break;

                default:
            }

            if (value != null) {
                values.add(value);
            }
        }

        return values;
    }
    
    /**
     * @return value in the range of [0.0, 1.0], or -1.0 if it can't be scaled
     */
    public float getActivityScale() {
    	ActivityType actType = ActivityType.BY_CODE.get(activity);
    	long value = getValue();
    	if (actType != null && value >= 0) {
	    	// Clamps the value minus minMeters into [0, range] and divides by range. With
	    	// minMeters 0 and maxMeters 10000, a value of 2500 gives 0.25 and 12000 gives 1.0.
	    	long range = (actType.maxMeters - actType.minMeters);
	    	return Math.min(range, Math.max(value - actType.minMeters, 0)) / (float) range;
    	}
    	else {
    		return -1.0f;
    	}
    }
    
    public double getCalorie() {
    	double retval = 0.0D;
    	ActivityType actType = ActivityType.BY_CODE.get(activity);
    	if (actType == null) {
			LogHelper.logDebug(TAG, "Improper activity type given to getCalorie: " + activity);
    		return retval;
    	}
    	// The calorie entry returns its stored total, or 0 when none is set.
    	if (actType.code.equals("cal")) {
    		if (calories == null)
    			retval = 0.0D;
    		else
    			retval = calories.doubleValue();
    	} else {
    		// minSpeed and maxSpeed serve as the base and slope of the estimate; -1 in either, or
    		// a zero duration, leaves the result 0.
    		double   metbase = actType.minSpeed;
    		double metslope = actType.maxSpeed;
    		
    		// MET estimate from the average speed
    		if (duration != 0.0 && metbase != -1.0 && metslope != -1.0) {
    			// Example: maxSpeed 2, minSpeed 1.5 and 1000 distance over 500 duration give a
    			// speed of 2. met is then 2 × 2 + 1.5 − 1 = 4.5, so the result is the per-second
    			// rate × 500 × 4.5.
    			double met = metslope * (distance / duration) + metbase - 1.0;
    			retval = (UserAttributes.getInstance().getCaloriesPerSecond() * duration * met);
    		}
    	}
    	return retval;	
    }
    
    public boolean isWalk() {
        return isOfType("wlk");
    }

    public boolean isRun() {
        return isOfType("run");
    }

    public boolean isCycle() {
        return isOfType("cyc");
    }
    
    /**
     * A null activity code gives false.
     */
    public boolean isOfType(String type) {
        return type.equals(activity);
    }
    
    public String toJson() {
    	return JsonUtils.gson.toJson(this);
    }
    
    /**
     * Uses the same four fields as equals and leaves out the transient ones.
     */
    @Override
    public int hashCode() {
        int result = 7;
        result = 59 * result + (this.activity != null ? this.activity.hashCode() : 0);
        result = 59 * result + (this.duration != null ? this.duration.hashCode() : 0);
        result = 59 * result + (this.distance != null ? this.distance.hashCode() : 0);
        result = 59 * result + (this.steps != null ? this.steps.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        else if (!(o instanceof UserActivityModel)) {
            return false;
        }
        else {
        	final UserActivityModel other = (UserActivityModel) o;

            return (this.activity == null ? other.activity == null : this.activity.equals(other.activity))
                   && (this.duration == null ? other.duration == null : this.duration.equals(other.duration))
                   && (this.distance == null ? other.distance == null : this.distance.equals(other.distance))
                   && (this.steps == null ? other.steps == null : this.steps.equals(other.steps));
        }
    }
}
