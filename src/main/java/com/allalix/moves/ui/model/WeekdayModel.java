/*
 * Fills a week-shaped buffer of day models for a date range and attaches stored summaries to them.
 * Each date maps to a slot by its weekday offset from firstDayOfWeek, and slots outside the range
 * are cleared to null. Summary rows for the range are then read from the database, and each row's
 * JSON is parsed into the slot for its date. Rows that land outside the prepared slots are
 * reported as error events instead.
 */
package com.allalix.moves.ui.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.allalix.moves.database.SummaryTable;
import com.allalix.moves.log.Event;
import com.allalix.moves.log.EventSender;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.util.DatabaseFiles;

import java.util.Arrays;

import org.joda.time.DateTime;

public class WeekdayModel {
    public static final String TAG = LogHelper.tagFor(WeekdayModel.class);
    /**
     * Null until a stored summary for this date is found.
     */
    public SummaryModel summaryModel;
	/**
	 * Set from the date's day of month.
	 */
	public int weekday;
    public DateTime dateTime;
    
    public WeekdayModel(int weekday, DateTime dateTime) {
        this.weekday = weekday;
        this.dateTime = dateTime;
    }
    
    /**
     * buf needs at least seven slots. Slots run from startDay up to endDay without wrapping, so if
     * endDt's offset comes before startDt's, no slot is prepared.
     */
    public static void getWeekdayModels(SQLiteDatabase db, int firstDayOfWeek,
    		DateTime startDt, DateTime endDt, WeekdayModel[] buf) {
    	// query for range, plug it into weekday array
        int startDay = (startDt.getDayOfWeek() - firstDayOfWeek + 7) % 7;
        // Offset from the week start, in 0..6. With Monday (1) as the first day, Wednesday (3)
        // gives 2 and Sunday (7) gives 6.
        int endDay = (endDt.getDayOfWeek() - firstDayOfWeek + 7) % 7;
        Arrays.fill(buf, null);
        for (int prepareDay = startDay; prepareDay <= endDay; prepareDay++) {
        	DateTime prepareDt = startDt.plusDays(prepareDay - startDay);
        	buf[prepareDay] = new WeekdayModel(prepareDt.getDayOfMonth(), prepareDt);
        }

        // Column 0 holds the date string and column 1 the summary JSON.
        Cursor c = SummaryTable.queryDateRange(db,
        		SummaryTable.formatDate(startDt.toDate()), SummaryTable.formatDate(endDt.toDate()));
        
        if (c.getCount() == 0) {
        	LogHelper.logDebug(TAG, "Query returns empty");
        }
        else {
            while (c.moveToNext()) {
                DateTime dt = new DateTime(SummaryTable.parseDate(c.getString(0)));
                
                int day = (dt.getDayOfWeek() - firstDayOfWeek + 7) % 7;
                // A row here has no prepared slot in the buffer.
                if (day < startDay || day > endDay) {
                	EventSender.send(Event.errorMessage("other", "Requested summary not in range"
							+ ": start date = " + startDt
							+ ", end date = " + endDt
							+ ", requested date = " + dt));
                }
                else {
                	buf[day].summaryModel = SummaryModel.parse(c.getString(1));
                }
            }
        }
        // The cursor is closed after either branch, once reading is done.
        DatabaseFiles.closeQuietly(c);
    }
}
