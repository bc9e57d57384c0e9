/*
 * Preference screen that writes defaults from two XML resources into the private "moves_prefs"
 * file, shows the normal preferences and routes clicks and value changes to app actions. Clicks on
 * info keys open web pages; developer keys open developer list activities or run actions such as
 * backup, data deletion, settings reset and notification scheduling. Value changes go through
 * AppSettings and EventDispatcher to start or stop tracking, switch the profile's units, change
 * the server or queue notification work. bindDeveloperUserPreferences needs the developer keys on
 * the screen, because bindPreferenceSummary throws for a missing key.
 */
package com.allalix.moves.ui.phone;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.format.DateUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.allalix.moves.AppSettings;
import com.allalix.moves.DrawableRes;
import com.allalix.moves.EventDispatcher;
import com.allalix.moves.SenderConfig;
import com.allalix.moves.StringRes;
import com.allalix.moves.XmlRes;
import com.allalix.moves.log.Logger;
import com.allalix.moves.net.ServerService;
import com.allalix.moves.util.IntentFormatter;
import com.allalix.moves.provider.MovesContract;
import com.allalix.moves.ui.helper.ActivityHelper;
import com.allalix.moves.ui.developer.CollectionsActivity;
import com.allalix.moves.ui.developer.DailySummariesActivity;
import com.allalix.moves.ui.developer.DeviceFeaturesActivity;
import com.allalix.moves.ui.developer.PlacesActivity;
import com.allalix.moves.ui.developer.SegmentsActivity;
import com.allalix.moves.ui.model.ProfileModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;

@SuppressWarnings("deprecation")
public class SettingsActivity extends SherlockPreferenceActivity {
    
    static final String TAG = Logger.tag(SettingsActivity.class);
    
    /**
     * syncManager and store are set from EventDispatcher.getInstance in onCreate, before any bound
     * listener can fire.
     */
    EventDispatcher syncManager;
    AppSettings store;
    private ActivityHelper activityHelper;
    /**
     * Created along with the activity, so it posts to the main thread's looper.
     */
    private Handler handler = new Handler();
    
    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        actionBar.b(true);
        actionBar.a(DrawableRes.m_ic_actionbar_dark);
        actionBar.a(false);
        
        syncManager = EventDispatcher.getInstance(this);
        store = syncManager.getSettings();
        
        activityHelper = new ActivityHelper(this);
        
        PreferenceManager pm = getPreferenceManager();
        // Name and mode must be set before addPreferencesFromResource, so that the preferences
        // read and write "moves_prefs" instead of the default shared preferences.
        pm.setSharedPreferencesName("moves_prefs");
        pm.setSharedPreferencesMode(MODE_PRIVATE);
        
        // With readAgain false, defaults are written only while the default-values flag is unset,
        // so values the user has already chosen are kept.
        PreferenceManager.setDefaultValues(this, "moves_prefs", MODE_PRIVATE, XmlRes.m_preferences_normal, false);
        PreferenceManager.setDefaultValues(this, "moves_prefs", MODE_PRIVATE, XmlRes.m_preferences_developer, false);
        
        if (SenderConfig.INSTANCE.isEnabled()) {
        }
        addPreferencesFromResource(XmlRes.m_preferences_normal);
        // Must follow addPreferencesFromResource, because bindPreference looks each key up on the
        // loaded screen and throws if it is missing.
        bindListeners();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        activityHelper.onResume();
        // Resume is reported to EventDispatcher after the helper; pause is reported before
        // super.onPause.
        EventDispatcher.activityResumed(this);
    }
    
    @Override
    public void onPause() {
        EventDispatcher.activityPaused(this);
        super.onPause();
    }
    
    @Override
    protected void onStop() {
        activityHelper.onStop();
        super.onStop();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The helper gets the first chance, and the superclass sees the item only when the helper
        // declines.
        return activityHelper.onOptionsItemSelected(item) ? true : super.onOptionsItemSelected(item);
    }
    
    private void bindListeners() {
        bindPreference("trackingEnabled", null, changeListener);
        bindPreference("metricSystem", null, changeListener);
        bindPreference("notifications.daily", null, changeListener);
    }
    
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        String key = preference.getKey();
        boolean handled = false;
        if ("info.faq".equals(key)) {
            startActivity(IntentFormatter.createWebIntent(
                    this,
                    getString(StringRes.m_url_faq),
                    getString(StringRes.m_activity_title_faq)));
            handled = true;
        } else if ("info.privacy".equals(key)) {
            startActivity(IntentFormatter.createWebIntent(
                    this,
                    getString(StringRes.m_url_privacy),
                    getString(StringRes.m_activity_title_privacy)));
            handled = true;
        } else if ("info.termsOfUse".equals(key)) {
            startActivity(IntentFormatter.createWebIntent(
                    this,
                    getString(StringRes.m_url_terms),
                    getString(StringRes.m_activity_title_terms)));
            handled = true;
        } else if ("developer.backup".equals(key)) {
            backupData();
            handled = true;
        } else if ("developer.collections".equals(key)) {
            startActivity(new Intent(this, CollectionsActivity.class));
            handled = true;
        } else if ("developer.summaries".equals(key)) {
            startActivity(new Intent(this, DailySummariesActivity.class));
            handled = true;
        } else if ("developer.segments".equals(key)) {
            startActivity(new Intent(this, SegmentsActivity.class));
            handled = true;
        } else if ("developer.places".equals(key)) {
            startActivity(new Intent(this, PlacesActivity.class));
            handled = true;
        } else if ("developer.user.export".equals(key)) {
            exportUser();
            handled = true;
        } else if ("developer.user.import".equals(key)) {
            importUser();
            handled = true;
        } else if ("developer.data.clean".equals(key)) {
            cleanData();
            handled = true;
        } else if ("developer.user.gcm".equals(key)) {
            showGcmToken();
        } else if ("developer.crash".equals(key)) {
            crashApp();
        } else if ("developer.deviceFeatures".equals(key)) {
            startActivity(new Intent(this, DeviceFeaturesActivity.class));
        } else if ("developer.reset".equals(key)) {
            resetData();
        } else if ("developer.data.report".equals(key)) {
            sendDataReport(preference);
        } else if ("developer.dailyNotification".equals(key)) {
            toggleDailyNotification();
        } else if ("developer.weeklyNotification".equals(key)) {
            toggleWeeklyNotification();
        } else if ("developer.failOnError".equals(key)) {
            // Each click flips the global Logger fail-on-error flag.
            Logger.setFailOnError(!Logger.isFailOnError());
        }
        return handled;
    }
    
    private void backupData() {
        new BackupDataOperation(this).execute();
    }
    
    private void exportUser() {}
    
    private void importUser() {}
    
    private void cleanData() {
        // Deletes through MovesContract with this activity's resolver and then shows the same
        // short toast, whatever was removed.
        MovesContract.deleteAllData(getContentResolver());
        Toast.makeText(this, "All data removed", Toast.LENGTH_SHORT).show();
    }
    
    private void resetData() {
        // Clears the values AppSettings holds and commits the change.
        store.clear().commit();
    }
    
    /**
     * Fills the developer user summaries with the current user id, creation time, server and
     * secret. It also binds the sensor-delay preference and starts a data report for
     * developer.data.report. Each key must exist on the current screen, or
     * IllegalArgumentException is thrown.
     */
    final void bindDeveloperUserPreferences() {
        bindPreferenceSummary(
                "m_preference_developer_user_id",
                clickListener, null, null,
                StringRes.m_preferences_developer_category_user_id_summary,
                store.getUserId());
        // A missing creation time is shown as time 0, formatted as local date and time.
        Long createdAt = store.getUserCreated();
        bindPreferenceSummary(
                "m_preference_developer_user_created",
                null, changeListener, null,
                StringRes.m_preferences_developer_category_user_created_summary,
                DateUtils.formatDateTime(this,
                        createdAt != null ? createdAt : 0L,
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
        bindPreferenceSummary(
                "m_preference_developer_user_server",
                null, changeListener, null,
                StringRes.m_preferences_developer_category_user_server_summary,
                store.getServer());
        bindPreferenceSummary(
                "m_preference_developer_user_secret",
                null, null, null,
                StringRes.m_preferences_developer_category_user_secret_summary,
                store.getUserSecret());
        bindPreference("collector.motion.detect_sensor_delay", null, changeListener);
        sendDataReport(findPreference("developer.data.report"));
    }
    
    private Preference bindPreference(String key, OnPreferenceClickListener click, OnPreferenceChangeListener change) {
        // A summaryRes of -1 means no summary is set, so the summary from the XML stays.
        return this.bindPreferenceSummary(key, click, change, null, -1);
    }
    
    /**
     * Looks the preference up by key, formats its summary with getString(summaryRes, summaryArgs)
     * unless summaryRes is -1, and sets only the listeners that are non-null, so passing null
     * leaves any earlier listener in place. The extra argument is not read.
     */
    private Preference bindPreferenceSummary(
            String name,
            OnPreferenceClickListener click,
            OnPreferenceChangeListener change,
            Object extra,
            int summaryRes,
            Object... summaryArgs) {
        Preference preference = findPreference(name);
        if (preference == null) {
            throw new IllegalArgumentException(
                    "no such property: " + name);
        }
        if (summaryRes != -1) {
            preference.setSummary(getString(summaryRes, summaryArgs));
        }
        if (click != null) {
            preference.setOnPreferenceClickListener(click);
        }
        if (change != null) {
            preference.setOnPreferenceChangeListener(change);
        }
        return preference;
    }
    
    /**
     * Field initializers run during construction, before onCreate calls bindListeners, so both
     * listeners are non-null when they are bound.
     */
    private OnPreferenceClickListener clickListener =
            new OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference preference) {
            return handlePreferenceClick(preference);
        }
    };
    
    private OnPreferenceChangeListener changeListener =
            new OnPreferenceChangeListener() {
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            return handlePreferenceChange(preference, newValue);
        }
    };
    
    /**
     * Returns true on every path, so the preference stores each new value even when no branch acts
     * on it. For trackingEnabled, only a Boolean value triggers an action.
     */
    private boolean handlePreferenceChange(Preference preference, Object newValue) {
        String name = preference.getKey();
        if ("trackingEnabled".equals(name)) {
            if (Boolean.TRUE.equals(newValue)) { // enabled
                store.setTrackingEnabled(true).commit();
                syncManager.startTracking(true);
            } else if (Boolean.FALSE.equals(newValue)) { // disabled
                store.setTrackingEnabled(false).commit();
                syncManager.stopTracking("pref-change");
            }
            
        } else if ("collector.motion.detect_sensor_delay".equals(name)) {
            if ((Boolean) newValue) {
                // Only a true value starts ResetSensorCallback.
                new ResetSensorCallback(this, this, 1).execute(20);
            }
        } else if ("m_preference_developer_user_created".equals(name)) {
            String newSummary = ((String) newValue);
            try {
                // Parses an eight-digit year-month-day string in the default time zone, giving
                // local midnight of that day; text that does not parse is rethrown as
                // IllegalArgumentException out of the listener.
                long time = new SimpleDateFormat("yyyyMMdd")
                .parse(newSummary).getTime();
                store.setUserCreated(time);
            } catch (ParseException pe) {
                throw new IllegalArgumentException(
                        "could not parse summary date from: " + newSummary, pe);
            }
        } else if ("m_preference_developer_user_server".equals(name)) {
            String newServer = (String) newValue;
            store.setServer(newServer);
            // ServerService configuration is reset after the new server is stored.
            ServerService.resetConfig();
        }
        
        else if ("metricSystem".equals(name)) {
            // Read-modify-write on the profile: only units.metrics changes before commitAndSync
            // stores it.
            ProfileModel profile = store.getProfile();
            profile.preferences.units.metrics = (Boolean)newValue;
            store.setProfile(profile).commitAndSync();
        }
        
        else if ("notifications.daily".equals(name)) {
            final boolean enable = (Boolean)newValue;
            // Posted with a 200 ms delay, so the listener returns and the preference saves its new
            // value before the task runs.
            handler.postDelayed(new DailyNotificationTask(this, enable), 200);
        }
        
        return true;
    }
    
    private boolean handlePreferenceClick(Preference preference) {
        // Only the user id preference reacts, and true consumes every click.
        if ("m_preference_developer_user_id".equals(
                preference.getKey())) { // show edit user dialog
            showEditUserDialog();
        }
        return true;
    }
    
    private void showEditUserDialog() {
        // Two plain text fields are stacked vertically. "Change" passes both to
        // ChangeUserClickListener, and "Cancel" only dismisses the dialog.
        EditText userId = new EditText(this);
        EditText server = new EditText(this);
        LinearLayout editLayout = new LinearLayout(this);
        editLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        editLayout.setOrientation(LinearLayout.VERTICAL);
        editLayout.addView(userId);
        editLayout.addView(server);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("New user id and password")
        .setTitle("Edit user")
        .setCancelable(true)
        .setView(editLayout)
        .setNegativeButton("Cancel", null)
        .setPositiveButton("Change", new ChangeUserClickListener(this, userId, server));
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    private void showGcmToken() {
        // The token is logged, then shown with its formatted creation time in a long toast.
        final String token = store.getGcmToken();
        Logger.log(TAG, "GCM token: " + token);
        Toast.makeText(
                this,
                "GCM token: " + token + ", created: " + DateUtils.formatDateTime(this,
                        store.getGcmTokenCreated(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME),
                Toast.LENGTH_LONG).show();
    }
    
    private void crashApp() {
        // crash the application
        throw new IllegalStateException("Crashing app on purpose from Developer Settings");
    }
    
    private void sendDataReport(Preference preference) {
        // Also started from bindDeveloperUserPreferences with the developer.data.report
        // preference.
        new ReportStatistics(this, preference).execute();
    }
    
    private void toggleDailyNotification() {
        // Clears the last daily notification time before refreshing and scheduling, so the next
        // schedule pass sees no earlier notification.
        store.setLastDailyNotification(null).commit();
        syncManager.refresh();
        syncManager.schedule(20);
    }
    
    private void toggleWeeklyNotification() {}
    
}
