/*
 * A RecyclerView of calendar rows fed by CalendarAdapter, which reads activityType and the
 * animation fields when it binds a row. The date methods map a Date to a column and an adapter row
 * through computePosition, then scroll to it, record it as the highlight target, or find its place
 * on screen.
 */
package com.allalix.moves.ui.navigation;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.allalix.moves.MovesApplication;
import com.allalix.moves.R;
import com.allalix.moves.log.LogHelper;

import java.util.Date;

import org.joda.time.DateTime;

public class CalendarView extends RecyclerView {
	public static final String logTag = LogHelper.tagFor(CalendarView.class);

	/**
	 * Static scratch space reused by every date lookup, overwritten on each call.
	 */
	private static final int[] scratchPosition = new int[2];

	private CalendarAdapter adapter;
	private LinearLayoutManager layoutManager;
	private int scrollOffset;
	int bottomInset;

	int animationColumn;
	int animationRow;
	float animationProgress;
	/**
	 * The filter shown until NavigationView sets one from the available options.
	 */
	String activityType = "all";

	public CalendarView(Context context) {
		super(context);
		setup(context);
	}

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}

	private void setup(Context context) {
		Resources r = getResources();
		layoutManager = new LinearLayoutManager(context);
		// Stacking from the end makes the first layout show the latest month and the footer.
		layoutManager.setStackFromEnd(true);
		adapter = new CalendarAdapter(this);

		setLayoutManager(layoutManager);
		setHasFixedSize(true);
		setAdapter(adapter);
		scrollOffset = r.getDimensionPixelOffset(
				R.dimen.m_navigation_calendar_scroll_offset);
		// The adapter reads this when it builds the footer holder.
		bottomInset = MovesApplication.getInstance().getNavigationBarHeight();
	}

	/**
	 * The arrays are recomputed before the notify, so rebinding sees the new month range and end
	 * date.
	 */
	public void refresh() {
		adapter.computeMonths();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Every row rebinds so week rows pick up the new filter.
	 */
	public void setActivityType(String activity) {
		this.activityType = activity;
		adapter.notifyDataSetChanged();
	}

	public void scrollToDate(Date date) {
		DateTime day = new DateTime(date);
		adapter.computePosition(day, scratchPosition);
		int row = scratchPosition[1];
		// Places the day's row scrollOffset pixels below the top of the list.
		layoutManager.scrollToPositionWithOffset(row, scrollOffset);
	}

	public void setAnimationDate(Date date) {
		DateTime day = new DateTime(date);
		adapter.computePosition(day, scratchPosition);
		animationColumn = scratchPosition[0];
		animationRow = scratchPosition[1];
	}

	/**
	 * Updates only a row that is currently laid out; a row bound later gets the stored progress
	 * from onBindViewHolder.
	 */
	public void setAnimationProgress(float progress) {
		animationProgress = progress;
		RecyclerView.ViewHolder holder = findViewHolderForAdapterPosition(
				animationRow);
		if (holder != null && holder.itemView instanceof WeekRowView) {
			WeekRowView row = (WeekRowView) holder.itemView;
			row.setHighlight(animationColumn, progress);
		}
	}

	/**
	 * Returns false when the day's row is not laid out. Otherwise coordinate[0] becomes the cell
	 * centre's x measured from the row's centre, and coordinate[1] becomes the screen y of the
	 * row's middle.
	 */
	public boolean locateDate(Date date, int[] coordinate) {
		DateTime day = new DateTime(date);
		adapter.computePosition(day, scratchPosition);
		int dw = scratchPosition[0];
		int dh = scratchPosition[1];
		RecyclerView.ViewHolder holder = findViewHolderForAdapterPosition(
				dh);
		if (holder == null || holder.itemView == null) {
			return false;
		}

		holder.itemView.getLocationOnScreen(coordinate);

		int width = holder.itemView.getWidth();
		int height = holder.itemView.getHeight();
		int itemWidth = width / 7;

		// With a 700 px row and column 2, each cell is 100 px and x = 200 + 50 - 350 = -100.
		coordinate[0] = dw * itemWidth + (itemWidth >> 1) - (width >> 1);
		coordinate[1] += (height >> 1);
		return true;
	}
}
