/*
 * Checks the summary screen against days stored on the device: bubbles and their tapping, live
 * step counts, the record ribbon, the options menu, tracking off and on, sharing an image, and the
 * terms dialog. Every test starts from `setUp`, which uses SummaryScreen to give a fresh phone
 * without network, a user of two days, and today and yesterday stored with 4200 and 3000 walking
 * steps. The screen is started through `SummaryScreen.start`, and `settle` runs after each action
 * so that posted work, background work and drawing finish before assertions. The helpers at the
 * end walk the view tree for bubbles and texts, open the popup menu, and find the shown dialog
 * fragment.
 */
package com.allalix.moves.ui.phone;

import com.allalix.moves.MovesServerRule;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.allalix.moves.ProfileStore;
import com.allalix.moves.R;
import com.allalix.moves.UserAttributes;
import com.allalix.moves.collector.CollectorState;
import com.allalix.moves.database.DatabaseHelper;
import com.allalix.moves.database.PlacesTable;
import com.allalix.moves.ui.SummaryFragment;
import com.allalix.moves.ui.TrackingOffDialogFragment;
import com.allalix.moves.ui.phone.apps.AppsActivity;
import com.allalix.moves.ui.model.RecordsModel;
import com.allalix.moves.ui.setting.SettingsActivity;
import com.allalix.moves.ui.summary.BubbleView;
import com.allalix.moves.ui.summary.ShareChoiceDialogFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static com.allalix.moves.ui.phone.SummaryScreen.daysAgo;
import static com.allalix.moves.ui.phone.SummaryScreen.iso;
import static com.allalix.moves.ui.phone.SummaryScreen.segments;
import static com.allalix.moves.ui.phone.SummaryScreen.settle;
import static com.allalix.moves.ui.phone.SummaryScreen.start;
import static com.allalix.moves.ui.phone.SummaryScreen.storeDay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SummaryActivityTest {

    @Rule
    public final MovesServerRule rule = new MovesServerRule();

    @Before
    public void setUp() throws Exception {
        SummaryScreen.freshApp();
        SummaryScreen.noNetwork();
        SummaryScreen.userSince(2);
        // Today gets 4200 walking steps and yesterday 3000; both share the same storyline of home,
        // a walk and an unnamed work place.
        storeDay(daysAgo(0), 4200, segments(daysAgo(0)));
        storeDay(daysAgo(1), 3000, segments(daysAgo(1)));
    }

    @Test
    public void todaysSummaryShowsActivityBubblesAndTheStorylineWithPlaceNames() throws Exception {
        // the unnamed place of the day is known to the local places table
        ContentValues place = new ContentValues();
        // These are the coordinates of the unnamed work place in the segments, so without network
        // its name can only come from this row.
        place.put("latitude", 60.2);
        place.put("longitude", 24.95);
        place.put("name", "Office Park");
        place.put("name_type", 1);
        PlacesTable.insertAll(DatabaseHelper.getInstance().getWritableDatabase(), new ContentValues[] {place});

        SummaryActivity activity = start();
        SummaryFragment today = currentDay(activity);

        assertEquals("Today", text(today.getView(), R.id.m_summary_header_text));
        // `bubbleTitles` sorts into a fixed order, so this checks which bubbles exist, not where
        // they sit.
        assertEquals(Arrays.asList("Walking", "Running", "Cycling"), bubbleTitles(today));
        // The stored 4200 steps, shown with a thousands separator.
        assertEquals("4,200", value(bubble(today, "Walking")));

        ListView storyline = today.getListView();
        // Scrolling to the last row makes the list create the lower rows; `settle` lets them bind
        // and draw before their texts are read.
        storyline.setSelection(storyline.getCount() - 1);
        settle(activity);
        List<String> rows = texts(storyline);
        assertTrue(rows.toString(), rows.contains("Home"));
        // The 8 to 9 walk lasting 3600 seconds reads as 1 h 0 min.
        assertTrue(rows.toString(), rows.contains("Walking 1 h 0 min"));
        assertTrue(rows.toString(), rows.contains("Office Park"));
    }

    @Test
    public void todaysWalkingBubbleCountsStepsAsTheyAreDetected() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        // The step detector is added before the screen starts, so the screen can find it when it
        // starts listening.
        Sensor detector = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
        shadowOf(sensors).addSensor(detector);
        SummaryActivity activity = start();

        for (int step = 0; step < 3; step++) {
            SensorEvent event = SensorEventBuilder.newBuilder(detector, new float[] {1f}).build();
            shadowOf(sensors).sendSensorEventToListeners(event);
        }
        settle(activity);

        // The 4200 stored steps plus the three detected steps give 4,203.
        assertEquals("4,203", value(bubble(currentDay(activity), "Walking")));
    }

    @Test
    public void tappingABubbleCyclesThroughItsValues() throws Exception {
        SummaryActivity activity = start();
        // running shows distance, duration and steps, then distance again
        assertEquals(Arrays.asList("mi", "min", "steps", "mi"), unitsWhileTapping(bubble(currentDay(activity), "Running"), 4));
    }

    @Test
    public void withCaloriesOnACalorieBubbleShowsAndCaloriesComeFirst() throws Exception {
        // Both calorie switches are on, so a Calories bubble is expected alongside the activity
        // bubbles.
        ProfileStore.getInstance().setCalorieEnabled(true);
        ProfileStore.getInstance().setCalorieBubbleEnabled(true);
        // as the calorie set-up leaves it
        UserAttributes.getInstance().setDisplayCalorieFirst(true);

        SummaryActivity activity = start();
        SummaryFragment today = currentDay(activity);
        assertEquals(Arrays.asList("Calories", "Walking", "Running", "Cycling"), bubbleTitles(today));
        // With calories first, Walking opens on kcal and cycles through steps, mi and min back to
        // kcal, four taps in all.
        assertEquals(Arrays.asList("kcal", "steps", "mi", "min", "kcal"), unitsWhileTapping(bubble(today, "Walking"), 5));
    }

    @Test
    public void theRecordDayShowsARibbonOnItsBubble() throws Exception {
        // Today's 4200 walking steps beat yesterday's 3000, so Walking should carry the all-time
        // ribbon; Running, stored with the same values on both days, should not.
        RecordsModel.calculateAllAndStore(DatabaseHelper.getInstance().getWritableDatabase(),
                new RecordsModel(), true, true);

        SummaryActivity activity = start();
        SummaryFragment today = currentDay(activity);

        View ribbon = bubble(today, "Walking").findViewById(R.id.m_text);
        assertNotNull(ribbon);
        assertTrue(ribbon.isShown());
        assertEquals(activity.getString(R.string.m_record_text_all_time), ((TextView) ribbon).getText().toString());
        View none = bubble(today, "Running").findViewById(R.id.m_text);
        // The ribbon view may be absent or merely hidden; either passes.
        assertTrue(none == null || !none.isShown());
    }

    @Test
    public void optionsMenuOpensSettingsHelpAndConnectedApps() throws Exception {
        SummaryActivity activity = start();

        // Each `pickMenuItem` call opens the popup menu anew and returns the activity started by
        // the item.
        assertEquals(SettingsActivity.class.getName(), pickMenuItem(activity, R.id.m_menu_item_settings).getComponent().getClassName());
        assertEquals(HelpActivity.class.getName(), pickMenuItem(activity, R.id.m_menu_item_help).getComponent().getClassName());
        assertEquals(AppsActivity.class.getName(), pickMenuItem(activity, R.id.m_menu_item_connected_apps).getComponent().getClassName());
    }

    @Test
    public void trackingSwitchesOffThroughItsDialogAndOnAgain() throws Exception {
        SummaryActivity activity = start();
        PopupMenu menu = openMenu(activity);
        assertEquals(activity.getString(R.string.m_tracking_currently_tracking),
                menu.getMenu().findItem(R.id.m_menu_item_tracking).getTitle().toString());

        menu.getMenu().performIdentifierAction(R.id.m_menu_item_tracking, 0);
        settle(activity);
        // The tracking item opens TrackingOffDialogFragment, whose list shows the four options in
        // the order asserted below.
        assertTrue(dialog(activity) instanceof TrackingOffDialogFragment);
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList(
                activity.getString(R.string.m_tracking_off_until_next_charge),
                activity.getString(R.string.m_tracking_off_one_hour),
                activity.getString(R.string.m_tracking_off_three_hours),
                activity.getString(R.string.m_tracking_off_now)),
                items(choices));
        // Index 1 is the one-hour option in that order; tracking then reads off and CollectorState
        // reports tracking scheduled.
        shadowOf(choices).clickOnItem(1);
        settle(activity);
        assertFalse(ProfileStore.getInstance().isTrackingEnabled());
        assertTrue(CollectorState.getInstance().isTrackingScheduled());

        menu = openMenu(activity);
        assertEquals(activity.getString(R.string.m_tracking_not_tracking),
                menu.getMenu().findItem(R.id.m_menu_item_tracking).getTitle().toString());
        // With tracking off, the same item turns it back on at once; no settle runs before the
        // check.
        menu.getMenu().performIdentifierAction(R.id.m_menu_item_tracking, 0);
        assertTrue(ProfileStore.getInstance().isTrackingEnabled());
    }

    @Test
    public void sharingADayWritesAnImageAndOpensTheShareChooser() throws Exception {
        // six storyline rows, more than the screen holds: home, walk, work, walk, home, walk
        Date today = daysAgo(0);
        // A template for one extra walk: `%1$s` and `%2$s` are its start and end, used for both
        // the segment and its single activity, which has no track points.
        String walk = ",{\"type\":\"move\",\"startTime\":\"%1$s\",\"endTime\":\"%2$s\",\"activities\":["
                + "{\"activity\":\"wlk\",\"startTime\":\"%1$s\",\"totalTime\":3600,\"steps\":900,\"trackPoints\":[]}]}";
        // This strips the closing bracket of the standard three-segment array, appends a walk from
        // 17 to 18, home from 18 to 22 and a walk from 22 to 23, then closes the array again,
        // giving six segments.
        String rows = segments(today).replaceFirst("]$", "") + String.format(walk, iso(today, 17), iso(today, 18))
                + ",{\"type\":\"place\",\"startTime\":\"" + iso(today, 18) + "\",\"endTime\":\"" + iso(today, 22)
                + "\",\"place\":{\"id\":1,\"name\":\"Home\",\"type\":\"home\",\"location\":{\"lat\":60.1,\"lon\":24.9}},"
                + "\"location\":{\"lat\":60.1,\"lon\":24.9}}" + String.format(walk, iso(today, 22), iso(today, 23)) + "]";
        storeDay(today, 4200, rows);
        SummaryActivity activity = start();
        // Choice 0 shares the summary only and choice 1 adds the storyline; the two images must be
        // equally wide, and the one with the storyline taller.
        Bitmap summaryOnly = share(activity, 0);
        Bitmap withStoryline = share(activity, 1);
        assertEquals(summaryOnly.getWidth(), withStoryline.getWidth());
        assertTrue(withStoryline.getHeight() > summaryOnly.getHeight());

        // every row is in the image: below the bubbles, the rows' activity column holds the three
        // walks' bars
        int walking = activity.getResources().getColor(R.color.m_activity_wlk_color);
        // Scans a vertical line at a quarter of the image width, starting below the first list
        // row.
        int column = withStoryline.getWidth() / 4;
        int runs = 0;
        for (int y = currentDay(activity).getListView().getChildAt(0).getBottom(); y < withStoryline.getHeight(); y++) {
            // A run starts where a pixel has the walking colour and the pixel above does not.
            if (withStoryline.getPixel(column, y) == walking && withStoryline.getPixel(column, y - 1) != walking) {
                runs++;
            }
        }
        // Three runs mean the bars of all three walks were drawn, including rows below the visible
        // screen.
        assertEquals(3, runs);
    }

    /** Shares through the menu and the choice given; returns the image the chooser is handed. */
    private static Bitmap share(SummaryActivity activity, int choice) throws Exception {
        // The returned intent is ignored; the choice dialog is what matters next.
        pickMenuItem(activity, R.id.m_menu_item_share);
        assertTrue(dialog(activity) instanceof ShareChoiceDialogFragment);
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList(activity.getString(R.string.m_share_select_dialog_opt_summary),
                activity.getString(R.string.m_share_select_dialog_opt_summary_and_storyline)), items(choices));
        shadowOf(choices).clickOnItem(choice);

        Intent chooser = null;
        // The image is made in the background, so the loop settles and looks for the chooser up to
        // 40 times.
        for (int i = 0; i < 40 && chooser == null; i++) {
            settle(activity);
            chooser = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent in EXTRA_INTENT, and the send intent's stream is a
        // content URI under the share authority.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.allalix.moves.share", image.getAuthority());
        // The bytes are read straight from `moves-share.png` in the cache directory, not through
        // the content URI, and decoded so the sizes can be compared.
        byte[] png = Files.readAllBytes(new File(activity.getCacheDir(), "moves-share.png").toPath());
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    @Test
    public void termsDialogShowsUntilTheLatestTermsAreAccepted() throws Exception {
        ProfileStore profile = ProfileStore.getInstance();
        // Terms version 201501 is newer than the 201404 accepted in `setUp`, and the notify date
        // lies in the past, so the terms dialog is expected when the screen starts.
        profile.setProfile(new JSONObject("{\"preferences\":{\"features\":{\"termsVersion\":201501,"
                + "\"termsNotifyDate\":\"20140101T000000Z\",\"termsNotifyPeriod\":86400}}}")).commitChanges();

        SummaryActivity activity = start();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("dialogTermsLearnMore"));
        // Accepting must mark the latest terms accepted and remove the dialog fragment while
        // leaving the screen open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(activity);
        assertTrue(profile.hasAcceptedLatestTerms());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialogTermsLearnMore"));
        assertFalse(activity.isFinishing());
    }

    // ---- helpers

    static SummaryFragment currentDay(SummaryActivity activity) {
        // Reads the `mainSummaryView` field directly for the fragment of the day on screen.
        return activity.mainSummaryView.getCurrentSummaryFragment();
    }

    static List<BubbleView> bubbles(SummaryFragment day) {
        List<BubbleView> found = new ArrayList<>();
        // A depth-first walk over the fragment's views, so bubbles are returned in layout order.
        collect(day.getView(), BubbleView.class, found);
        return found;
    }

    static List<String> bubbleTitles(SummaryFragment day) {
        List<String> titles = new ArrayList<>();
        for (BubbleView bubble : bubbles(day)) {
            titles.add(text(bubble, R.id.m_bubble_title));
        }
        // Sorting by a fixed index makes the result independent of layout; a title missing from
        // the list gets index -1 and sorts first.
        java.util.Collections.sort(titles, (a, b) -> order(a) - order(b));
        return titles;
    }

    private static int order(String title) {
        return Arrays.asList("Calories", "Walking", "Running", "Cycling").indexOf(title);
    }

    static BubbleView bubble(SummaryFragment day, String title) {
        for (BubbleView bubble : bubbles(day)) {
            if (title.equals(text(bubble, R.id.m_bubble_title))) {
                return bubble;
            }
        }
        // The failure message lists the titles that are present, which shows what was found
        // instead.
        throw new AssertionError("no " + title + " bubble in " + bubbleTitles(day));
    }

    /** The units a bubble shows, tapped after each. */
    static List<String> unitsWhileTapping(BubbleView bubble, int count) {
        List<String> shown = new ArrayList<>();
        for (int tap = 0; tap < count; tap++) {
            // The unit is read before each tap, so the list holds the starting unit and the result
            // of every tap but the last.
            shown.add(units(bubble));
            bubble.findViewById(R.id.m_bubble_container).performClick();
        }
        return shown;
    }

    static String value(BubbleView bubble) {
        return text(bubble, R.id.m_bubble_value);
    }

    static String units(BubbleView bubble) {
        return text(bubble, R.id.m_bubble_units);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static List<String> texts(View root) {
        List<TextView> views = new ArrayList<>();
        collect(root, TextView.class, views);
        List<String> texts = new ArrayList<>();
        for (TextView view : views) {
            // Only views actually on screen count, so hidden labels and rows outside the list's
            // window are left out.
            if (view.isShown()) {
                texts.add(view.getText().toString());
            }
        }
        return texts;
    }

    static <T> void collect(View view, Class<T> type, List<T> into) {
        // The view is checked before its children, so matches come in pre-order.
        if (type.isInstance(view)) {
            into.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, into);
            }
        }
    }

    static PopupMenu openMenu(SummaryActivity activity) {
        // Tapping the menu icon opens a PopupMenu, which the shadow reports as the latest one.
        activity.findViewById(R.id.m_menu_icon).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    /** Picks a menu item and returns the screen it starts, if any. */
    static Intent pickMenuItem(SummaryActivity activity, int id) {
        openMenu(activity).getMenu().performIdentifierAction(id, 0);
        settle(activity);
        return shadowOf(activity).getNextStartedActivity();
    }

    static Fragment dialog(SummaryActivity activity) {
        // Returns the first DialogFragment among the manager's fragments, or null when there is
        // none.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment) {
                return fragment;
            }
        }
        return null;
    }

    static List<String> items(AlertDialog dialog) {
        List<String> items = new ArrayList<>();
        // The items come from the dialog list's adapter in list order, matching the indexes that
        // `clickOnItem` uses.
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            items.add(dialog.getListView().getAdapter().getItem(i).toString());
        }
        return items;
    }
}
