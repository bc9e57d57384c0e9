/*
 * Robolectric tests of the calendar navigation behind the day summary. Each test starts from a
 * fresh app, stores first-use dates and days through SummaryScreen, and starts SummaryActivity. It
 * then drives the screen with drags, taps and clicks, calling settle after each step so moving
 * views and posted work finish before the assertions. The helpers at the bottom turn a date into
 * tap coordinates through NavigationView.locateDate, render a month name in the default locale,
 * and gather the text of every shown TextView. The tests use that text to tell which months the
 * calendar displays.
 */
package com.allalix.moves.ui.navigation;

import com.allalix.moves.MovesServerRule;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.allalix.moves.R;
import com.allalix.moves.ui.phone.SummaryActivity;
import com.allalix.moves.ui.phone.SummaryScreen;
import com.allalix.moves.ui.summary.MainSummaryView;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static com.allalix.moves.ui.phone.SummaryScreen.daysAgo;
import static com.allalix.moves.ui.phone.SummaryScreen.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NavigationViewTest {

    @Rule
    public final MovesServerRule rule = new MovesServerRule();

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test starts from SummaryScreen.freshApp and not from
        // what the previous test stored.
        SummaryScreen.freshApp();
    }

    @Test
    public void pullingTheSummaryDownShowsTheCalendarAndTappingADayShowsItsSummary() throws Exception {
        // Without network the only data is what the next lines write: first use three days ago and
        // one stored day, yesterday, with 3000 and its segments.
        SummaryScreen.noNetwork();
        SummaryScreen.userSince(3);
        SummaryScreen.storeDay(daysAgo(1), 3000, SummaryScreen.segments(daysAgo(1)));
        SummaryActivity activity = SummaryScreen.start();
        MainSummaryView summary = activity.findViewById(R.id.m_main_summary_view);

        // A drag at x 160 from y 100 down to y 420 pulls the summary down. Once it has settled,
        // the summary is GONE, which is how the test knows the calendar has replaced it.
        SummaryScreen.drag(activity, 160, 100, 160, 420);
        settle(activity);
        assertEquals(View.GONE, summary.getVisibility());

        // After the tap on yesterday's cell has settled, the summary must be visible again, show
        // that date and rest at translation 0.
        tapDay(activity, daysAgo(1));
        settle(activity);
        assertEquals(View.VISIBLE, summary.getVisibility());
        assertEquals(daysAgo(1), summary.getCurrentSummaryFragment().getDate());
        assertEquals(0f, summary.getTranslationY(), 0f);
    }

    @Test
    public void theCalendarBrowsesBackToTheFirstUseMonthAndTodayReturns() throws Exception {
        // First use 40 days ago is always in an earlier month than today, because no month is
        // longer than 31 days. So the calendar opens on this month without the first one.
        SummaryScreen.userSince(40);
        SummaryActivity activity = SummaryScreen.start();
        MainSummaryView summary = activity.findViewById(R.id.m_main_summary_view);

        // tapping the day's title opens the calendar too
        summary.getCurrentSummaryFragment().getView().findViewById(R.id.m_summary_header_text).performClick();
        settle(activity);
        NavigationView navigation = activity.findViewById(R.id.m_navigation_view);
        String thisMonth = monthName(daysAgo(0));
        String firstMonth = monthName(daysAgo(40));
        assertTrue(shownTexts(navigation).contains(thisMonth));
        assertFalse(shownTexts(navigation).contains(firstMonth));

        // Each drag pulls 300 px downward and browses back. Four drags must reach the first-use
        // month, which is one or two months back. If they don't, the failure message lists every
        // shown text.
        for (int swipe = 0; swipe < 4; swipe++) {
            SummaryScreen.drag(activity, 160, 100, 160, 400);
            settle(activity);
        }
        assertTrue(shownTexts(navigation).toString(), shownTexts(navigation).contains(firstMonth));

        // The today button ends navigation: the summary comes back showing today.
        navigation.findViewById(R.id.m_navigation_today_button).performClick();
        settle(activity);
        assertEquals(View.VISIBLE, summary.getVisibility());
        assertEquals(daysAgo(0), summary.getCurrentSummaryFragment().getDate());
    }

    @Test
    public void theActivityFilterOffersTheActivitiesRecordedAndKeepsTheChoice() throws Exception {
        // Only walking is recorded, on one day. showNavigation opens the calendar directly instead
        // of dragging.
        SummaryScreen.userSince(1);
        SummaryScreen.storeWalkingDay(daysAgo(1), 12000);
        SummaryActivity activity = SummaryScreen.start();
        activity.showNavigation();
        settle(activity);
        NavigationView navigation = activity.findViewById(R.id.m_navigation_view);
        View filter = navigation.findViewById(R.id.m_navigation_select_button);

        // walking only: nothing to choose, and the walking day shows its circle
        assertEquals(0, filter.getWidth());
        // The filter bar has zero width while there is only one activity type, and the calendar
        // colours by walking.
        assertEquals("wlk", navigation.calendarView.activityType);
        int[] day = new int[2];
        // locateDate fills day with the cell's x offset from the view's horizontal centre and its
        // y, and returns false if the date has no cell. The pixel 10 px right of that point must
        // be painted in the walking colour.
        assertTrue(navigation.locateDate(daysAgo(1), day));
        Bitmap screen = Bitmap.createBitmap(navigation.getWidth(), navigation.getHeight(), Bitmap.Config.ARGB_8888);
        activity.getWindow().getDecorView().draw(new Canvas(screen));
        assertEquals(activity.getResources().getColor(R.color.m_activity_wlk_color),
                screen.getPixel(navigation.getWidth() / 2 + day[0] + 10, day[1]));

        // a day with running and cycling arrives
        SummaryScreen.storeDay(daysAgo(0), 3000, "[]");
        // Once today's day is stored and the screen has settled, the bar has room for four button
        // slots.
        settle(activity);
        int slot = activity.getResources().getDimensionPixelSize(R.dimen.m_navigation_button_width);
        assertEquals(4 * slot, filter.getWidth());
        // the unselected "all activities" dot, white, reads on the bar
        int[] bar = new int[2];
        // The bar's window position anchors the pixel checks: the middle of slot 0, and a point 2
        // px in from its top-left corner that must stay below half luminance.
        filter.getLocationInWindow(bar);
        activity.getWindow().getDecorView().draw(new Canvas(screen));
        assertEquals(Color.WHITE, screen.getPixel(bar[0] + slot / 2, bar[1] + filter.getHeight() / 2));
        assertTrue(Color.luminance(screen.getPixel(bar[0] + 2, bar[1] + 2)) < 0.5f);
        // Adding the bar doesn't change the calendar's type; only a tap does.
        assertEquals("wlk", navigation.calendarView.activityType);

        int[] at = new int[2];
        filter.getLocationOnScreen(at);
        // tap takes screen coordinates, hence getLocationOnScreen. With slot width s, x = left +
        // 2s + s/2 is the middle of the third slot, which must select running and show its title
        // as the hint.
        SummaryScreen.tap(activity, at[0] + 2 * slot + slot / 2f, at[1] + filter.getHeight() / 2f);
        assertEquals("run", navigation.calendarView.activityType);
        assertEquals(activity.getString(R.string.m_activity_title_running), navigation.hintView.getText().toString());

        // the minute tick refreshes the calendar and keeps the choice
        activity.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // After the time-tick broadcast the calendar must still be filtered by running, and the
        // hint must be hidden.
        settle(activity);
        assertEquals("run", navigation.calendarView.activityType);
        assertEquals(View.GONE, navigation.hintView.getVisibility());
    }

    private static void tapDay(SummaryActivity activity, Date day) {
        // The test fails if the date has no cell. Otherwise the tap lands at the view's horizontal
        // centre plus the returned x offset, at the returned y.
        NavigationView navigation = activity.findViewById(R.id.m_navigation_view);
        int[] at = new int[2];
        assertTrue(navigation.locateDate(day, at));
        SummaryScreen.tap(activity, navigation.getWidth() / 2f + at[0], at[1]);
    }

    private static String monthName(Date day) {
        // Full month name from Joda-Time in the default locale. The tests look for it among the
        // shown texts.
        return new DateTime(day).monthOfYear().getAsText(Locale.getDefault());
    }

    /**
     * Depth-first walk that adds the text of each TextView for which isShown holds, meaning the
     * view and all its ancestors are visible. ViewGroups are always descended, but children of
     * hidden groups fail isShown and add nothing.
     */
    private static List<String> shownTexts(View root) {
        List<String> texts = new ArrayList<>();
        if (root.isShown() && root instanceof TextView) {
            texts.add(((TextView) root).getText().toString());
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                texts.addAll(shownTexts(((android.view.ViewGroup) root).getChildAt(i)));
            }
        }
        return texts;
    }
}
