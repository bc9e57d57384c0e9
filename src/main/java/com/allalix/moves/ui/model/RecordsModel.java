package com.allalix.moves.ui.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.allalix.moves.AppFlags;
import com.allalix.moves.database.ReportsTable;
import com.allalix.moves.database.SummaryTable;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.util.DatabaseFiles;
import com.allalix.moves.util.JsonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Model for (activity) records, both "all time bests", but also "monthly bests".
 */
public final class RecordsModel {

    private static final String TAG = LogHelper.tagFor(RecordsModel.class);

    private static boolean LOCAL_LOGD = AppFlags.debugMode;

    /**
     * Window passed to SummaryTable.queryRecentDays when monthly records are computed.
     */
    public static final int RECORDS_MONTHLY_MIN_DAYS = 31;

    public static final int RECORDS_ALL_TIME_MIN_DAYS = 3;

    /**
     * Threshold value for a walked day above which a claim for "day with most walking"
     * can be accepted.
     */
    public static final long RECORD_VALUE_THRESHOLD_WALKING = 2 * 1000;

    /**
     * Threshold value for a run day above which a claim for "day with most running"
     * can be accepted.
     */
    public static final long RECORD_VALUE_THRESHOLD_RUNNING = 1 * 1000;

    /**
     * Threshold value for a cycling day above which a claim for "day with most cycling"
     * can be accepted.
     */
    public static final long RECORD_VALUE_THRESHOLD_CYCLING = 1 * 1000;

    /**
     * Type for an unspecified record bracket.
     */
    public static final int RECORD_TYPE_UNKNOWN = 0;

    /**
     * Type for all time record bracket.
     */
    public static final int RECORD_TYPE_ALL_TIME = 1;

    /**
     * Type for monthly record bracket.
     */
    public static final int RECORD_TYPE_MONTHLY = 2;

    public List<ActivityRecord> monthlyRecords = new ArrayList<>();

    public List<ActivityRecord> allTimeRecords = new ArrayList<>();

    public transient boolean hasNewNotifications;

    public static RecordsModel parse(String json) {
        return JsonUtils.gson.fromJson(json, RecordsModel.class);
    }

    /**
     * Returns null when no "records" report is stored yet.
     */
    public static RecordsModel load(SQLiteDatabase db) {
        final String json = ReportsTable.getReportData(db, "records");

        return json != null ? parse(json) : null;
    }

    /**
     * Only a complete calculation is compacted; compact changes the passed model itself, not a
     * copy.
     */
    public static void store(SQLiteDatabase db, RecordsModel records, boolean isComplete) {
        if (isComplete) {
            records.compact();
        }

        ReportsTable.insertReport(db, "records", records.toJson());
    }

    public boolean hasRecords() {
        return (!monthlyRecords.isEmpty() || !allTimeRecords.isEmpty());
    }

    /**
     * Return all entries in the model (in proper order).
     *
     * @return a list of {@link ActivityRecord} entries
     */
    public List<ActivityRecord> allRecords() {
        // Monthly records first, then all-time. A new list is returned, so changing it leaves the
        // model's lists untouched.
        final List<ActivityRecord> records = new ArrayList<>(monthlyRecords);

        records.addAll(allTimeRecords);

        return records;
    }

    /**
     * All-time records win: a monthly record with the same day and activity as any all-time record
     * is removed, so one achievement is not listed twice. The all-time list is never changed.
     * Returns this for chaining.
     */
    public RecordsModel compact() {
        // Process all-time records as the reference list,
        // compact monthly records to reference list.

        for (final Iterator<ActivityRecord> it = allTimeRecords.iterator(); it.hasNext(); ) {
            final ActivityRecord allTimeR = it.next();
            final Iterator<ActivityRecord> monthlyIt = monthlyRecords.iterator();
            while (monthlyIt.hasNext()) {
                final ActivityRecord monthlyR = monthlyIt.next();
                if (allTimeR.day.equals(monthlyR.day) && allTimeR.activity.equals(monthlyR.activity)) {
                    if (LOCAL_LOGD) LogHelper.logDebug(TAG, "removed monthly record in favor of " +
                            "all time record, day:" + monthlyR.day + ", activity: " + monthlyR.activity +
                            ", montly value: " + monthlyR.value + ", all time value: " + allTimeR.value);
                    monthlyIt.remove();
                }
            }
        }

        return this;
    }

    public static int calculateAllTime(SQLiteDatabase db, RecordsModel records) {
        // -1 is below 1, so updateRecords reads every summary day instead of a recent window.
        return updateRecords(db, records, -1, false, true);
    }

    /**
     * Convenience method to update and store calculated records.
     */
    public static void calculateAllAndStore(SQLiteDatabase db, RecordsModel records, boolean calcMonthly, boolean calcAllTime) {
        // Monthly runs before all-time; each replaces its list with freshly computed records, then
        // the whole model is compacted and stored.
        if (calcMonthly) {
            calculateMonthly(db, records);
        }
        if (calcAllTime) {
            calculateAllTime(db, records);
        }
        store(db, records, true);
    }

    public void clear() {
        monthlyRecords.clear();
        allTimeRecords.clear();
        hasNewNotifications = false;
    }

    /**
     * Remove entry from the all time list or, if not found there, from the monthly list.
     *
     * @param record entry to remove
     * @return true if record was removed, otherwise false
     */
    public boolean remove(ActivityRecord record) {
        // Tries the all-time list first and stops there on success. ActivityRecord does not
        // override equals, so only the same instance is removed.
        return allTimeRecords.remove(record) || monthlyRecords.remove(record);
    }

    public static int calculateMonthly(SQLiteDatabase db, RecordsModel records) {
        return updateRecords(db, records, RECORDS_MONTHLY_MIN_DAYS, true, false);
    }

    private static int updateRecords(SQLiteDatabase db, RecordsModel into, int minDays, boolean calcMonthly, boolean calcAllTime) {
        // Candidates start empty, so records are rebuilt from the queried days alone; only the
        // notified flag survives from into, through mergeRecords.
        final RecordsModel candidates = new RecordsModel();
        final Cursor c;

        // A minDays below 1 means every stored day.
        if (minDays >= 1) {
            c = SummaryTable.queryRecentDays(db, minDays);
        } else {
            c = SummaryTable.queryAll(db);
        }

        try {
            while (c.moveToNext()) {
                // Column 1 holds the day and column 2 the summary JSON.
                final String json = c.getString(2);
                final String day = c.getString(1);

                final SummaryModel model = SummaryModel.parse(json);

                if (calcMonthly) {
                    updateEntries(candidates.monthlyRecords, RECORD_TYPE_MONTHLY, day, model);
                }
                if (calcAllTime) {
                    updateEntries(candidates.allTimeRecords, RECORD_TYPE_ALL_TIME, day, model);
                }

            }

            // merge new candidate entries with existing

            if (calcMonthly) {
                into.monthlyRecords = mergeRecords(into.monthlyRecords, candidates.monthlyRecords);
            }
            if (calcAllTime) {
                into.allTimeRecords = mergeRecords(into.allTimeRecords, candidates.allTimeRecords);
            }

            // Returns the number of summary rows read, not the number of records.
            final int count = c.getCount();

            return count;
        } finally {
            // Runs even when parsing throws, so the cursor is always closed.
            DatabaseFiles.closeQuietly(c);
        }
    }

    public String toJson() {
        return JsonUtils.gson.toJson(this);
    }


    // ---- internal [more or less] ------------


    /**
     * Given an existing list and a list of newly attained records, copy the notified state of
     * each matching existing record onto the candidate and return the candidates.
     *
     * Note: checking for match is done against activity type and record type (monthly vs all time).
     */
    private static List<ActivityRecord> mergeRecords(List<ActivityRecord> existing, List<ActivityRecord> candidates) {
        // The candidate list replaces existing, so existing records with no matching candidate are
        // dropped. If several existing records match one candidate, the last one's notified flag
        // wins.
        final int len = candidates.size();
        final int cmpLen = existing.size();

        // Note "candidates" act as backing list, take over
        // state of already stored of "existing".

        for (int i = 0; i < len; i++) {
            final ActivityRecord candidate = candidates.get(i);
            for (int k = 0; k < cmpLen; k++) {
                final ActivityRecord existingE = existing.get(k);
                if (candidate.isSame(existingE)) {
                    if (LOCAL_LOGD) LogHelper.logDebug(TAG, "merging records, new: " + candidate + ", existing: " + existingE);
                    candidate.notified = existingE.notified;
                }
            }
        }

        return candidates;
    }

    /**
     * Returns true only when some activity added a new entry; raising an existing entry's value
     * does not count.
     */
    private static boolean updateEntries(List<ActivityRecord> inRecords, int type, String day, SummaryModel summary) {
        boolean any = false;
        final int len = summary.activities.length;

        for (int i = 0; i < len; i++) {
            final UserActivityModel refActivity = summary.activities[i];
            if (updateFrom(inRecords, type, day, refActivity)) {
                any = true;
            }
        }

        return any;
    }

    private static boolean updateFrom(List<ActivityRecord> inRecords, int type, String day, UserActivityModel refActivity) {
        boolean modified = false;
        // The threshold must be strictly exceeded: a walk of exactly 2000 is skipped. Activities
        // other than "wlk", "run" and "cyc" get Long.MAX_VALUE and are always skipped.
        final long refValue = refActivity.getValue();

        // skip values not above the activity's record threshold
        if (refValue <= getRecordValueThreshold(refActivity.activity)) {
            return modified;
        }

        // A list holds at most one entry per activity code, so the first match is the only one.
        final ActivityRecord foundEntry = findRecordForActivity(inRecords, refActivity.activity);
        if (foundEntry != null) {
            // we have a previous entry, update if the current value is bigger
            if (foundEntry.value < refValue) {
                // The entry keeps its type and notified flag; value, snapshot and day move to the
                // larger value. updated is not refreshed.
                foundEntry.value = refValue;
                foundEntry.recordActivity = refActivity.toJson();
                if (!foundEntry.day.equals(day)) {
                    foundEntry.day = day;
                }
            }
        } else {
            // none found, this is a new entry
            inRecords.add(new ActivityRecord(type, refActivity, day, refValue));
            modified = true;
        }
        return modified;
    }

    /**
     * Check if the given summaries contain any new all time or monthly records.
     */
    public boolean containsNewRecords(SummaryModel summaries) {
        for (final UserActivityModel refActivity : summaries.activities) {
            // compareTo is positive when the activity's value beats the record's: a record of 3000
            // against an activity of 3500 gives 1.
            for (final ActivityRecord record : allRecords()) {
                if (exceedsThreshold(refActivity) && record.activity.equals(refActivity.activity)
                        && record.compareTo(refActivity) > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same strict limits as getRecordValueThreshold: walking above 2000, cycling and running above
     * 1000; any other type is never eligible.
     */
    public static boolean exceedsThreshold(UserActivityModel refActivity) {
        final long refValue = refActivity.getValue();
        boolean isEligible = true;

        if (refActivity.isWalk()) {
            isEligible = refValue > RECORD_VALUE_THRESHOLD_WALKING;
        } else if (refActivity.isCycle()) {
            isEligible = refValue > RECORD_VALUE_THRESHOLD_CYCLING;
        } else if (refActivity.isRun()) {
            isEligible = refValue > RECORD_VALUE_THRESHOLD_RUNNING;
        } else {
            // any other motion types never exceed the threshold
            isEligible = false;
        }

        return isEligible;
    }

    public static long getRecordValueThreshold(String activity) {
        long threshold = Long.MAX_VALUE;

        if ("wlk".equals(activity)) {
            threshold = RECORD_VALUE_THRESHOLD_WALKING;
        } else if ("run".equals(activity)) {
            threshold = RECORD_VALUE_THRESHOLD_RUNNING;
        } else if ("cyc".equals(activity)) {
            threshold = RECORD_VALUE_THRESHOLD_CYCLING;
        }

        return threshold;
    }

    private static ActivityRecord findRecordForActivity(List<ActivityRecord> inRecords, String activity) {
        // A null or empty list has no record for any activity.
        if (inRecords == null || inRecords.isEmpty()) {
            return null;
        }

        final int len = inRecords.size();
        for (int i = 0; i < len; i++) {
            final ActivityRecord record = inRecords.get(i);

            if (record.activity.equals(activity)) {
                return record;
            }
        }

        return null;
    }

    @Override
    public String toString() {
        return toJson() + ", hasNewNotifications: " + hasNewNotifications;
    }

    /**
     * A "personal record" data model. An entry is a snapshot from a summary model entry
     * of user's (day-by-day) activity summary.
     */
    public static class ActivityRecord {

        /**
         * Type indicative of either all time or monthly record.
         * See {@link com.allalix.moves.ui.model.RecordsModel#RECORD_TYPE_ALL_TIME} and
         * {@link com.allalix.moves.ui.model.RecordsModel#RECORD_TYPE_MONTHLY}.
         */
        public int type;

        public String day;

        public String activity;

        public long value;

        public Long updated;

        public String recordActivity;

        public boolean notified;

        public ActivityRecord() {}

        /**
         * updated is the creation time in milliseconds; recordActivity keeps the activity's JSON
         * as a snapshot.
         */
        public ActivityRecord(int type, UserActivityModel activity, String day, long value) {
            this.type = type;
            this.activity = activity.activity;
            this.recordActivity = activity.toJson();
            this.day = day;
            this.value = value;
            this.updated = System.currentTimeMillis();
        }

        public int compareTo(UserActivityModel activity) {
            final long value = activity.getValue();
            // Reversed order: -1 when this record is larger, 1 when the activity is larger, 0 when
            // equal.
            return this.value > value ? -1 : (this.value < value ? 1 : 0);
        }

        public boolean isSame(ActivityRecord other) {
            if (other == null) return false;
            // Day and value are ignored; type and activity are the key mergeRecords matches on.
            return type == other.type && activity.equals(other.activity);
        }

        @Override
        public String toString() {
            return "type: " + type + ", day: " + day + ", activity: " + activity + ", value: " + value + ", updated: "
                    + updated + ", notified: " + notified + ", recordActivity: " + recordActivity;
        }

        public Date getDate() {
            return SummaryTable.parseDate(day);
        }
    }
}
