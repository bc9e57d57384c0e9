/*
 * Lays out the months from the first-use date through today's month as one flat list: each month
 * is a header row followed by its week rows, and a single footer ends the list. computeMonths
 * fills monthStarts, weekCounts and monthOffsets. getItemViewType, onBindViewHolder and
 * computePosition all read those arrays, so computeMonths must run before notifying whenever the
 * dates move. Week rows load per-day models from the database for the dates they cover. They also
 * take the activity filter and highlight state from CalendarView each time they are bound.
 */
package com.allalix.moves.ui.navigation;

import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allalix.moves.ProfileStore;
import com.allalix.moves.R;
import com.allalix.moves.database.DatabaseHelper;
import com.allalix.moves.ui.model.WeekdayModel;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

class CalendarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	final CalendarView calendarView;
	DateTime startDate;
	DateTime endDate;

	private SQLiteDatabase database = DatabaseHelper.getInstance().getReadableDatabase();
	private DateTimeFormatter monthFormatter = DateTimeFormat.forPattern("MMM y");
	/**
	 * Uses Joda numbering, 1 for Monday through 7 for Sunday.
	 */
	private final int firstDayOfWeek;
	private final DayTapCallback dayListener = new CalendarDayListener(this);

	// adapter position of each month's header
	private int[] monthStarts;
	// how many weeks does a month need
	private int[] weekCounts;
	// number of cells before the 1st day of a month in its first week row
	private int[] monthOffsets;
	// cached short weekday names, indexed 1 (Sunday) to 7
	private String[] weekdayLabels;
	/**
	 * One header plus the week rows for every month, plus one footer.
	 */
	private int itemCount;

	public CalendarAdapter(CalendarView calendarView) {
		super();
		this.calendarView = calendarView;

		Locale locale = calendarView.getResources().getConfiguration().locale;
		monthFormatter = monthFormatter.withLocale(locale);
		weekdayLabels = new DateFormatSymbols(locale).getShortWeekdays();

		startDate = new DateTime(
				ProfileStore.getInstance().getFirstUseDate());
		// The Calendar value 1 (Sunday) maps to 7 and 2 (Monday) maps to 1, following the default
		// locale's first weekday.
		int first = new GregorianCalendar().getFirstDayOfWeek();
		// 1 - sunday, joda-time uses 1 - monday etc
		firstDayOfWeek = first == 1 ? 7 : first -1;
		// computeMonths reads startDate again itself and sets endDate, so every array is ready
		// before the first bind.
		computeMonths();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());

		RecyclerView.ViewHolder holder;
		View view;
		// The type numbers match getItemViewType: 0 for a header, 1 for a week, 2 for the footer.
		switch (type) {
			case 0: // month header
				view = inflater.inflate(R.layout.m_navigation_calendar_month_header, parent,
						false);
				holder = new MonthHeaderViewHolder(view);
				break;
			case 1: // regular week
				WeekRowView weekView = new WeekRowView(parent.getContext());
				weekView.setOnDayTappedListener(dayListener);
				holder = new WeekViewHolder(weekView);
				break;
			case 2: // footer
				view = inflater.inflate(R.layout.m_navigation_calendar_footer, parent, false);
				// The footer grows by the navigation bar height, so the list ends that much
				// further down.
				if (calendarView.bottomInset > 0) {
					ViewGroup.LayoutParams lp = view.getLayoutParams();
					lp.height += calendarView.bottomInset;
					view.setLayoutParams(lp);
				}
				holder = new FooterViewHolder(view);
				break;
			default:

				throw new IllegalStateException("View holder type not recognized");
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		switch (getItemViewType(position)) {
			case 0:
				// monthStarts is strictly increasing, so a hit returns the month's index counted
				// from startDate.
				int monthIndex = Arrays.binarySearch(monthStarts, position);
				if (monthIndex < 0) {
					throw new IllegalStateException("Cannot find month header");
				}

				// Months in the current calendar year show only the month name; other months add
				// the year through the localized "MMM y" pattern.
				int currentYear = DateTime.now().getYear();
				MonthHeaderViewHolder mh = (MonthHeaderViewHolder) holder;
				DateTime month = startDate.plusMonths(monthIndex);

				mh.monthLabel.setText(
						month.getYear() == currentYear ?
							month.monthOfYear().getAsText() :
							monthFormatter.print(month));

				for (int i = 0; i < 7; i++) {
					// weekdayLabels uses 1 = Sunday to 7 = Saturday. With a Monday start (1),
					// column 0 reads index 1 + 1 % 7 = 2, Monday; with a Sunday start (7), it
					// reads 1 + 0 = 1, Sunday.
					mh.dayLabels[i].setText(weekdayLabels[1 + (firstDayOfWeek + i) % 7]);
				}
				break;
			case 1:
				// A miss returns -(insertion point) - 1, where the insertion point is the next
				// header's index, so -2 minus that gives the month holding this row. With
				// monthStarts {0, 6, 12}, position 8 gives -3, so month 1.
				int weekIndex = -2 - Arrays.binarySearch(monthStarts, position);
				if (weekIndex < 0) {
					throw new IllegalStateException(
							"Expecting regular week but get month header instead");
				}
				WeekRowView week = ((WeekViewHolder) holder).weekView;
				// Week number within the month, counted from 0 just below its header.
				int relativePosition = position - monthStarts[weekIndex] - 1;
				int monthOffset = monthOffsets[weekIndex];
				DateTime representativeMonth = startDate.plusMonths(weekIndex);
				DateTime firstDate, lastDate;
				// Later weeks start at week*7 - offset + 1; with an offset of 3, week 1 starts on
				// day 5.
				if (relativePosition == 0) {
					firstDate = representativeMonth.dayOfMonth().withMinimumValue();
				} else {
					firstDate = representativeMonth.withDayOfMonth(
							relativePosition * 7 - monthOffset + 1);
				}

				// Other weeks end six days after their start; with an offset of 3, week 0 ends on
				// day 4, filling columns 3 to 6.
				if (relativePosition == weekCounts[weekIndex] - 1) {
					lastDate = representativeMonth.dayOfMonth().withMaximumValue();
				} else {
					lastDate = representativeMonth.withDayOfMonth(
							relativePosition * 7 - monthOffset + 7);
				}
				// A fresh array is made for each bind and passed with the week's date span to
				// WeekdayModel.getWeekdayModels before the row receives it.
				WeekdayModel[] models = new WeekdayModel[7];
				WeekdayModel.getWeekdayModels(database, firstDayOfWeek,
						firstDate, lastDate, models);

				week.setActivityType(calendarView.activityType);
				week.setActivityStartDate(startDate);
				week.setActivityEndDate(endDate);
				week.setWeekdayModels(models);

				// Only the animation row gets the highlight column and progress; other recycled
				// rows are reset to column -1 so they keep no earlier highlight.
				if (position == calendarView.animationRow) {
					week.setHighlight(calendarView.animationColumn,
							calendarView.animationProgress);
				} else {
					week.setHighlight(-1, 1f);
				}
				week.invalidate();
				break;
		}
	}

	@Override
	public int getItemViewType(int position) {
		// The last position is always the footer, checked before the month search.
		if (position == itemCount - 1) {
			return 2;
		}
		int monthIndex = Arrays.binarySearch(monthStarts, position);
		return monthIndex >= 0 ? 0 : 1;
	}

	@Override
	public int getItemCount() {
		return itemCount;
	}

	public void computeMonths() {
		startDate = new DateTime(
				ProfileStore.getInstance().getFirstUseDate());
		// The next local midnight, so taps at any time today pass the end check. The month range
		// ends with today's month.
		endDate = new DateTime().toLocalDate()
				.toDateMidnight().toDateTime().plusDays(1);

		// year*12 + month counts whole months across year ends, so November to the following
		// February spans 4 months.
		int startIndex = startDate.getMonthOfYear() + startDate.getYear() * 12;
		// One day before the next midnight is the current local day.
		DateTime today = endDate.minusDays(1);
		int endIndex = today.getMonthOfYear() + today.getYear() * 12;

		monthStarts = new int[endIndex - startIndex + 1];
		weekCounts = new int[endIndex - startIndex + 1];
		monthOffsets = new int[endIndex - startIndex + 1];

		int count = 0;
		DateTime month = startDate.withDayOfMonth(1);
		for (int i = 0; i < monthStarts.length; i++) {
			monthStarts[i] = count;
			// The number of empty cells before the 1st, wrapped into 0..6: with a Monday start (1)
			// and the 1st on a Thursday (4), the offset is 3.
			monthOffsets[i] = (month.getDayOfWeek() -
					firstDayOfWeek + 7) % 7;
			// This rounds (offset + days) / 7 up: an offset of 3 with 31 days gives 40 / 7 = 5
			// weeks.
			weekCounts[i] = (monthOffsets[i]
					+ month.dayOfMonth().getMaximumValue() + 6) / 7;
			count += (weekCounts[i] + 1);
			month = month.plusMonths(1);
		}
		// The extra item is the footer.
		itemCount = count + 1;
	}

	/**
	 * Writes the column to position[0] and the adapter row to position[1]. The day must fall
	 * within the computed month range, or the month index leaves the arrays.
	 */
	public void computePosition(DateTime day, int[] position) {
		int startIndex = startDate.getYear() * 12 + startDate.getMonthOfYear();
		int representativeMonth = day.getYear() * 12 + day.getMonthOfYear();
		int monthIndex = representativeMonth - startIndex;
		int dayOfRepresentativeMonth = monthOffsets[monthIndex] + day.getDayOfMonth() - 1;

		int lineOffset = 0;
		for (int i = 0; i < monthIndex; i++) {
			lineOffset += weekCounts[i];
		}
		// Adds the weeks of earlier months, their headers (monthIndex) and this month's header.
		// With a 5-week first month and day 10 of the second month at offset 3, cell 12 gives row
		// 1 + 5 + 1 + 1 = 8 and column 5.
		int dy = dayOfRepresentativeMonth / 7 + lineOffset + monthIndex + 1;
		position[0] = dayOfRepresentativeMonth % 7;
		position[1] = dy;
	}
}
