/*
 * Turns scheduled alarms and explicit requests into Android notifications about the user's
 * activity: a daily summary of yesterday's totals, a reminder with today's totals, and notices for
 * new monthly or all-time records. Static helpers build the intents and schedule or cancel the
 * alarms that deliver them. Each delivered intent is dispatched by action in onHandleIntent on the
 * service's worker thread. The summary paths read day rows from the database, sum them into
 * ActivityTotals, format one line per activity and post them. The record path loads or computes a
 * RecordsModel, compares it with a day's summary, recalculates when needed and notifies unnotified
 * records from yesterday.
 */
package com.allalix.moves.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;

import com.allalix.moves.AppEnvironment;
import com.allalix.moves.AppFlags;
import com.allalix.moves.MovesApplication;
import com.allalix.moves.NuxManager;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.R;
import com.allalix.moves.collector.CollectionManager;
import com.allalix.moves.database.DatabaseHelper;
import com.allalix.moves.database.SummaryTable;
import com.allalix.moves.log.Event;
import com.allalix.moves.log.LogHelper;
import com.allalix.trace.PipelineSync;
import com.allalix.moves.ui.model.RecordsModel;
import com.allalix.moves.ui.model.SummaryModel;
import com.allalix.moves.ui.model.UserActivityModel;
import com.allalix.moves.ui.phone.SummaryActivity;
import com.allalix.moves.util.DatabaseFiles;
import com.allalix.moves.util.DateHelper;
import com.allalix.moves.util.MeasureUnit;
import com.allalix.moves.util.ResourceStrings;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * Handles notification logic, i.e. whether a record is to be notified and whether a daily
 * summary notification has already been posted or not.
 */
public class ActivityNotificationService extends IntentService {


    /**
     * Actions dispatched in onHandleIntent; the daily action posts yesterday's summary and then
     * checks records for yesterday, while the records action reads dateExtra and
     * notificationsExtra.
     */
    public static final String notifyDailyAction = AppEnvironment.intentAction("ACTION_NOTIFY_DAILY");
    public static final String notifyWeeklyAction = AppEnvironment.intentAction("ACTION_NOTIFY_WEEKLY");
    public static final String updateRecordsAction = AppEnvironment.intentAction("ACTION_UPDATE_RECORDS");
    public static final String reminderNotifyAction = AppEnvironment.intentAction("ACTION_REMINDER_NOTIFY");

    /**
     * Extras read in onHandleIntent: force bypasses the once-a-day guard of the daily
     * notification, date is the ISO summary day that records are checked against, and
     * notifications decides whether record notices are posted.
     */
    public static final String forceExtra = AppEnvironment.extraKey("EXTRA_FORCE");
    public static final String dateExtra = AppEnvironment.extraKey("EXTRA_DATE");
    public static final String notificationsExtra = AppEnvironment.extraKey("EXTRA_NOTIFICATIONS");

    private static final String logTag = LogHelper.tagFor(ActivityNotificationService.class);
    private static final boolean debug = AppFlags.debugMode;

    /**
     * Assigned in onCreate and shared by every intent handled afterwards.
     */
    private ProfileStore settings;
    private SQLiteDatabase database;
    private CollectionManager collectionManager;
    /**
     * Today's date, set at the start of showDailyNotification and written back as the last
     * notified day unless the run was forced.
     */
    private Date currentDate;

    /**
     * Reused by joinActivityText, which clears it on each call; intents are handled one at a time,
     * so a single builder serves every call.
     */
    private final StringBuilder textBuilder = new StringBuilder();
    /**
     * Compact day pattern used only for the stored last-daily-notification timestamp; formatDate
     * and parseDate share it so the stored value parses back.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

    public static void scheduleDailyNotification(int days) {
        final ProfileStore settings = ProfileStore.getInstance();
        // Nothing is scheduled when daily notifications are off; an alarm set earlier stays until
        // unscheduleDailyNotifications or cancelDailyAlarm runs.
        if (settings.isDailyNotificationsEnabled()) {
            // schedule next notification update to run 6 hours after midnight + minutes
            final Calendar calendar = Calendar.getInstance();
            final int previousHour = calendar.get(Calendar.HOUR_OF_DAY);
            // Hours to the next midnight plus six, so the added time lands at 06 with the current
            // minutes kept; e.g. at 14:20 this is 24 - 14 + 6 = 16 hours, giving 06:20 the next
            // day.
            final int nextHour = 24 - previousHour + 6;
            calendar.add(Calendar.HOUR_OF_DAY, nextHour);
            // A draw of 0 to 239, shifted by one below, puts the first run between one minute
            // before that 06 time and almost four hours after it; e.g. 06:20 with a draw of 100
            // becomes 07:59.
            final int minuteRandom = MovesApplication.getRandom().nextInt(240);
            calendar.add(Calendar.MINUTE, minuteRandom - 1);
            if (debug) LogHelper.logDebug(logTag, "scheduling next daily notification to run at: "
                    + calendar.getTime());
            final AlarmManager alarm = MovesApplication.getAlarmManager();
            // Repeats once a day from that first time; RTC does not wake the device, so a run that
            // falls due while asleep waits until the device wakes.
            alarm.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), DateUtils.DAY_IN_MILLIS,
                    dailyPendingIntent());
        }
    }

    public static void unscheduleDailyNotifications() {
        if (debug) LogHelper.logDebug(logTag, "unscheduling daily notifications");
        final AlarmManager alarm = MovesApplication.getAlarmManager();
        alarm.cancel(dailyPendingIntent());
    }

    public static void scheduleReminder() {
        // One-shot reminder four hours ahead on the elapsed clock, which ignores wall-clock
        // changes and wakes the device; showReminderNotification calls this again while the
        // reminder time has not been reached.
        if (NuxManager.getInstance().canShowReminderNotification()) {
            final AlarmManager alarm = MovesApplication.getAlarmManager();
            final long when = SystemClock.elapsedRealtime() + DateUtils.HOUR_IN_MILLIS * 4;
            alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, when, reminderPendingIntent());
        }
    }

    public static void cancelDailyAlarm() {
        final AlarmManager alarm = MovesApplication.getAlarmManager();
        // Same cancel as unscheduleDailyNotifications, without the debug log.
        alarm.cancel(dailyPendingIntent());
    }

    /**
     * Creates an intent to ask for records to be updated for a certain summary date.
     * @param notify If need to show notifications.
     */
    public static Intent buildRecordsUpdateIntent(Context context, String isoDate, boolean notify) {
        // The caller starts the returned intent; onHandleIntent then hands the date and the flag
        // to updateRecords.
        return new Intent(updateRecordsAction, null, context, ActivityNotificationService.class)
                .putExtra(notificationsExtra, notify)
                .putExtra(dateExtra, isoDate);
    }

    public static Intent buildDailyIntent() {
        return new Intent(notifyDailyAction, null, MovesApplication.getContext(),
                ActivityNotificationService.class);
    }

    public static Intent buildReminderIntent() {
        return new Intent(reminderNotifyAction, null, MovesApplication.getContext(),
                ActivityNotificationService.class);
    }

    public static PendingIntent dailyPendingIntent() {
        // FLAG_UPDATE_CURRENT with request code 1 and an equal intent yields the pending intent
        // the system already holds, which is why the cancel calls match the alarm set in
        // scheduleDailyNotification.
        return PendingIntent.getService(MovesApplication.getContext(), 1, buildDailyIntent(),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent reminderPendingIntent() {
        // Same request code as the daily one, but the different action makes it a separate pending
        // intent, so cancelling the daily alarm leaves the reminder in place.
        return PendingIntent.getService(MovesApplication.getContext(), 1, buildReminderIntent(),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public ActivityNotificationService() {
        // The log tag also names the worker thread that IntentService creates.
        super(logTag);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        settings = ProfileStore.getInstance();
        collectionManager = CollectionManager.getInstance();
        // Writable because record calculation stores results through this handle.
        database = DatabaseHelper.getInstance().getWritableDatabase();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (debug) LogHelper.logDebug(logTag, "onHandleIntent: " + intent);
        // Pending collections are uploaded before every action, whatever it is.
        PipelineSync.uploadPendingCollections();

        final NuxManager nuxManager = NuxManager.getInstance();
        try {
            final String action = intent.getAction();
            // Only the daily and weekly branches read force.
            final boolean force = intent.getBooleanExtra(forceExtra, false);
            if (notifyDailyAction.equals(action)) {
                // suppress notification if still pending onboarding / NUX
                if (nuxManager.canShowReminderNotification()) {
                    return;
                }
                // notify for yesterday
                showDailyNotification(force);
                // check records in case new records were hit
                final String yesterday = SummaryTable.formatDate(DateHelper.yesterday());
                // Runs after the daily notification; if showDailyNotification throws, for example
                // with no summary rows for yesterday, this check and flushEvents are skipped and
                // the failure is reported by the catch below.
                updateRecords(yesterday, true);
            } else if (notifyWeeklyAction.equals(action)) {
                updateTimestamp(force);
            } else if (updateRecordsAction.equals(action)) {
                final String isoDate = intent.getStringExtra(dateExtra);
                final boolean notify = intent.getBooleanExtra(notificationsExtra, false);
                updateRecords(isoDate, notify);
            } else if (reminderNotifyAction.equals(action)) {
                showReminderNotification();
            } else {
                LogHelper.logErrorMessage(logTag, "unsupported action: " + action);
            }
            // Events are flushed only when the branch finished without an exception.
            collectionManager.flushEvents();
        } catch (Exception e) {
            LogHelper.logError(logTag, "generating notification failed", e);
            // Any exception from a branch ends here, so one failed intent does not stop the
            // service from handling the next one.
            logEvent(Event.errorWithCause("service",
                    "generating notification failed", e));
        }
    }

    private void logEvent(Event event) {
        collectionManager.addEvents(event);
    }

    /**
     * Update records with new summary data.
     * @param isoDate Summary date that inserted to the database.
     * @param notify True if new record notifications are to be shown to user, false if not.
     */
    private void updateRecords(String isoDate, boolean notify) {
        if (debug) {
            LogHelper.logDebug(logTag, "updating records for " + isoDate
                    + ", showNotifications: " + notify);
        }
        // Records need the whole history; with any day not loaded the method reports an event and
        // leaves stored records untouched.
        if (SummaryTable.hasUnloadedDays(database)) {
            logEvent(Event.errorWithCause("service",
                    "user history not full loaded, cannot calculate records", null));
            return;
        }
        final int daysSinceFirstUse = ProfileStore.getInstance().getDaysSinceFirstUse();
        // All-time records need 3 days of use and monthly ones 31; e.g. 10 days computes only
        // all-time records.
        final boolean calculateAlltime = daysSinceFirstUse >= 3;
        final boolean calculateMonthly = daysSinceFirstUse >= 31;
        // Monthly implies all-time, so this returns only when fewer than 3 days have passed.
        if (!calculateAlltime && !calculateMonthly) {
            LogHelper.logDebug(logTag, "not enough user history, days: " + daysSinceFirstUse);
            return;
        }
        try {
            // try to load existing records
            RecordsModel recordsModel = RecordsModel.load(database);
            // Null means no records were stored yet and takes the from-scratch path; otherwise the
            // stored records are checked against the given day's summary.
            if (recordsModel == null) {
                if (debug) LogHelper.logDebug(logTag, "no previous records, creating from scratch");
                recordsModel = new RecordsModel();
                // calculate records from scratch
                final long beginTime = SystemClock.elapsedRealtime();
                int daysToQuery = 0;
                if (calculateAlltime) {
                    // Each calculation returns how many rows it went through; the sum is only
                    // logged.
                    daysToQuery += RecordsModel.calculateAllTime(database, recordsModel);
                }
                if (calculateMonthly) {
                    daysToQuery += RecordsModel.calculateMonthly(database, recordsModel);
                }
                // Returns before storing, so the next call again starts from scratch.
                if (!recordsModel.hasRecords()) {
                    LogHelper.logDebug(logTag, "enough user history but no records");
                    return;
                }
                final long calculationTime = SystemClock.elapsedRealtime() - beginTime;
                LogHelper.logDebug(logTag, "records calculated in " + calculationTime
                        + "ms, over " + daysToQuery + " records: " + recordsModel);
                // Notifying before storing matters: showRecordNotification marks records as
                // notified and the store call right after saves those flags, which is why persist
                // is false here.
                if (notify && settings.isRecordNotificationsEnabled()) {
                    notifyNewRecords(recordsModel, false);
                }
                RecordsModel.store(database, recordsModel, true);
            } else {
                if (debug) LogHelper.logDebug(logTag, "updating existing records against summary: "
                        + isoDate);
                // look for existing records and recalculate accordingly;
                boolean recalculate = false;
                // Summary of the updated day; without it nothing can be compared, so the method
                // returns without changes.
                final SummaryModel summaryModel = SummaryTable.findSummary(database, isoDate);
                if (summaryModel == null) {
                    LogHelper.logErrorMessage(logTag, "Cannot get summary model");
                    return;
                }
                // check whether to update any of the existing records
                for (RecordsModel.ActivityRecord record : recordsModel.allRecords()) {
                    // Each stored record is compared with the same activity type in the updated
                    // summary; any branch that sets recalculate leads to one full recalculation
                    // after the loop.
                    final UserActivityModel updatedActivity = summaryModel.getActivityByType(
                            record.activity);
                    if (debug) LogHelper.logDebug(logTag, "comparing existing record: " + record
                            + ", with updated activity: " + updatedActivity);
                    // A missing activity matters only when the record itself came from this day,
                    // because its value may no longer exist.
                    if (updatedActivity == null) {
                        if (record.day.equals(isoDate)) {
                            // this activity does not exist anymore
                            recalculate = true;
                            if (debug) LogHelper.logDebug(logTag, "no such activity anymore, recalculating");
                        }
                        continue;
                    }
                    // Three outcomes: zero means no change; negative recalculates only for a
                    // record held by this same day; positive with a different day means this day
                    // beat the record.
                    final int compare = record.compareTo(updatedActivity);
                    if (compare == 0) {
                        if (debug) LogHelper.logDebug(logTag,
                                "no change in records for activity: " + record.activity);
                    } else if (compare < 0) {
                        // value could have been decreased for the current day; recalculate is
                        // only needed in this case
                        if (record.day.equals(isoDate)) {
                            recalculate = true;
                            if (debug) LogHelper.logDebug(logTag,
                                    "activity value has decreased, re-calculate records");
                        }
                    } else {
                        // new record found
                        if (!record.day.equals(isoDate)) {
                            if (debug) LogHelper.logDebug(logTag, "higher activity value, "
                                    + "previous record: " + record.day + ", new: " + isoDate
                                    + ", activity: " + record.activity);
                            // summary date has changed, mark this record as un-notified
                            record.notified = false;
                            recalculate = true;
                        } else {
                            // Same day with a higher value sets no recalculation here;
                            // containsNewRecords below can still request one.
                            if (debug) LogHelper.logDebug(logTag,
                                    "record value for has increased for day: " + isoDate);
                        }
                    }
                }
                // check explicitly records model: if updated summary
                // has values that qualify as records with previous records model
                if (recordsModel.containsNewRecords(summaryModel)) {
                    if (debug) LogHelper.logDebug(logTag,
                            "updated record has values that would qualify as records, recalc");
                    recalculate = true;
                }
                // Recalculation covers only the record kinds allowed by the day thresholds, and
                // calculateAllAndStore saves the result itself.
                if (recalculate) {
                    // re-calculate all records to make sure we have the latest day
                    RecordsModel.calculateAllAndStore(database, recordsModel,
                            calculateMonthly, calculateAlltime);
                }
                if (debug) {
                    LogHelper.logDebug(logTag, "done updating records for new summary data, "
                            + "new records: " + recordsModel);
                }
                // notify for any new records that are from yesterday
                if (notify && settings.isRecordNotificationsEnabled()) {
                    // persist is true because nothing stores the model after this call;
                    // notifyNewRecords writes only when it posted at least one notice.
                    notifyNewRecords(recordsModel, true);
                }
            }
        } catch (Exception e) {
            // Failures are logged and reported as an event here and do not reach onHandleIntent's
            // catch.
            LogHelper.logError(logTag, "updating records failed", e);
            logEvent(Event.errorWithCause("other", "updating records failed", e));
        }
    }

    private void notifyNewRecords(RecordsModel records, boolean persist) {
        // Compaction runs before the loops, so only records left afterwards are considered.
        records.compact();
        boolean show = false;
        // Monthly records go before all-time ones; a record is shown only when not yet notified
        // and dated yesterday, so older unnotified records stay unnotified.
        for (RecordsModel.ActivityRecord record : records.monthlyRecords) {
            if (!record.notified) {
                final Date recordDate = record.getDate();
                if (DateHelper.isYesterday(recordDate)) {
                    showRecordNotification(record);
                    show = true;
                }
            }
        }
        for (RecordsModel.ActivityRecord record : records.allTimeRecords) {
            if (!record.notified) {
                final Date recordDate = record.getDate();
                if (DateHelper.isYesterday(recordDate)) {
                    showRecordNotification(record);
                    show = true;
                }
            }
        }
        // Nothing is written when no notice was posted or when the caller stores the model itself.
        if (show && persist) {
            RecordsModel.store(database, records, true);
        }
    }

    private void showRecordNotification(RecordsModel.ActivityRecord record) {
        if (debug) LogHelper.logDebug(logTag, "building notification from record: " + record);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        // The user's unit for this activity, such as distance, duration or steps, picks which
        // value is read from the stored activity and how formatActivityLine renders it.
        final String type = settings.getPrimaryActivityUnit(record.activity);
        final UserActivityModel activity = UserActivityModel.parse(record.recordActivity);
        final long value = activity.getValueForUnit(type).longValue();

        final Date date = SummaryTable.parseDate(record.day);
        // Passing the record's date adds a relative day to the line, unlike the daily summary
        // lines.
        final String text = formatActivityLine(R.string.m_notif_record_content,
                record.activity, type, value, date);

        String title;
        final int id;
        // record type 2 is monthly, 1 is all time
        if (record.type == RecordsModel.RECORD_TYPE_MONTHLY) {
            title = getString(R.string.m_notif_record_title_monthly);
            // Monthly and all-time records of one activity get the same id, so when both are
            // posted in one run the all-time notice, posted second, replaces the monthly one.
            id = 100 + Math.abs(record.activity.hashCode());
        } else if (record.type == RecordsModel.RECORD_TYPE_ALL_TIME) {
            title = getString(R.string.m_notif_record_title_all_time);
            id = 100 + Math.abs(record.activity.hashCode());
        } else {
            // An unknown type throws before the record is marked notified; updateRecords catches
            // and logs it.
            throw new IllegalArgumentException("unsupported record type: " + record.type);
        }

        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setSmallIcon(R.drawable.m_ic_notification_icon);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        // Tapping opens the summary screen for the record's day and then dismisses the notice.
        final PendingIntent contentIntent = SummaryActivity.getSummaryPendingIntent(this,
                SummaryTable.parseDate(record.day));
        builder.setContentIntent(contentIntent);
        builder.setAutoCancel(true);
        // notification text for ticker display
        builder.setTicker(title + " " + text);
        final NotificationManager manager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, builder.build());
        // Set only after posting; callers persist this flag so the same record is not notified
        // again.
        record.notified = true;
    }

    /**
     * Creates and shows a notification that shows daily user activity totals.
     */
    private void showDailyNotification(boolean force) {
        currentDate = DateHelper.today();
        final String lastTimestamp = settings.getDailyNotificationLast();
        // No stored timestamp counts as never notified, so the notification is built.
        final int daysNotNotified = lastTimestamp != null
                ? daysSince(lastTimestamp) : Integer.MAX_VALUE;
        // Without force any daysSince value below 1 stops here; e.g. a timestamp for which
        // daysBetween gives 1 yields 0 and is skipped.
        if (daysNotNotified < 1 && !force) {
            LogHelper.logWarning(logTag, "not creating daily activity notification, "
                    + "already notified for: " + lastTimestamp + ", delta: " + daysNotNotified);
            return;
        }
        if (debug) LogHelper.logDebug(logTag, "creating daily notification, "
                + "days delta: " + daysNotNotified + ", force: " + force);
        // Yesterday only: an offset of one day and a range of one day.
        final int daysAgo = 1, daysRange = 1;
        final String[] summaries = queryDaySummaries(daysAgo, daysRange);
        if (summaries != null) {
            // Id 1 is fixed, so each daily notification replaces the previous one.
            showSummaryNotification(1, R.string.m_notification_title_activity_daily,
                    daysAgo, summaries);
        } else {
            LogHelper.logWarning(logTag, logTag);
        }
        // prevent notification spamming
        if (!force) {
            // Stored also when summaries were null; a forced run never moves the timestamp, and an
            // exception from the query skips this line so the next alarm tries again.
            settings.setDailyNotificationLast(formatDate(currentDate)).commitChanges();
        }
    }

    private void showReminderNotification() {
        final NuxManager nuxManager = NuxManager.getInstance();
        if (nuxManager.isReminderTimeReached()) {
            // Today's totals only: offset 0 and range 1.
            final String[] text = queryDaySummaries(0, 1);
            // Id 2 keeps the reminder apart from the daily summary's id 1.
            showSummaryNotification(2, R.string.m_nux_notification_title, 0, text);
            // Marked shown only after posting; before the reminder time the alarm is set again
            // four hours ahead.
            nuxManager.markReminderShown();
        } else {
            // re-schedule
            scheduleReminder();
        }
    }

    /**
     * @param daysAgo Days ago to query for - for offset.
     * @param days Days to query for - for range upward from days ago.
     */
    @Nullable
    private String[] queryDaySummaries(int daysAgo, int days) {
        final ActivityTotals totals = new ActivityTotals(settings);
        // Dates count back from now: the end is daysAgo days back and the start days - 1 before
        // that; e.g. daysAgo 0 and days 7 span six days ago to today, while daysAgo 1 and days 1
        // is just yesterday.
        final Calendar calendar = Calendar.getInstance();
        // set end date, typically last day
        calendar.add(Calendar.DAY_OF_MONTH, -daysAgo);
        final String isoDateEnd = SummaryTable.formatDate(calendar.getTime());
        // set start date
        calendar.add(Calendar.DAY_OF_MONTH, -(days - 1));
        final String isoDateStart = SummaryTable.formatDate(calendar.getTime());
        final Cursor cursor = SummaryTable.queryDateRange(this.database, isoDateStart, isoDateEnd);
        try {
            final int count = cursor.getCount();
            if (count == 0) {
                // No rows is an error passed to the caller; a different non-zero count is only
                // reported and the rows found are still summed.
                throw new IllegalStateException("no data to create notification report from");
            } else if (count != days) {
                final String message = "notification report asked for "
                        + days + " has " + count + " days";
                LogHelper.logErrorMessage(logTag, message);
                logEvent(Event.errorWithCause("service", message, null));
            }
            while (cursor.moveToNext()) {
                // Column 1 holds the summary JSON, parsed and added to the running totals.
                final String json = cursor.getString(1);
                totals.addSummary(SummaryModel.parse(json));
            }
        } finally {
            // Closed even when the count check throws.
            DatabaseFiles.closeQuietly(cursor);
        }
        // One line per known activity with a total; an empty result becomes the no-activity text
        // in joinActivityText.
        return formatSummaries(totals);
    }

    private void showSummaryNotification(int id, int titleRes, int daysAgo, String[] summaryText) {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        final String title = getString(titleRes);
        // All lines joined into one sentence serve as both the collapsed text and the ticker.
        final String content = joinActivityText(summaryText);
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setSmallIcon(R.drawable.m_ic_notification_icon);
        // Low priority, while record notices use default priority.
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        // Tapping opens the summary screen for the day daysAgo back.
        final PendingIntent contentIntent = SummaryActivity.getPendingIntentDaysAgo(this, daysAgo);
        builder.setContentIntent(contentIntent);
        builder.setAutoCancel(true);
        // notification text for ticker display
        builder.setTicker(content);
        // The expanded inbox style is added only with two or more lines; with one line the
        // collapsed text already shows everything.
        if (summaryText != null && summaryText.length > 1) {
            final NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
            for (String line : summaryText) {
                style.addLine(line);
            }
            style.setBigContentTitle(title);
            builder.setStyle(style);
        }
        final NotificationManager manager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, builder.build());
    }

    private String joinActivityText(String[] lines) {
        textBuilder.setLength(0);
        // Null and empty arrays both give the no-activity text.
        final int length = lines != null ? lines.length : 0;
        if (length == 0) {
            textBuilder.append(getString(R.string.m_notification_text_no_activity));
        } else {
            for (int i = 0; i < length; i++) {
                // Only the first line keeps its case; e.g. "Walking 5 km" and "Running 2 km"
                // become "Walking 5 km, running 2 km".
                textBuilder.append(i == 0 ? lines[i] : lines[i].toLowerCase());
                textBuilder.append(", ");
            }
            final int end = textBuilder.length();
            // Removes the trailing comma and space; reached only with at least one line, so the
            // builder holds those two characters.
            textBuilder.delete(end - 2, end);
        }
        return textBuilder.toString();
    }

    private String[] formatSummaries(ActivityTotals totals) {
        // Lines in wlk, run, cyc order, skipping codes that have no total; trimmed to the lines
        // written.
        final String[] text = new String[totals.totals.size()];
        // to keep order in report same between runs
        final String[] activities = {
                "wlk", "run", "cyc",
        };
        // index counts lines written; codes outside these three are never formatted, so e.g.
        // totals for wlk, cyc and one other code give a three-slot array with two lines, trimmed
        // to two below.
        int index = 0;
        for (int i = 0; i < activities.length; i++) {
            final String activity = activities[i];
            if (totals.totals.containsKey(activity)) {
                final ActivityTotal total = totals.totals.get(activity);
                // No date is passed, so daily lines carry no relative day.
                text[index++] = formatActivityLine(R.string.m_notif_daily_text,
                        activity, total.type, total.value, null);
            }
        }
        return Arrays.copyOf(text, index);
    }

    private String formatActivityLine(int res, String activity,
                                             String type, long value, Date date) {
        final Resources resources = getResources();
        final MeasureUnit units = settings.getUnitSystem();
        // Relative day text only for record lines; daily lines get null.
        final String relativeDate = date != null ? DateHelper.formatRelativeDay(this,
                date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : null;
        final String activityText;
        // Activity codes map to long titles; any other code is logged and shown with the unknown
        // title rather than failing.
        if ("wlk".equals(activity)) {
            activityText = getString(R.string.m_activity_title_walking_long);
        } else if ("run".equals(activity)) {
            activityText = getString(R.string.m_activity_title_running_long);
        } else if ("cyc".equals(activity)) {
            activityText = getString(R.string.m_activity_title_cycling_long);
        } else {
            LogHelper.logErrorMessage(logTag, "bad activity: " + activity);
            activityText = getString(R.string.m_activity_title_unknown);
        }
        final CharSequence valueText, unitText;
        // The type picks the value formatting and unit label; distance follows the user's metric
        // or imperial setting.
        if ("distance".equals(type)) {
            unitText = MeasureUnit.METRIC == units
                    ? getString(R.string.m_activity_unit_distance_km)
                    : getString(R.string.m_activity_unit_distance_mile);
            valueText = ResourceStrings.formatDistance(resources, units, value);
        } else if ("duration".equals(type)) {
            unitText = getString(R.string.m_activity_unit_duration_hours_abbr);
            valueText = ResourceStrings.appendDuration(null, value);
        } else if ("steps".equals(type)) {
            unitText = getString(R.string.m_activity_unit_steps);
            valueText = ResourceStrings.formatNumber(value);
        } else {
            LogHelper.logErrorMessage(logTag, "cannot format notification, "
                    + "unsupported activity unit: " + type);
            // Unknown type: after logging, the raw number is shown with an empty unit.
            unitText = "";
            valueText = String.valueOf(value);
        }
        // The string resource receives title, value, unit and relative day as format arguments in
        // that order.
        return getString(res, activityText, valueText, unitText, relativeDate);
    }

    private int daysSince(String dateSummary) {
        final Date summary = parseDate(dateSummary);
        final Date today = DateHelper.today();
        // One less than DateHelper.daysBetween for the stored day and today; showDailyNotification
        // calls this only when a timestamp exists.
        return DateHelper.daysBetween(summary.getTime(), today.getTime()) - 1;
    }


    private void updateTimestamp(boolean force) {
        // The weekly action only refreshes currentDate; nothing is posted or stored.
        currentDate = DateHelper.today();
    }


    private Date parseDate(String isoDate) {
        try {
            return dateFormat.parse(isoDate);
        } catch (ParseException e) {
            // The checked exception becomes an unchecked one that reaches onHandleIntent's catch.
            throw new IllegalStateException("unexpected parse exception for date: " + isoDate);
        }
    }

    private String formatDate(Date date) {
        // Same pattern as parseDate, so the stored timestamp parses back.
        return dateFormat.format(date);
    }

}
