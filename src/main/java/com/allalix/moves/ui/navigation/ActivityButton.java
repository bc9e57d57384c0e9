/*
 * Draws a horizontal strip of circles, one itemWidth-wide slot per activity code, with the
 * selected code drawn larger than the rest. A touch picks the slot under the finger. Each finger
 * lift reports a confirmation to the listener, and a change of slot reports a selection and
 * redraws. setActivities changes the width through a new layout pass. Once activities is non-null,
 * selectedActivity must be non-null too, because drawing and touch handling both call equals on
 * it.
 */
package com.allalix.moves.ui.navigation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.allalix.moves.R;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.ui.common.ActivityType;

import java.util.List;

public class ActivityButton extends View {

	private static final String logTag = LogHelper.tagFor(ActivityButton.class);

	private List<String> activities;
	private String selectedActivity;
	private ActivitySelectionListener clickListener;

	private final int smallRadius;
	private final int bigRadius;
	private final int itemWidth;

	private Paint paint;

	public ActivityButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources resources = getResources();
		smallRadius = resources.getDimensionPixelSize(
				R.dimen.m_navigation_button_small);
		bigRadius = resources.getDimensionPixelSize(
				R.dimen.m_navigation_button_big);
		itemWidth = resources.getDimensionPixelSize(
				R.dimen.m_navigation_button_width);

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	public void setActivities(List<String> activities) {
		this.activities = activities;
		// The width follows the number of activities.
		requestLayout();
	}

	/**
	 * Does not redraw; callers invalidate after setting it.
	 */
	public void setSelectedActivity(String activity) {
		this.selectedActivity = activity;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Width is the slot count times itemWidth, and zero while no list is set; the height is
		// taken from the spec as given. With 4 codes and a 60 px slot the view is 240 px wide.
		int totalWidth = (activities == null ? 0 : activities.size()) *
				itemWidth;
		setMeasuredDimension(totalWidth, height);
	}

	/**
	 * Takes an ActivitySelectionListener, so this overloads View.setOnClickListener, and this
	 * listener is the one onTouchEvent calls.
	 */
	public void setOnClickListener(ActivitySelectionListener listener) {
		this.clickListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (activities == null) {
			return;
		}
		int height = getHeight();
		for (int i = 0; i < activities.size(); i++) {
			ActivityType item = ActivityType.BY_CODE.get(activities.get(i));
			int left = itemWidth * i;
			// The circle centre is mid-slot: slot 2 with 60 px slots gives x = 120 + 30 = 150.
			int dx = left + (itemWidth / 2);
			int dy = height / 2;
			int radius;
			if (selectedActivity.equals(activities.get(i))) {
				radius = bigRadius;
			} else {
				radius = smallRadius;
			}
			// A code missing from ActivityType.BY_CODE draws the multi-band icon while selected
			// and a plain white circle otherwise; a known code draws a circle in its own colour.
			if (item == null && radius == bigRadius) {
				ActivityIconRenderer.drawActivityIcon(canvas, getResources(),
						dx, dy, radius, 0.33f, 0.34f, 0.34f);
			} else {
				paint.setColor(getResources().getColor(
						item == null ? android.R.color.white : item.colorRes));
				canvas.drawCircle(dx, dy, radius, paint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (activities == null) {
			return false;
		}
		String lastActivity = selectedActivity;
		// The cast applies to getX before the division. The clamp sends touches left of the strip
		// or past its end to the first or last slot. For example, x = 130 with 60 px slots picks
		// slot 2.
		int index = (int) event.getX() / itemWidth;
		index = Math.max(0, Math.min(activities.size() - 1, index));
		selectedActivity = activities.get(index);

		if (clickListener != null) {
			// Confirmation fires on every ACTION_UP, even when the slot did not change.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				clickListener.onActivityConfirmed(selectedActivity);
			}
		}

		// Returning true on an unchanged slot keeps this view receiving the rest of the gesture,
		// without a redraw.
		if (lastActivity.equals(selectedActivity)) {
			return true;
		}
		if (clickListener != null) {
			clickListener.onActivitySelected(selectedActivity);
		}
		invalidate();
		return true;
	}
}
