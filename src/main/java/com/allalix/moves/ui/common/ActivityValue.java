/*
 * Holds one display-ready metric as three strings: the formatted value, a key naming the metric,
 * and a unit label. The static factories format a number through ResourceStrings and pick a unit
 * string from Resources. Their keys are the same names used in ActivityType metric lists.
 */
package com.allalix.moves.ui.common;

import android.content.res.Resources;

import com.allalix.moves.R;
import com.allalix.moves.util.MeasureUnit;
import com.allalix.moves.util.ResourceStrings;

public class ActivityValue {

    private final String value;
    private final String key;
    private final String unit;

    public static ActivityValue distanceMetric(Resources res, MeasureUnit mu, double distance) {

        String value = ResourceStrings.formatDistance(res, mu, distance);
        // Only MeasureUnit.METRIC gets the kilometre label; any other unit, null included, gets
        // the mile label.
        String unit = res.getString(MeasureUnit.METRIC.equals(mu)
                                    ? R.string.m_activity_unit_distance_km
                                    : R.string.m_activity_unit_distance_mile);

        return new ActivityValue(value, "distance", unit);
    }

    public static ActivityValue durationMetric(Resources res, double duration) {

        String value = ResourceStrings.appendDuration(null, (long) duration);
        // Hours are truncated: 3599 seconds gives 0 and picks the minutes label, while 3600 picks
        // the hours label.
        int hours = (int) (duration / 3600);

        String unit = (hours >= 1
                       ? res.getString(R.string.m_activity_unit_duration_hours_abbr)
                       : res.getString(R.string.m_activity_unit_duration_minutes));

        return new ActivityValue(value, "duration", unit);
    }

    public static ActivityValue stepsMetric(Resources res, long steps) {

        return new ActivityValue(ResourceStrings.formatNumber(steps), "steps", res.getString(R.string.m_activity_unit_steps));
    }

    public static ActivityValue percentageOfDayMetric(Resources res, double duration) {

        // The share of a 86400-second day, truncated: 43200 seconds gives 50.
        String value = ResourceStrings.formatPercentage(res, (int) (100f * duration / (24 * 60 * 60)));

        // Percentages carry no unit, so the unit is the empty string.
        return new ActivityValue(value, "percentage_of_day", "");
    }

    public static ActivityValue caloriesMetric(Resources res, double duration) {

        // The argument is formatted as a calorie count, and the cast truncates it, so 250.9 shows
        // as 250.
        String value = ResourceStrings.formatNumber((int) duration);

        return new ActivityValue(value, "calories", res.getString(R.string.m_calories_abbreviation));
    }

    public ActivityValue(String value, String key, String unit) {
        this.value = value;
        this.key = key;
        this.unit = unit;
    }

    public String getValue() {

        return value;
    }

    public String getUnit() {
        return unit;
    }

    public String getKey() {
        return key;
    }
}
