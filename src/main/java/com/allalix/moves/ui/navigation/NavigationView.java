/*
 * A frame holding the calendar, the activity filter button, a today button and a hint label, all
 * taken from one inflated layout. Three receivers all call refresh, which recomputes the
 * calendar's months and rebuilds the filter options. register adds the receivers and refreshes
 * once, and unregister removes them, so the two calls bracket the time the view is shown. The date
 * methods pass through to CalendarView for scrolling and for the highlight animation. The context
 * must be a SummaryActivity, because initialize casts it.
 */
package com.allalix.moves.ui.navigation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.allalix.moves.MovesApplication;
import com.allalix.moves.NuxManager;
import com.allalix.moves.R;
import com.allalix.moves.alert.Alert;
import com.allalix.moves.collector.CollectorState;
import com.allalix.moves.database.SegmentTable;
import com.allalix.moves.database.SummaryTable;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.ui.common.ActivityType;
import com.allalix.moves.ui.phone.SummaryActivity;
import com.allalix.moves.ui.prompt.PromptControllerFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NavigationView extends FrameLayout {

	private final static String logTag = LogHelper.tagFor(NavigationView.class);

	/**
	 * Supplies the navigation prompt that updatePrompt passes to the prompt fragment.
	 */
	private final NuxManager dataSettings = NuxManager.getInstance();

	private final Runnable hideHintRunnable = new HintHideRunnable(this);
	private final BroadcastReceiver dataChangeReceiver = new DataChangeReceiver(this);
	private final BroadcastReceiver syncReceiver = new SyncReceiver(this);

	private final BroadcastReceiver timeTickReceiver = new TimeTickReceiver(this);
	private LocalBroadcastManager broadcastManager;

	CalendarView calendarView;
	TextView hintView;
	private ActivityButton activityButton;
	private TextView todayButton;
	private PromptControllerFragment promptFragment;

	public NavigationView(Context context) {
		super(context);
		initialize(context);
	}

	public NavigationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public NavigationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	private void initialize(Context context) {
		// Throws ClassCastException if the view is inflated in any other kind of context.
		SummaryActivity activity = (SummaryActivity) context;
		inflate(context, R.layout.m_view_navigation, this);
		calendarView = (CalendarView) findViewById(R.id.m_navigation_calendar);
		activityButton = (ActivityButton) findViewById(R.id.m_navigation_select_button);
		todayButton = (TextView) findViewById(R.id.m_navigation_today_button);
		hintView = (TextView) findViewById(R.id.m_navigation_hint);

		broadcastManager = MovesApplication.getLocalBroadcastManager();

		activityButton.setOnClickListener(
				new ActivitySelectionHandler(this));
		todayButton.setOnClickListener(new TodayClickListener(this,
				activity));

		int barHeight = MovesApplication.getInstance().getNavigationBarHeight();
		// With a system navigation bar, the bottom bar is padded by its height and its background
		// grows to cover it, keeping the controls above the system bar.
		if (barHeight > 0) {
			findViewById(R.id.m_navigation_bottom_bar)
					.setPadding(0, 0, 0, barHeight);

			View background = findViewById(
					R.id.m_navigation_bottom_bar_background);
			LayoutParams lp = (LayoutParams) background.getLayoutParams();
			lp.height = barHeight + getResources().getDimensionPixelSize(
					R.dimen.m_navigation_bottom_bar_height);
			background.setLayoutParams(lp);
		}
	}

	/**
	 * Must run before updatePrompt, which uses promptFragment.
	 */
	public void attachPromptFragment(FragmentManager manager) {
		promptFragment = (PromptControllerFragment) manager.findFragmentById(
				R.id.m_navigation_prompt);
		promptFragment.setBackgroundRes(R.drawable.m_navigation_bottom_bar_background);
	}

	public void register() {
		// The minute tick is a system broadcast, so it goes through the context; the data
		// receivers use the local manager.
		getContext().registerReceiver(timeTickReceiver, new IntentFilter(
				Intent.ACTION_TIME_TICK));

		broadcastManager.registerReceiver(dataChangeReceiver, SummaryTable.createSummaryFilter());
		broadcastManager.registerReceiver(syncReceiver, SegmentTable.createSegmentFilter());

		// Refreshing here picks up changes that arrived while the receivers were unregistered.
		refresh();
	}

	public void unregister() {
		// The platform throws IllegalArgumentException for a receiver that isn't registered; it is
		// logged instead of propagated.
		try {
			getContext().unregisterReceiver(timeTickReceiver);
			broadcastManager.unregisterReceiver(dataChangeReceiver);
			broadcastManager.unregisterReceiver(syncReceiver);
		} catch (IllegalArgumentException e) {
			LogHelper.logErrorMessage(logTag, "Unable to unregister receiver: " + e);
		}
	}

	public void updatePrompt() {
		Alert prompt = dataSettings.getNavigationNuxPrompt();
		if (prompt != null) {
			promptFragment.addPrompt(prompt);
		}
	}

	public void animateToDate(Date date) {
		// Progress 1 first finishes the highlight on the old row; the new row is then targeted,
		// scrolled to and reset to 0, ready to animate.
		calendarView.setAnimationProgress(1f);
		calendarView.setAnimationDate(date);
		calendarView.scrollToDate(date);
		calendarView.setAnimationProgress(0f);
	}

	public void setAnimationDate(Date date) {
		calendarView.setAnimationDate(date);
	}

	public void setAnimationProgress(float progress) {
		calendarView.setAnimationProgress(progress);
	}

	public boolean locateDate(Date date, int[] coordinate) {
		return calendarView.locateDate(date, coordinate);
	}

	/**
	 * Recomputing the months moves the end date at the day change. Rebuilding the options keeps
	 * the selection while it is still offered, else it goes back to its default.
	 */
	final void refresh() {
		calendarView.refresh();
		rebuildActivityOptions();
	}

	/**
	 * Without running or cycling data, the list is empty, so the button measures zero wide, the
	 * filter is fixed to walking and the today button is centred. Otherwise "all" and "wlk" are
	 * offered, plus "run" and "cyc" as present, and the today button moves to the start.
	 */
	private void rebuildActivityOptions() {
		CollectorState collector = CollectorState.getInstance();
		boolean hasRunning = collector.hasRunningEvent();
		boolean hasCycling = collector.hasCyclingEvent();

		List<String> activityOptions = new ArrayList<>();

		LayoutParams lp;
		if (!hasRunning && !hasCycling) {
			activityButton.setActivities(activityOptions);
			activityButton.setSelectedActivity("wlk");
			calendarView.setActivityType("wlk");
			lp = (LayoutParams) todayButton.getLayoutParams();
			lp.gravity = Gravity.CENTER;
			todayButton.setLayoutParams(lp);
		} else {
			activityOptions.add("all");
			activityOptions.add("wlk");

			if (hasRunning) {
				activityOptions.add("run");
			}
			if (hasCycling) {
				activityOptions.add("cyc");
			}
			activityButton.setActivities(activityOptions);
			// Keeps the current filter while it is still offered; if "run" was selected and
			// running is no longer present, this falls back to "all".
			String selected = activityOptions.contains(calendarView.activityType)
					? calendarView.activityType : "all";
			activityButton.setSelectedActivity(selected);
			calendarView.setActivityType(selected);

			lp = (LayoutParams) todayButton.getLayoutParams();
			lp.gravity = Gravity.START;
			todayButton.setLayoutParams(lp);
		}

		// setSelectedActivity does not redraw, so the button is invalidated here.
		activityButton.invalidate();
	}

	void showHint(String activityType) {
		// Dropping the pending hide and any running fade keeps the hint fully shown across
		// repeated selections.
		hintView.removeCallbacks(hideHintRunnable);
		hintView.animate().cancel();
		// Codes not known to ActivityType show the long all-activities title.
		if (ActivityType.isKnownCode(activityType)) {
			hintView.setText(ActivityType.BY_CODE.get(activityType).titleRes);
		} else {
			hintView.setText(R.string.m_activity_title_all_long);
		}
		hintView.setAlpha(1f);
		hintView.setVisibility(VISIBLE);
	}

	final void scheduleHintHide() {
		hintView.clearAnimation();
		// The hint starts fading one second after a confirmation, and the fade lasts 500 ms.
		postDelayed(hideHintRunnable, 1000);
	}
}
