/*
 * Holds a user profile as a tree of public fields that Gson maps, with preferences split into
 * user, collection, summary, units, tracker and notification sections. The constructor fills
 * defaults for the summary unit lists, the unit system and the tracker durations, so a new
 * instance, including the shared EMPTY sentinel, can be used without parsing. Summary turns each
 * activity's comma-separated unit list into an array on first use and reports its first entry as
 * the preferred unit.
 */
package com.allalix.moves.ui.model;

import android.text.TextUtils;

import com.allalix.moves.util.MeasureUnit;

public class ProfileModel extends BaseModel {
    
    /**
     * isEmpty compares by identity, so only this exact instance counts as empty; a new or parsed
     * profile with the same contents returns false.
     */
    public static final ProfileModel EMPTY = new ProfileModel();
    public static final String[] EMPTY_STRING_ARRAY = new String[0];
    
    public String createdAt;
    
    public String firstDate;
    
    public Preferences preferences = new Preferences();
    
    public static boolean isEmpty(ProfileModel model) {
        return EMPTY == model;
    }
    
    /**
     * Defaults are set.
     */
    public ProfileModel() {
        preferences.summary = new Preferences.Summary();
        preferences.summary.cyc = "distance,duration";
        preferences.summary.run = "distance,duration,steps";
        preferences.summary.wlk = "steps,distance,duration";
        
        preferences.units = new Preferences.Units();
        // The default follows MeasureUnit.current() when the constructor runs, so EMPTY takes
        // whatever value holds when the class is first initialized.
        preferences.units.metrics = MeasureUnit.current() == MeasureUnit.METRIC;
        
        preferences.tracker = new Preferences.Tracker();
        preferences.tracker.highAccuracyDuration = 30;
        preferences.tracker.lowAccuracyDuration = 180;
        preferences.tracker.stationaryDuration = 60;
    }
    
    public static class Preferences {
        
        public User user;
        
        public Collection collection;
        
        public Summary summary;
        
        public Units units;
        
        public Tracker tracker;
        
        public Notifications notifications;
        
        public static class Summary {
            
            /** Preferred unit, e.g. 'steps,distance,duration'. */
            public String wlk;
            
            /** Preferred unit, e.g. 'distance,duration'. */
            public String cyc;
            
            /** Preferred unit, e.g. 'distance,duration,steps'. */
            public String run;
            
            /**
             * Being transient, these caches stay out of Gson serialization and toString output.
             * Each one is filled on its first lookup and never refreshed, so changing wlk, cyc or
             * run after a lookup keeps the old split.
             */
            private transient String[] mWlkValues;
            private transient String[] mCycValues;
            private transient String[] mRunValues;
            
            /**
             * Maps an activity code to the first entry of its unit list; for example, run =
             * "distance,duration,steps" gives "distance". Any code other than wlk, cyc or run
             * throws IllegalArgumentException, and a null or empty list throws from toArray.
             */
            public String getUnitForActivity(String activity) {
                String[] units = null;
                if ("wlk".equals(activity)) {
                    if (mWlkValues == null) {
                        mWlkValues = toArray(wlk);
                    }
                    units = mWlkValues;
                } else if ("cyc".equals(activity)) {
                    if (mCycValues == null) {
                        mCycValues = toArray(cyc);
                    }
                    units = mCycValues;
                } else if ("run".equals(activity)) {
                    if (mRunValues == null) {
                        mRunValues = toArray(run);
                    }
                    units = mRunValues;
                } else {
                    throw new IllegalArgumentException(
                            "activity type not handled: " + activity);
                }
                return units[0];
            }
            
            /**
             * Splits on commas without trimming, so "steps, distance" yields "steps" and "
             * distance". String.split drops trailing empty strings, so input such as "," gives a
             * zero-length array and reaches the second check.
             */
            public static String[] toArray(String formatted) {
                if (TextUtils.isEmpty(formatted)) {
                    throw new IllegalArgumentException(
                            "bad value for preferred units: " + formatted);
                }
                String[] units = formatted.split(",");
                if (units.length < 1) {
                    throw new IllegalArgumentException(
                            "expected at least one activity unit: " + formatted);
                }
                return units;
            }
            
            /**
             * Returns the position of unit in units, or 0 when unit is null, empty or not found,
             * so a miss falls back to the first slot. For example, {steps,distance,duration} with
             * "duration" gives 2, and with "calories" gives 0.
             */
            public static int indexOf(String[] units, String unit) {
                if (units == null) {
                    throw new IllegalArgumentException(
                            "units array needs to be non null");
                }
                if (!TextUtils.isEmpty(unit)) {
                    int i = 0;
                    for (String u : units) {
                        if (u.equals(unit)) {
                            return i;
                        }
                        ++i;
                    }
                }
                return 0;
            }
            
        }
        
        public static class Notifications {
            
            /**
             * Boxed types let a value missing from the JSON stay null instead of defaulting to
             * false.
             */
            public Boolean daily;
            public Boolean weekly;
            public Boolean records;
            
        }
        
        public static class Units {
            
            /** If preferred unit system is metric (kilometers, etc) */
            public Boolean metrics;
            
        }
        
        public static class Collection {
            
            /**
             * Integer rather than int, so an absent value stays null after parsing.
             */
            public Integer duration;
            public Integer interval;
            
        }
        
        public static class Tracker {
            
            public Integer highAccuracyDuration;
            
            public Integer lowAccuracyDuration;
            
            public Integer stationaryDuration;
            
        }
        
        public static class User {
            
            public String locale;
            public String language;
            public String timeZone;
            public String timeZoneName;
            public Integer firstWeekday;
            
        }
        
    }
    
}
