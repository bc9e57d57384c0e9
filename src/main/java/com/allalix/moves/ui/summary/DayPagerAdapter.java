/*
 * Supplies one SummaryFragment page per day, from the profile's first-use date up to now.
 * resetDates must run before paging, and again when the day changes, because it sets startDate and
 * pageCount, which every position lookup reads. getItem counts days back from today, while
 * getDateAt and getPositionOf count forward from startDate. Setting forceRefresh makes the pager
 * rebuild every page on the next data change.
 */
package com.allalix.moves.ui.summary;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.allalix.moves.ProfileStore;
import com.allalix.moves.ui.SummaryFragment;
import com.allalix.moves.util.DateHelper;

import java.util.Calendar;
import java.util.Date;

class DayPagerAdapter extends FragmentStatePagerAdapter {
    
    final SummaryViewPager pager;
    private Date startDate;
    private Calendar calendar;
    /**
     * Number of day pages, from DateHelper.daysBetween of the first-use date and now; index
     * pageCount - 1 is today.
     */
    private int pageCount;
    private boolean forceRefresh;
    private SummaryFragment primaryFragment;
    
    public DayPagerAdapter(SummaryViewPager pager, FragmentManager fm) {
        super(fm);
        this.pager = pager;
        resetDates();
    }
    
    /**
     * Resets the calendar and page count to the current date.
     */
    public final void resetDates() {
        final ProfileStore store = ProfileStore.getInstance();
        startDate = store.getFirstUseDate();
        calendar = Calendar.getInstance();
        pageCount = DateHelper.daysBetween(startDate.getTime(), calendar.getTimeInMillis());
    }
    
    public Date getStartDate() {
        return startDate;
    }
    
    /**
     * {@inheritDoc}
     * <p>
     * While a forced refresh is set, reports every page as changed so the ViewPager recreates them.
     */
    @Override
    public int getItemPosition(Object object) {
        if (forceRefresh) {
            return POSITION_NONE;
        }
        return super.getItemPosition(object);
    }
    
    public void setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
    }
    
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // ViewPager calls this repeatedly, so the identity check runs the pending animation and
        // notifies the listener once per new primary page. The cast assumes every item is a
        // SummaryFragment, as getItem produces.
        if (primaryFragment != object) {
            primaryFragment = (SummaryFragment) object;
            primaryFragment.runPendingAnimation();
            if (pager.pageChangedListener != null) {
                pager.pageChangedListener.onDateSelected(getDateAt(position));
            }
        }
        super.setPrimaryItem(container, position, object);
    }
    
    public SummaryFragment getPrimaryFragment() {
        return primaryFragment;
    }
    
    public Fragment getItem(int position) {
        // latest day (today) is pageCount and the oldest date (earliest day) is 1
        int day = position + 1;
        final Calendar c = Calendar.getInstance();
        // Example with pageCount 5: position 4 gives day 5 and moves back 0 days (today); position
        // 0 gives day 1 and moves back 4 days.
        c.add(Calendar.DAY_OF_YEAR, -(pageCount - day));
        return SummaryFragment.newInstance(c.getTime(), position, pageCount);
    }
    
    /** @return true if the current page is the last page, representing "today". */
    public boolean isLastPage() {
        return (pager.getCurrentItem() == pageCount - 1);
    }
    
    public Calendar getCalendar() {
        return calendar;
    }
    
    @Override
    public int getCount() {
        return pageCount;
    }
    
    public Date getDateAt(int position) {
        // Out-of-range positions give null. In range, the result counts forward from startDate
        // with the time of day cleared, so position 0 is the first-use day itself.
        if (position >= 0 && position < pageCount) {
            final Calendar c = Calendar.getInstance();
            c.setTime(startDate);
            c.add(Calendar.DAY_OF_YEAR, position);
            DateHelper.clearTimeOfDay(c);
            return c.getTime();
        }
        return null;
    }
    
    public int getPositionOf(Date date) {
        // daysBetween minus one; any result outside 0 to pageCount - 1 gives -1.
        int pos = DateHelper.daysBetween(startDate.getTime(), date.getTime()) - 1;
        if (pos < 0 || pos >= pageCount) {
            return -1;
        }
        return pos;
    }
    
}
