/*
 * Pages through days with one fragment per day, the latest day last. setup must run first, because
 * the adapter, transformer and scroller it creates are used by every later call. start and stop
 * then bracket visibility: they restore or save the shown day in the collector state and register
 * or unregister the time-tick and account receivers. When the day or the first-use date changes,
 * the adapter's dates are rebuilt and the cached step count is reset.
 */
package com.allalix.moves.ui.summary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;

import com.allalix.moves.MovesApplication;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.account.AccountManager;
import com.allalix.moves.base.SafeHandler;
import com.allalix.moves.collector.CollectorState;
import com.allalix.moves.database.SummaryTable;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.ui.SummaryFragment;
import com.allalix.moves.ui.common.DialogHelper;
import com.allalix.moves.ui.common.FixedDurationScroller;
import com.allalix.moves.util.DateHelper;
import com.allalix.moves.util.Intents;

import java.util.Calendar;
import java.util.Date;

public class SummaryViewPager extends ViewPager {
    private static final String TAG = LogHelper.tagFor(SummaryViewPager.class);

    /**
     * Date to open on the next start; restoreState consumes it by setting it to null.
     */
    @Nullable
    private String startDateString;
    FixedDurationScroller scroller;
    DayPagerAdapter adapter;
    BubblePageTransformer pageTransformer;
    DateSelectionListener pageChangedListener;

    /**
     * Created once per pager, so that stop can unregister the same instances.
     */
    private final BroadcastReceiver timeTickReceiver = new RefreshReceiver(this);
    private final BroadcastReceiver localReceiver = new DayChangeReceiver(this);
    /**
     * Receives the delayed message posted by checkDateChanged.
     */
    private final SafeHandler handler = new PagerHandler(this);

    private CollectorState dataCollector;
    private ProfileStore settings;
    private LocalBroadcastManager localBroadcastManager;

    public SummaryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.dataCollector = CollectorState.getInstance();
        this.settings = ProfileStore.getInstance();
        this.localBroadcastManager = MovesApplication.getLocalBroadcastManager();
    }

    public void setup(FragmentManager fragmentManager, @Nullable String startDateString) {
        this.startDateString = startDateString;
        Resources resources = getResources();

        pageTransformer = new BubblePageTransformer(resources);
        adapter = new DayPagerAdapter(this, fragmentManager);

        // Page scrolls keep the duration ViewPager asks for.
        scroller = new FixedDurationScroller(getContext(), new DecelerateInterpolator(1.2f))
                .setUseFixedDuration(false);
        setAdapter(adapter);
        // A 30px gap between pages.
        setPageMargin(30);
        setPageTransformer(false, pageTransformer);
        addOnPageChangeListener(new PageSelectListener(this));
        DialogHelper.replaceScroller(this, scroller);
        // 30% taller than the screen
        int screenHeight = resources.getDisplayMetrics().heightPixels;
        // On a 2000px-tall screen the pager becomes 2000 + 600 = 2600px high; the view must
        // already have layout params when setup runs.
        getLayoutParams().height = screenHeight + (int)(screenHeight * 0.3f);
    }

    public void start() {
        // The date check runs before restoring, so the restored index refers to the rebuilt dates.
        checkDateChanged();
        restoreState();

        // receive events when the time changes
        getContext().registerReceiver(timeTickReceiver,
                new IntentFilter(Intent.ACTION_TIME_TICK));
        // receive account events
        localBroadcastManager.registerReceiver(localReceiver,
                Intents.intentFilterForActions(AccountManager.signInAction,
                        AccountManager.accountUpdatedAction));
    }

    public void stop() {
        saveState();

        Context context = getContext();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, for example when stop runs without a prior start; the error is logged.
        try {
            context.unregisterReceiver(timeTickReceiver);
            localBroadcastManager.unregisterReceiver(localReceiver);
        }
        catch(IllegalArgumentException exception) {
            LogHelper.logErrorMessage(TAG,
                    "Unable to unregister receiver: " + exception);
        }

    }

    public SummaryFragment getCurrentSummaryFragment() {
        // Callers such as SummaryOverScrollView handle a null result.
        return adapter.getPrimaryFragment();
    }

    public void setCurrentPageChangedListener(DateSelectionListener pageChangedListener) {
        this.pageChangedListener = pageChangedListener;
    }

    public void showDate(Date date) {
        // clear the transformer while jumping to the page
        setPageTransformer(false, null);
        setCurrentItem(adapter.getPositionOf(date), false);
        setPageTransformer(false, pageTransformer);
    }

    public void showLatest() {
        // latest item is at the end
        setCurrentItem(adapter.getCount() - 1, true);
    }

    public void refresh() {
        // The force flag is on only during this notifyDataSetChanged, so only this pass is forced.
        adapter.setForceRefresh(true);
        adapter.notifyDataSetChanged();
        adapter.setForceRefresh(false);
    }

    final void checkDateChanged() {
        Date firstUseDate = ProfileStore.getInstance().getFirstUseDate();
        Calendar currentCalendar = adapter.getCalendar();
        // refresh when the first use date or the current day has changed
        if((firstUseDate != null && !firstUseDate.equals(adapter.getStartDate()))
                || !DateHelper.isSameDay(Calendar.getInstance(), currentCalendar)) {
            // reset the cached step count
            CollectorState.getInstance().setCachedSteps(0);
            // Dates are rebuilt before notifying, so the pages show the new range.
            adapter.resetDates();
            adapter.notifyDataSetChanged();
            // on the last page, post a delayed message carrying the current item
            if(adapter.isLastPage()) {
                // Message code 1 with the current item as arg1, delivered to PagerHandler after
                // one second.
                handler.sendMessageDelayed(handler.obtainMessage(1,
                                getCurrentItem(), 0),
                        1000L);
            }
        }
    }

    private void saveState() {
        // save the current date for later reference
        int index = getCurrentItem();
        Date date = adapter.getDateAt(index);
        // When no date exists for the index, the failure is only logged and the previously saved
        // day is kept.
        if(date != null) {
            // Stored as an ISO date string, which restoreState reads back through
            // DateHelper.parseIso.
            dataCollector.setLastSummaryDay(DateHelper.formatIso(date));
        }
        else {
            LogHelper.logWarning(TAG,
                    "failed to save viewPagerState, bad index for date: " + index);
        }
    }

    private void restoreState() {
        // if there was a start date, then use that
        int index;
        // An explicit start date overrides the saved day and is used only once.
        if(startDateString != null) {
            try {
                Date startDate = SummaryTable.parseDate(startDateString);
                index = adapter.getPositionOf(startDate);
            }
            catch(Exception exception) {
                LogHelper.logErrorMessage(TAG, "failed to parse startup date " + startDateString);
                index = 0;
            }
            finally {
                startDateString = null;
            }
        }
        // otherwise show the latest
        else {
            index = adapter.getCount() - 1;
            // The saved day is reused only while the session has not expired; otherwise the latest
            // page shows.
            if (!settings.isSessionExpired()) {
                String lastDay = dataCollector.getLastSummaryDay();
                if (lastDay != null) {
                    // restore the last viewed day
                    index = adapter.getPositionOf(DateHelper.parseIso(lastDay));
                }
            }
        }

        // A day outside the pages opens the latest one.
        if (index < 0) {
            index = adapter.getCount() - 1;
        }
        // For example, current item 3 and target 20 give a diff of 17, so the jump is not
        // animated; a target of 10 gives 7 and scrolls smoothly.
        int diff = Math.abs(getCurrentItem() - index);
        // make sure the item is selected but only smooth scroll for small differences
        getAdapter().notifyDataSetChanged();
        setCurrentItem(index, diff <= 10);
    }
}
