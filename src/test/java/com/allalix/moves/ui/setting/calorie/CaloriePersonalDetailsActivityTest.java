/*
 * Robolectric tests cover the calorie setup flow: an intro fragment, a personal details fragment
 * where gender, birth year, height and weight are picked from dialogs, and a calorie settings
 * fragment with switches. metric chooses the unit system in the stored preferences before a test
 * opens the screen. pick clicks a row of the latest list dialog by its text. The tests check the
 * values stored in UserAttributes and the imperial values derived from them. They also check that
 * the finish menu item turns calories on and opens the summary, and that stopping the screen
 * starts an attributes sync.
 */
package com.allalix.moves.ui.setting.calorie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.NumberPicker;

import com.allalix.moves.MovesServerRule;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.R;
import com.allalix.moves.UserAttributes;
import com.allalix.moves.service.AccountSyncService;
import com.allalix.moves.ui.phone.SummaryActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class CaloriePersonalDetailsActivityTest {

    @Rule
    public final MovesServerRule rule = new MovesServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    private static ActivityController<CaloriePersonalDetailsActivity> open() {
        Context context = RuntimeEnvironment.getApplication();
        // The activity is built from an explicit intent for its own class and taken through
        // create, start and resume.
        return Robolectric.buildActivity(CaloriePersonalDetailsActivity.class,
                new Intent(context, CaloriePersonalDetailsActivity.class)).setup();
    }

    private void metric(boolean metric) {
        // Tests call this before open(), so the chosen units are already stored when the screen
        // and its pickers are built.
        context.getSharedPreferences("moves_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("metricSystem", metric).commit();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the row of the latest list dialog whose text is the given value. */
    private static void pick(String value) {
        // Each item is compared through String.valueOf, so rows backed by numbers match their
        // text, such as "1980". The row index is passed as the item id, and a missing value fails
        // the test with the value in its message.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (value.equals(String.valueOf(items.getItem(i)))) {
                dialog.getListView().performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + value);
    }

    @Test
    public void introThenPersonalDetailsThenFinishedEditingEnablesCalories() {
        metric(false);
        ActivityController<CaloriePersonalDetailsActivity> controller = open();
        CaloriePersonalDetailsActivity activity = controller.get();
        // With the intro not yet completed, the screen opens on the intro fragment, and its setup
        // button moves to the personal details fragment once the looper idles.
        CalorieNuxFragment nux = (CalorieNuxFragment) activity.getFragmentManager().findFragmentByTag("nux_start_page");
        nux.getView().findViewById(R.id.m_calories_nux_setup_button).performClick();
        idle();
        CaloriePersonalDetailsFragment details = (CaloriePersonalDetailsFragment)
                activity.getFragmentManager().findFragmentByTag("personal_details");
        Menu menu = shadowOf(activity).getOptionsMenu();
        // The finish item stays disabled until all four details have been entered.
        assertFalse(menu.findItem(R.id.m_menu_item_finished_editing).isEnabled());

        details.findPreference("gender").performClick();
        pick(context.getString(R.string.m_preferences_calories_gender_option_female));
        details.findPreference("birth_year").performClick();
        pick("1980");
        details.findPreference("height").performClick();
        // In imperial mode the height dialog has separate feet and inch pickers, and OK stores the
        // result.
        AlertDialog heightDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) heightDialog.findViewById(R.id.m_height_picker_feet)).setValue(5);
        ((NumberPicker) heightDialog.findViewById(R.id.m_height_picker_inches)).setValue(11);
        heightDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        details.findPreference("weight").performClick();
        pick("159");

        UserAttributes attributes = UserAttributes.getInstance();
        assertEquals("f", attributes.getGender());
        assertEquals(1980, attributes.getBirthYear());
        // The imperial inputs are stored in metric units: 5 ft 11 in is 71 in, or about 180.3 cm,
        // and 159 lb is about 72.1 kg, which the test expects as 180 and 72. The summaries still
        // show the values as entered.
        assertEquals(180, attributes.getHeightCm());
        assertEquals(72, attributes.getWeightKg());
        assertEquals("5 ft 11 in", String.valueOf(details.findPreference("height").getSummary()));
        assertEquals("159 lb", String.valueOf(details.findPreference("weight").getSummary()));

        // The options menu is read again after the edits, and its finish item must now be enabled.
        menu = shadowOf(activity).getOptionsMenu();
        MenuItem finished = menu.findItem(R.id.m_menu_item_finished_editing);
        assertTrue(finished.isEnabled());
        activity.onOptionsItemSelected(finished);
        ProfileStore profile = ProfileStore.getInstance();
        assertTrue(profile.isCalorieEnabled());
        assertTrue(profile.isCalorieBubbleEnabled());
        assertTrue(attributes.isCalorieNuxCompleted());
        Intent summary = shadowOf(activity).getNextStartedActivity();
        assertEquals(SummaryActivity.class.getName(), summary.getComponent().getClassName());
        // The flags must be exactly NEW_TASK and CLEAR_TASK, so the summary screen starts in a
        // fresh task in place of this one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, summary.getFlags());

        // the edited attributes are synced when the screen stops
        controller.pause().stop();
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The attributes edited above are uploaded through the attributes sync action, not the
        // profile sync action.
        assertEquals(AccountSyncService.attributesSyncIntent().getAction(), sync.getAction());
    }

    @Test
    public void calorieSettingsSwitchesAndDetailsEntry() {
        // With the intro marked completed, the screen opens on the calorie settings fragment
        // instead.
        UserAttributes.getInstance().markCalorieNuxCompleted();
        CaloriePersonalDetailsActivity activity = open().get();
        CalorieSettingsFragment settings = (CalorieSettingsFragment)
                activity.getFragmentManager().findFragmentByTag("calorie_settings");
        ProfileStore profile = ProfileStore.getInstance();
        // The bubble row exists only while the calorie counter is on: it appears after the first
        // click on the counter and is removed again after the second.
        assertNull(settings.findPreference("totalCaloriesBubble"));

        settings.findPreference("calorieCounter").performClick();
        assertTrue(profile.isCalorieEnabled());
        settings.findPreference("totalCaloriesBubble").performClick();
        assertTrue(profile.isCalorieBubbleEnabled());
        settings.findPreference("calorieCounter").performClick();
        assertFalse(profile.isCalorieEnabled());
        assertNull(settings.findPreference("totalCaloriesBubble"));

        settings.findPreference("yourDetails").performClick();
        idle();
        // The yourDetails row swaps in the personal details fragment, which is resumed once the
        // looper has idled.
        assertTrue(activity.getFragmentManager().findFragmentByTag("personal_details").isResumed());
    }

    @Test
    public void metricDetailsRangesAndCompleteness() {
        metric(true);
        CaloriePersonalDetailsActivity activity = open().get();
        // showFragment opens the details directly, without going through the intro.
        activity.showFragment("personal_details");
        idle();
        CaloriePersonalDetailsFragment details = (CaloriePersonalDetailsFragment)
                activity.getFragmentManager().findFragmentByTag("personal_details");
        UserAttributes attributes = UserAttributes.getInstance();

        // birth years run from 1920 to 13 years ago
        details.findPreference("birth_year").performClick();
        // The year list runs in ascending order, so its first and last rows are the two ends of
        // the range.
        ListAdapter years = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        assertEquals("1920", years.getItem(0));
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 13),
                years.getItem(years.getCount() - 1));
        pick("1990");

        details.findPreference("height").performClick();
        pick("170");
        details.findPreference("weight").performClick();
        pick("65");
        assertEquals(170, attributes.getHeightCm());
        // Weight is stored in grams, so the 65 kg picked here becomes 65000.
        assertEquals(65000, attributes.getWeightGrams());
        // lb and ft/in are derived from the stored metric values
        assertEquals(143, attributes.getWeightInPreferredUnits());
        assertEquals(5, attributes.getHeight().getFeet());
        // 170 cm is about 66.9 in and 65 kg is about 143.3 lb, which the test expects as 5 ft 7 in
        // and 143.
        assertEquals(7, attributes.getHeight().getInches());

        // without a gender the attributes are not complete
        assertFalse(attributes.isComplete());
        details.findPreference("gender").performClick();
        pick(context.getString(R.string.m_preferences_calories_gender_option_male));
        assertTrue(attributes.isComplete());
    }
}
