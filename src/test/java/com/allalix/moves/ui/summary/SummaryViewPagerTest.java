/*
 * Robolectric tests of SummaryActivity's day pager, each starting from an app whose first use was
 * three days ago and which has data stored for each day from then to today. The tests open the
 * screen, drive it with drags, the back-to-today control and a sign-in broadcast, then check which
 * day's page is shown and how many pages there are. MovesServerRule wraps each test.
 */
package com.allalix.moves.ui.summary;

import com.allalix.moves.MovesServerRule;
import android.content.Intent;
import android.view.View;

import com.allalix.moves.ProfileStore;
import com.allalix.moves.R;
import com.allalix.moves.account.AccountManager;
import com.allalix.moves.collector.CollectorState;
import com.allalix.moves.database.SummaryTable;
import com.allalix.moves.ui.phone.SummaryActivity;
import com.allalix.moves.ui.phone.SummaryScreen;
import com.allalix.moves.util.DateHelper;

import java.util.Date;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.allalix.moves.ui.phone.SummaryScreen.daysAgo;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SummaryViewPagerTest {

    @Rule
    public final MovesServerRule rule = new MovesServerRule();

    @Before
    public void setUp() throws Exception {
        SummaryScreen.freshApp();
        // With use starting three days ago, the range runs from three days ago to today: four
        // pages, as the second test checks.
        SummaryScreen.userSince(3);
        for (int day = 0; day <= 3; day++) {
            // Each day gets a different value, 2003 for three days ago down to 2000 for today.
            SummaryScreen.storeWalkingDay(daysAgo(day), 2000 + day);
        }
    }

    @Test
    public void swipingMovesBetweenDaysAndBackToTodayReturns() {
        // a summary notification opens the first day
        SummaryActivity activity = SummaryScreen.start(new Intent(RuntimeEnvironment.getApplication(),
                SummaryActivity.class).putExtra(SummaryActivity.EXTRA_DATE, SummaryTable.formatDate(daysAgo(3))));
        MainSummaryView summary = activity.findViewById(R.id.m_main_summary_view);
        View backToToday = activity.findViewById(R.id.m_back_to_today);
        // The EXTRA_DATE of three days ago opens the first page, and back-to-today is visible
        // because that page is not today.
        assertShows(summary, daysAgo(3));
        assertEquals(View.VISIBLE, backToToday.getVisibility());

        // a page scroll takes the pager's own short time, not seconds
        SummaryScreen.drag(activity, 280, 200, 40, 200);
        // The drag above goes right to left, x 280 to 40, which moves one page forward in time:
        // three days ago to two.
        SummaryScreen.settle(activity);
        assertShows(summary, daysAgo(2));

        // Back-to-today jumps straight to the last page, after which the control hides.
        backToToday.performClick();
        SummaryScreen.settle(activity);
        assertShows(summary, daysAgo(0));
        assertEquals(View.GONE, backToToday.getVisibility());

        // A left-to-right drag, x 40 to 280, steps one page back: today to yesterday.
        SummaryScreen.drag(activity, 40, 200, 280, 200);
        SummaryScreen.settle(activity);
        assertShows(summary, daysAgo(1));
    }

    @Test
    public void pagesRunFromTheFirstUseDayToTodayAndAnUnknownDayOpensToday() throws Exception {
        // the last day viewed lies outside the pages
        CollectorState.getInstance().setLastSummaryDay(DateHelper.formatIso(daysAgo(30)));
        // The stored last day, 30 days ago, lies outside the range, so the pager opens on the last
        // page, index 3 (today).
        SummaryActivity activity = SummaryScreen.start();
        SummaryViewPager pager = ((MainSummaryView) activity.findViewById(R.id.m_main_summary_view)).pager;

        assertEquals(4, pager.adapter.getCount());
        assertEquals(daysAgo(3), pager.adapter.getDateAt(0));
        assertEquals(daysAgo(0), pager.adapter.getDateAt(3));
        assertEquals(3, pager.getCurrentItem());

        // signing in brings an earlier first day from the profile
        ProfileStore.getInstance().setProfile(new JSONObject()
                .put("firstDate", DateHelper.formatIso(daysAgo(5)))).commitChanges();
        // After the broadcast, first use five days ago makes six pages, five days ago through
        // today.
        AccountManager.getInstance().broadcastSignIn();
        SummaryScreen.settle(activity);
        assertEquals(6, pager.adapter.getCount());
        assertEquals(daysAgo(5), pager.adapter.getDateAt(0));
        // Landing on yesterday holds only if the pager stayed on today while two pages were added
        // before it.
        SummaryScreen.drag(activity, 40, 200, 280, 200);
        SummaryScreen.settle(activity);
        assertEquals(daysAgo(1), ((MainSummaryView) activity.findViewById(R.id.m_main_summary_view))
                .getCurrentSummaryFragment().getDate());
    }

    /** The pager has come to rest on the given day's page. */
    private static void assertShows(MainSummaryView summary, Date day) {
        // A page caught mid-scroll fails the second check, because scrollX must equal the left
        // edge of the current page's view.
        assertEquals(day, summary.getCurrentSummaryFragment().getDate());
        assertEquals(summary.getCurrentSummaryFragment().getView().getLeft(), summary.pager.getScrollX());
    }
}
