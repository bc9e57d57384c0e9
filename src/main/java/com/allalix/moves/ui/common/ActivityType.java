/*
 * Defines the activity kinds the UI shows. Each kind carries a short code, an index, Android
 * resource ids for titles, colour and bar drawable, bounds for duration, distance and speed, and a
 * comma-separated default list of metric names, with -1 marking a missing resource or bound. Every
 * constant's constructor ends by calling loadMetrics, which asks the ProfileStore singleton for an
 * override, so that store must answer while the enum class is still initializing. BY_CODE is built
 * after all constants exist and maps each code back to its constant for lookups such as
 * isKnownCode.
 */
package com.allalix.moves.ui.common;

import com.allalix.moves.ProfileStore;
import com.allalix.moves.R;

import java.util.Map;

public enum ActivityType {

    /**
     * UNKNOWN is stored in BY_CODE like any other kind, but isKnownCode rejects its code; its
     * empty metric list splits into a single empty string.
     */
    UNKNOWN("unk", -1,
            -1, R.string.m_activity_title_unknown, -1, -1, R.color.m_activity_wlk_color,
            R.drawable.m_segment_activity_vbar_unknown,
            -1, -1, -1, -1, -1, -1, ""),
    WALKING("wlk", 0,
            R.string.m_segment_walk_title, R.string.m_activity_title_walking, R.string.m_inplace_activity_walk,
            R.string.m_activity_title_walking_long, R.color.m_activity_wlk_color,
            R.drawable.m_segment_activity_vbar_walk,
            300, 4500, 2000, 12000, 1f, 3f, "steps,distance,duration,calories"),
    RUNNING("run", 1,
            R.string.m_segment_running_title, R.string.m_activity_title_running, R.string.m_inplace_activity_run,
            R.string.m_activity_title_running_long, R.color.m_activity_run_color,
            R.drawable.m_segment_activity_vbar_run,
            300, 5400, 4000, 13000, 1.65, 3.4, "distance,duration,steps,calories"),
    CYCLING("cyc", 2,
            R.string.m_segment_cycling_title, R.string.m_activity_title_cycling, R.string.m_inplace_activity_cycle,
            R.string.m_activity_title_cycling_long, R.color.m_activity_cyc_color,
            R.drawable.m_segment_activity_vbar_cycle,
            300, 7200, 3000, 35000, 1.5, 1.23, "distance,duration,calories"),
    TRANSPORT("trp", 3,
            R.string.m_segment_transport_title, -1, -1,
            R.string.m_activity_title_transport_long, R.color.m_activity_trp_color,
            R.drawable.m_segment_activity_vbar_transport,
            300, 10800, -1, -1, -1, -1, ""),
    /**
     * Shares every title, colour and bar resource and every bound with TRANSPORT; only the code
     * and index differ.
     */
    AIRPLANE("062", 4,
            R.string.m_segment_transport_title, -1, -1,
            R.string.m_activity_title_transport_long, R.color.m_activity_trp_color,
            R.drawable.m_segment_activity_vbar_transport,
            300, 10800, -1, -1, -1, -1, ""),
    /**
     * Built with the short constructor, so 0 and 24 * 60 * 60 (86400) land in minMeters and
     * maxMeters, and all other resources and bounds are -1.
     */
    AT_HOME("hme", 5,
            R.string.m_activity_title_at_home, R.color.m_activity_hme_color,
            0, 24 * 60 * 60, "duration,percentage_of_day"),
    AT_WORK("wrk", 6,
            R.string.m_activity_title_at_work, R.color.m_activity_wrk_color,
            0, 24 * 60 * 60, "duration,percentage_of_day"),
    COMMUTE("cmt", 7,
            R.string.m_activity_title_commute, R.color.m_activity_cmt_color,
            0, 24 * 60 * 60, "duration,percentage_of_day"),
    /**
     * The short constructor stores 0 and 10000 as minMeters and maxMeters; the only default metric
     * is calories.
     */
    CALORIE("cal", 8,
            R.string.m_calories_bubble_title, R.color.m_global_color_calorie,
            0, 10000, "calories");

    public final String code;
    public final int index;

    /**
     * Android resource ids, or -1 where this kind has no such resource.
     */
    public final int segmentTitleRes;
    public final int titleRes;
    public final int inplaceTitleRes;
    public final int longTitleRes;
    public final int colorRes;
    public final int barRes;

    /**
     * Bounds for a segment of this kind, -1 where none is given; WALKING, for example, spans 300
     * to 4500 seconds.
     */
    public final int minSeconds;
    public final int maxSeconds;
    public final int minMeters;
    public final int maxMeters;
    public final double minSpeed;
    public final double maxSpeed;
    /**
     * Default metric list, used whenever the profile has no override containing "calories".
     */
    public final String metricSpec;

    // order is important here
    public static final Map<String, ActivityType> BY_CODE = new ActivityTypeIndex();

    /**
     * Trimmed metric names; loadMetrics builds a new array on each call.
     */
    private String[] metrics;

    public static boolean isKnownCode(String code) {
        // A null or unmapped code returns false, and so does UNKNOWN's own code.
        return BY_CODE.containsKey(code) && !UNKNOWN.code.equals(code);
    }

    /**
     * All fields are assigned before loadMetrics runs, because it falls back on this.metricSpec.
     */
    ActivityType(String code, int index, int segmentTitleRes, int titleRes, int inplaceTitleRes, int longTitleRes, int colorRes, int barRes, int minSeconds, int maxSeconds, int minMeters, int maxMeters, double minSpeed, double maxSpeed, String metricSpec) {
        this.code = code;
        this.index = index;

        this.segmentTitleRes = segmentTitleRes;
        this.titleRes = titleRes;
        this.inplaceTitleRes = inplaceTitleRes;
        this.longTitleRes = longTitleRes;
        this.colorRes = colorRes;
        this.barRes = barRes;

        this.minSeconds = minSeconds;
        this.maxSeconds = maxSeconds;
        this.minMeters = minMeters;
        this.maxMeters = maxMeters;
        this.minSpeed = minSpeed;
        this.maxSpeed = maxSpeed;
        this.metricSpec = metricSpec;

        loadMetrics();
    }

    /**
     * For kinds that only need a title and a colour; its two bounds go into minMeters and
     * maxMeters.
     */
    ActivityType(String code, int index, int titleRes, int colorRes, int minMeters, int maxMeters, String metricSpec) {

        this(code, index, -1, titleRes, -1, -1, colorRes, -1,
             -1, -1, minMeters, maxMeters, -1, -1,
             metricSpec);
    }

    /**
     * Can be called again later to re-read the profile; each call replaces the metrics array.
     */
    public void loadMetrics() {

        ProfileStore store = ProfileStore.getInstance();

        String metricSpec = store.getActivityUnit(code);
        // An override is accepted only if it mentions calories: a stored "steps,distance" for wlk
        // is ignored and WALKING keeps "steps,distance,duration,calories".
        if (metricSpec == null || ! metricSpec.contains("calories")) {
            metricSpec = this.metricSpec;
        }
        this.metrics = metricSpec.split(",");
        for (int i = 0; i < this.metrics.length; i++) {
            // Trimming lets " distance" in a spec still match the key "distance".
            this.metrics[i] = this.metrics[i].trim();
        }
    }

    /**
     * Returns the internal array itself, so a caller writing into it changes what every later
     * caller sees until loadMetrics runs again.
     */
    public String[] getMetrics() {

        return metrics;
    }
}
