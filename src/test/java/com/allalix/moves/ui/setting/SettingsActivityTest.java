/*
 * Robolectric tests of the main settings screen reach its rows through the
 * NormalPreferenceFragment tagged "normal_preference". They check that toggles change the stored
 * profile and the daily alarm. They also check that leaving the screen starts a profile sync,
 * which runs against the stub server and keeps server-held fields. The rows shown depend on the
 * sensors, the experiment flag and a system property, so each test sets that state before it
 * builds its own activity.
 */
package com.allalix.moves.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.allalix.moves.MovesServerRule;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.TestApp;
import com.allalix.moves.service.AccountSyncService;
import com.allalix.moves.ui.phone.AccountStatusActivity;
import com.allalix.moves.ui.setting.calorie.CaloriePersonalDetailsActivity;
import com.allalix.moves.ui.setting.useoftime.UseOfTimeSettingsFragment;
import com.allalix.stubs.server.MovesServer;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Rule
    public final MovesServerRule rule = new MovesServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    private static NormalPreferenceFragment settings(SettingsActivity activity) {
        // The fragment is looked up by its tag; the result is null if it was never added and the
        // cast throws if a different fragment holds the tag.
        return (NormalPreferenceFragment) activity.getFragmentManager().findFragmentByTag("normal_preference");
    }

    @Test
    public void preferenceClicksChangeProfileAndNotificationScheduleAndSyncKeepsServerCampaigns() throws Exception {
        MovesServer.User user = rule.register();
        // The server-side profile gets a ratingCampaigns array that the client never sends, so the
        // later sync can show that server fields survive an upload.
        user.profile.add("ratingCampaigns", JsonParser.parseString("[{\"id\": \"rate1\"}]"));
        // battery saving needs the significant motion sensor
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_SIGNIFICANT_MOTION));
        ActivityController<SettingsActivity> controller =
                Robolectric.buildActivity(SettingsActivity.class).setup();
        NormalPreferenceFragment fragment = settings(controller.get());
        ProfileStore profile = ProfileStore.getInstance();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // The toggle is checked against whatever the starting value is, so the test does not
        // depend on the default unit system.
        boolean metric = profile.isMetricSystem();
        fragment.findPreference("metricSystem").performClick();
        assertEquals(!metric, profile.isMetricSystem());

        fragment.findPreference("batterySavingEnabled").performClick();
        // With the significant motion sensor present the battery saving row exists, and clicking
        // it sets a tracking priority of 2.
        assertEquals(2, profile.getTrackingPriority());

        fragment.findPreference("notifications.daily").performClick();
        // idleFor advances the looper clock by 300 ms, so tasks the toggle posts with a delay also
        // run, which idle() alone would not do. The first click turns daily notifications off and
        // cancels the alarm, and the second turns them on and schedules one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(profile.isDailyNotificationsEnabled());
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        fragment.findPreference("notifications.daily").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(profile.isDailyNotificationsEnabled());
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        // the changed profile is synced when the screen is left
        assertTrue(profile.isProfileDirty());
        controller.pause();
        // The shadow records the started service instead of running it, so the intent is captured
        // here and run explicitly below.
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AccountSyncService.profileSyncIntent().getAction(), sync.getAction());
        // the upload carries the preferences; the campaign the server holds beside them comes back
        context.startService(sync);
        // Running the sync service lets the upload reach the stub server, whose stored profile is
        // then checked for the toggled unit.
        TestApp.runStartedServices(null, AccountSyncService.class);
        assertEquals(!metric, user.profile.getAsJsonObject("preferences").getAsJsonObject("units")
                .get("metric").getAsBoolean());
        // The campaign placed on the server profile before the activity opened is now in the local
        // profile, so the sync merges it rather than dropping it.
        assertEquals("rate1", profile.getRatingCampaigns().get(0).optString("id"));
    }

    @Test
    public void entriesOpenAccountCaloriesAndUseOfTimeWhenEligible() {
        // The experiment flag is committed before the activity is built, so the time at work row
        // is present; the next test leaves it out and the row is absent.
        context.getSharedPreferences("moves_experiments", Context.MODE_PRIVATE).edit()
                .putInt("useoftime_exp1", 1).commit();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        NormalPreferenceFragment fragment = settings(activity);
        // without the sensor there is no battery saving row
        assertEquals(null, fragment.findPreference("batterySavingEnabled"));

        fragment.findPreference("account").performClick();
        assertEquals(AccountStatusActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        fragment.findPreference("calories").performClick();
        assertEquals(CaloriePersonalDetailsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        fragment.findPreference("time_at_work").performClick();
        // The fragment transaction started by the click commits on the main looper, so the looper
        // is idled before the fragment is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull((UseOfTimeSettingsFragment) activity.getFragmentManager().findFragmentByTag("time_at_work"));
    }

    @Test
    public void useOfTimeEntriesAreHiddenWhenNotEligible() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(null, settings(activity).findPreference("time_at_work"));
        assertNotNull(settings(activity).findPreference("calories"));
    }

    @Test
    public void developerEntryOpensDeveloperSettingsInTestModeOnly() {
        assertEquals(null, settings(Robolectric.buildActivity(SettingsActivity.class).setup().get())
                .findPreference("developer"));

        // The property is set before the activity is built, since that is when the row list is
        // made, and the finally block clears it so later tests in the same JVM do not see it.
        System.setProperty("moves.environment", "test");
        try {
            SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            settings(activity).findPreference("developer").performClick();
            assertEquals(DeveloperSettingsActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        } finally {
            System.clearProperty("moves.environment");
        }
    }
}
