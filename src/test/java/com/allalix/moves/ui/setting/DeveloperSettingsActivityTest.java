/*
 * Robolectric tests drive the developer settings screen by clicking rows of its preference list.
 * They then check the effects on the stored profile, the database, toasts, started activities and
 * services, and scheduled alarms. setUp stores a registration before the activity is built, so
 * each test starts from a screen for an existing user. click finds a row by preference key and
 * idles the main looper so that click handlers and posted work have run. enterText builds on click
 * for text preferences, and await polls for results that background work posts back to the main
 * thread.
 */
package com.allalix.moves.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.util.Base64;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.allalix.moves.MovesServerRule;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.database.DatabaseHelper;
import com.allalix.moves.database.SummaryTable;
import com.allalix.moves.service.AccountSyncService;
import com.allalix.moves.service.ActivityNotificationService;
import com.allalix.moves.ui.developer.CollectionsActivity;
import com.allalix.moves.ui.developer.DailySummariesActivity;
import com.allalix.moves.ui.developer.DeviceFeaturesActivity;
import com.allalix.moves.ui.developer.PipelineResultActivity;
import com.allalix.moves.ui.developer.PlacesActivity;
import com.allalix.moves.ui.developer.SegmentsActivity;
import com.allalix.trace.PipelineFacade;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class DeveloperSettingsActivityTest {

    @Rule
    public final MovesServerRule rule = new MovesServerRule();

    private Application app;
    private DeveloperSettingsActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // a registered user, as developer settings edit the registration
        ProfileStore.getInstance().storeRegistration(new JSONObject().put("status", "OK").put("userId", 7)
                .put("authKey", "secret").put("created", System.currentTimeMillis() - 3 * 86400000L));
        // The activity is built only after the registration is stored, so the screen is created
        // with that user already in the profile; setup() takes it through create, start and
        // resume.
        activity = Robolectric.buildActivity(DeveloperSettingsActivity.class).setup().get();
    }

    private static void idle() {
        // Runs the tasks already queued on the main looper, so handlers posted by a click or a
        // dialog button have run before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the row of the preference with the given key in the screen's list. */
    private void click(String key) {
        // Rows that are not a Preference, such as headers, are skipped by the instanceof test, and
        // the first row whose key matches wins. performItemClick with a null view goes through the
        // list's item click listener, as a tap would.
        ListView list = activity.getListView();
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof Preference && key.equals(((Preference) rows.getItem(i)).getKey())) {
                list.performItemClick(null, i, rows.getItemId(i));
                idle();
                return;
            }
        }
        // An unknown key fails the test with the key in the message, instead of a later assertion
        // failing for no clear reason.
        throw new AssertionError("no row " + key);
    }

    /**
     * The key must name an EditTextPreference, or the cast throws. getDialog is only non-null
     * after click has opened the dialog, so the click has to come first; the positive button then
     * commits the text.
     */
    private void enterText(String key, String text) {
        click(key);
        EditTextPreference preference = (EditTextPreference) activity.findPreference(key);
        preference.getEditText().setText(text);
        ((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Waits for a background task to hand its result to the main thread. */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times with a 25 ms sleep, about 5 seconds in all, and idles the looper
        // each round so a posted result is delivered; the final assertion fails the test if the
        // condition never became true.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private String nextActivity() {
        // getNextStartedActivity takes the oldest started intent not yet read, so in a loop each
        // call sees the activity from the latest click, provided each click starts exactly one; it
        // throws if none was started.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void editUserServerAndCreatedDate() throws Exception {
        ProfileStore profile = ProfileStore.getInstance();
        profile.getBasicAuthHeader(); // built and cached for the user before the edit
        // The user id row opens a dialog whose custom view is a LinearLayout with the id field as
        // its first child and the auth key field as its second; both are filled before OK is
        // pressed.
        click("m_preference_developer_user_id");
        LinearLayout fields = (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((EditText) fields.getChildAt(0)).setText("42");
        ((EditText) fields.getChildAt(1)).setText("password");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("42", profile.getUserId());
        assertEquals("password", profile.getAuthKey());
        // requests now authenticate as the new user
        assertEquals("Basic " + Base64.encodeToString("42:password".getBytes(), Base64.NO_WRAP), profile.getBasicAuthHeader());
        assertTrue(activity.findPreference("m_preference_developer_user_id").getSummary().toString().contains("42"));

        enterText("m_preference_developer_user_server", "http://127.0.0.1:8080");
        assertEquals("http://127.0.0.1:8080", profile.getServer());
        enterText("m_preference_developer_user_created", "20140315");
        // The entered yyyyMMdd string is parsed here to local midnight in milliseconds, and the
        // stored created time must equal that value exactly.
        assertEquals(new SimpleDateFormat("yyyyMMdd").parse("20140315").getTime(), (long) profile.getCreated());
    }

    @Test
    public void databaseReportBackupSensorDelayAndDeveloperScreens() throws Exception {
        final Preference report = activity.findPreference("developer.data.report");
        // The report summary is filled in by background work, so the test waits until it holds the
        // count line expected for the empty summary table.
        await(() -> report.getSummary() != null && report.getSummary().toString().contains("dsummary: 0 records"));

        click("developer.backup");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Backup completed. See data directory for moves.db", ShadowToast.getTextOfLatestToast());
        // The backup is checked both by its toast text and by the moves.db file it leaves in the
        // external storage directory.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "moves.db").exists());

        // the sensor delay test measures the accelerometer (about 3 s without events)
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        click("collector.motion.detect_sensor_delay");
        // The backup toast stays the latest until the delay result replaces it, so the text is
        // never null here and the wait ends only when the new toast appears.
        await(() -> ShadowToast.getTextOfLatestToast().startsWith("delay: "));

        // Each pair holds a row key and the class of the activity that clicking it must start; the
        // loop clicks each in turn and checks the next started activity.
        String[][] screens = {
                {"developer.collections", CollectionsActivity.class.getName()},
                {"developer.summaries", DailySummariesActivity.class.getName()},
                {"developer.segments", SegmentsActivity.class.getName()},
                {"developer.pipelineResults", PipelineResultActivity.class.getName()},
                {"developer.places", PlacesActivity.class.getName()},
                {"developer.deviceFeatures", DeviceFeaturesActivity.class.getName()}};
        for (String[] screen : screens) {
            click(screen[0]);
            assertEquals(screen[1], nextActivity());
        }
    }

    @Test
    public void tokenWipeSyncsNotificationsPredictionAndTerms() throws Exception {
        ProfileStore profile = ProfileStore.getInstance();
        // commit writes the token synchronously, so it is stored before the click that shows it in
        // a toast.
        app.getSharedPreferences("moves_prefs", Context.MODE_PRIVATE).edit().putString("gcm.token", "token-1").commit();
        click("developer.user.gcm");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("GCM token: token-1"));

        ContentValues summary = new ContentValues();
        summary.put("data", "{}");
        // One summary row is inserted so that the clean action has data to remove, and the count
        // afterwards shows it ran.
        SummaryTable.insertSummary(DatabaseHelper.getInstance().getWritableDatabase(), "20160101", summary);
        click("developer.data.clean");
        assertEquals(0, SummaryTable.countSummaries(DatabaseHelper.getInstance().getReadableDatabase()));

        click("developer.forceSync");
        // Started services are read in order, so this call sees the service started by the
        // forceSync click.
        assertEquals(AccountSyncService.historySyncIntent().getAction(), shadowOf(app).getNextStartedService().getAction());
        click("developer.forceSyncProfileAndAttr");
        // The profile is flagged dirty by the click, and the started service carries the
        // profile-and-attributes sync action.
        assertTrue(profile.isProfileDirty());
        assertEquals(AccountSyncService.profileAndAttributesSyncIntent().getAction(),
                shadowOf(app).getNextStartedService().getAction());

        click("developer.dailyNotification");
        // The shadow AlarmManager must hold exactly one alarm after the daily notification row is
        // clicked.
        assertEquals(1, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
        click("developer.notifyRecords");
        Intent records = shadowOf(app).getNextStartedService();
        assertEquals(ActivityNotificationService.class.getName(), records.getComponent().getClassName());

        // The pipeline is initialised before the click that runs the hotspot prediction, whose
        // success toast is then checked.
        PipelineFacade.initialize();
        click("developer.predictHotspots");
        assertEquals("Prediction done", ShadowToast.getTextOfLatestToast());

        int accepted = profile.getTermsAcceptedVersion();
        click("developer.fakeNewTerms");
        // The fake terms version is one above the accepted version and never below 1; for example,
        // an accepted version of 3 gives 4, while 0 or any negative value gives 1.
        assertEquals(Math.max(accepted + 1, 1), profile.getTermsVersion());
    }
}
