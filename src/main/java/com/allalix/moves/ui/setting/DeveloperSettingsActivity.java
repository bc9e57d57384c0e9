/*
 * Developer-only preference screen that shows account and build details and runs maintenance,
 * sync, notification and debugging actions. onCreate points the PreferenceManager at the private
 * "moves_prefs" file, inflates the developer XML and calls refreshSummaries. That fills summaries
 * from the ProfileStore singleton, wires this activity as click and change listener for the bound
 * keys and starts a DatabaseReportTask. Taps are dispatched by key string in
 * onPreferenceTreeClick, and editable fields go through onPreferenceChange. The user id row opens
 * a dialog whose EditUserClickListener writes the new user and calls refreshSummaries again.
 */
package com.allalix.moves.ui.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.format.DateUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.allalix.moves.MovesApplication;
import com.allalix.moves.R;
import com.allalix.moves.api.MovesApiProvider;
import com.allalix.moves.database.DatabaseHelper;
import com.allalix.moves.database.ReportsTable;
import com.allalix.moves.database.SummaryTable;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.util.AppInfo;
import com.allalix.moves.util.DateHelper;
import com.allalix.moves.util.IoUtil;
import com.allalix.moves.service.AccountSyncService;
import com.allalix.moves.service.ActivityNotificationService;
import com.allalix.moves.ui.developer.CollectionsActivity;
import com.allalix.moves.ui.developer.DailySummariesActivity;
import com.allalix.moves.ui.developer.DeviceFeaturesActivity;
import com.allalix.moves.ui.developer.PipelineResultActivity;
import com.allalix.moves.ui.developer.PlacesActivity;
import com.allalix.moves.ui.developer.SegmentsActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DeveloperSettingsActivity extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

	/**
	 * Package-visible so DatabaseReportTask can log under the same tag.
	 */
	final static String logTag = LogHelper.tagFor(DeveloperSettingsActivity.class);
	
	/**
	 * Package-visible so EditUserClickListener can set a new user through the same ProfileStore
	 * instance.
	 */
	ProfileStore userStore = ProfileStore.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        PreferenceManager preferenceManager = getPreferenceManager();
        // Name and mode are set before addPreferencesFromResource so the inflated preferences read
        // and write "moves_prefs" instead of the default shared preferences file.
        preferenceManager.setSharedPreferencesName("moves_prefs");
        preferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE);

		addPreferencesFromResource(R.xml.m_preferences_developer);
		refreshSummaries();
	}
	
	/**
	 * Package-private because EditUserClickListener re-runs it after a user change. Each
	 * bindPreference call throws IllegalArgumentException if its key is missing from the inflated
	 * XML, so renaming a key in only one place crashes the screen on open.
	 */
	final void refreshSummaries() {
		bindPreference("m_preference_developer_user_id",
								   R.string.m_preferences_developer_category_user_id_summary,
								   userStore.getUserId());
		
		// A missing creation time falls back to 0, so the summary shows the epoch date instead of
		// failing on unboxing.
		Long created = userStore.getCreated();
		bindPreference("m_preference_developer_user_created",
								   R.string.m_preferences_developer_category_user_created_summary,
								   DateUtils.formatDateTime(this, created != null ? created : 0, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
		
		bindPreference("m_preference_developer_user_server",
								   R.string.m_preferences_developer_category_user_server_summary,
								   userStore.getServer());
		
		// The summary shows the stored auth key exactly as ProfileStore returns it.
		bindPreference("m_preference_developer_user_secret",
				                   R.string.m_preferences_developer_category_user_secret_summary,
								   userStore.getAuthKey());
		
		// A summaryRef of -1 skips the summary but still registers this activity as listener,
		// which onPreferenceChange needs for the sensor-delay toggle.
		bindPreference("collector.motion.detect_sensor_delay", -1);
		
		Preference preference = findPreference("developer.data.report");
		// The report runs asynchronously, so this row's summary updates once the counts arrive.
		// Each call to refreshSummaries starts another task.
		runDatabaseReport(preference);
		
		preference = findPreference("about");
		showBuildSummary(preference);
	}

	/**
	 * Keys in the first chain keep handled true, so the framework does nothing further. Every key
	 * reaching the final else, including unknown ones, returns false and gets default handling,
	 * such as toggling a checkbox or following the preference's intent.
	 */
	@SuppressWarnings("deprecation")
	@Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
    	boolean handled = true;
    	final String key = preference.getKey();
    	if ("developer.backup".equals(key)) {
    		runBackup();
    	} else if ("developer.collections".equals(key)) {
    		startActivity(new Intent(this, CollectionsActivity.class));
    	} else if ("developer.summaries".equals(key)) {
    		startActivity(new Intent(this, DailySummariesActivity.class));
    	} else if ("developer.segments".equals(key)) {
    		startActivity(new Intent(this, SegmentsActivity.class));
    	} else if ("developer.pipelineResults".equals(key)) {
    		startActivity(new Intent(this, PipelineResultActivity.class));
    	} else if ("developer.places".equals(key)) {
    		startActivity(new Intent(this, PlacesActivity.class));
    	} else if ("developer.user.export".equals(key)) {
    		exportUserData();
    	} else if ("developer.user.import".equals(key)) {
    		importUserData();    		   
    	} else if ("developer.user.gcm".equals(key)) {
    		showGcmToken();
    	} else if ("developer.data.clean".equals(key)) {
    		cleanAllData();
    	} else {
    		if ("developer.crash".equals(key)) {
    			crashApp();
    		} else if ("developer.forceSync".equals(key)) {
    			Intent intent = AccountSyncService.historySyncIntentWithInterval(0L);
    			startService(intent);
    			final String msg = "Start syncing";
    			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    		} else if ("developer.forceSyncProfileAndAttr".equals(key)) {
    			userStore.markProfileDirty().saveAsync();
    			final Intent intent = AccountSyncService.profileAndAttributesSyncIntent();
    			startService(intent);
    			final String msg = "Start syncing";
    			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    		} else if (("developer.deviceFeatures").equals(key)) {
    			startActivity(new Intent(this, DeviceFeaturesActivity.class));
    		} else if (("developer.reset").equals(key)) {
    			resetData();
    		} else if (("developer.data.report").equals(key)) {
    			runDatabaseReport(preference);
    		} else if (("developer.dailyNotification").equals(key)) {
    			sendDailyNotification();
    		} else if (("developer.weeklyNotification").equals(key)) {
    			sendWeeklyNotification();
    		} else if (("developer.failOnError").equals(key)) {
    			 // Flips LogHelper's fail-on-error flag on each tap. The tap still returns false,
    			 // so default handling also runs.
    			 LogHelper.setFailOnError(!LogHelper.isFailOnError());
    		} else if (("developer.clear.records").equals(key)) {
    			clearRecords();
    		} else if (("developer.notifyRecords").equals(key)) {
    			notifyRecords();
    		} else if (("developer.predictHotspots").equals(key)) {
    			predictHotspots();
    		} else if (("developer.copyPipelineDataToSDCard").equals(key)) {
    		    copyPipelineDataToSdCard();
    		} else if (("developer.fakeNewTerms").equals(key)) {
    			// fake new term check
                fakeNewTerms();
    		}
    		// these actions leave the click to the default handling
            handled = false;
        }
    	return handled;
    }
	
	/**
	 * Registered by bindPreference. Only the user id row opens the edit dialog and returns true;
	 * every other bound key returns false.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		boolean handled = false;
		final String key = preference.getKey();
		if ("m_preference_developer_user_id".equals(key)) {
			 showEditUserDialog();
			 handled = true;
		}
		return handled;
	}

	/**
	 * Also registered by bindPreference. Returning true lets the framework store newValue, while a
	 * key not matched here returns false, so that change is not applied.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean handled = false;
		final String key = preference.getKey();
		if ("collector.motion.detect_sensor_delay".equals(key)) {
			// The cast expects a Boolean from a two-state preference; a null value would throw
			// NullPointerException on unboxing.
			Boolean progress = (Boolean) newValue;
			if (progress) {
				// Switching on starts a SensorDelayTask for sensor type 1 with 20 samples.
				// Switching off only lets the new value be stored.
				int samples = 20;
				SensorDelayTask task = new SensorDelayTask(this, 1);
				task.execute(samples);
			}
			handled = true;
		} else if ("m_preference_developer_user_created".equals(key)) {
			String dateStr = (String) newValue;
			try {
				// The new value must be in yyyyMMdd form and is parsed to midnight of that day in
				// the device time zone. Text that does not parse throws IllegalArgumentException
				// out of the listener.
				DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
				long time = dateFormat.parse(dateStr).getTime();
				userStore.setCreated(time);
				handled = true;
			} catch (ParseException e) {
				throw new IllegalArgumentException("could not parse summary date from: " + dateStr, e);
			}
		} else if ("m_preference_developer_user_server".equals(key)) {
			String server = (String) newValue;
			userStore.setServer(server);
			// The reset is called after the new server is stored, so it already sees the updated
			// value.
			MovesApiProvider.reset();
			handled = true;
		}
		return handled;
	}
	
	private void runDatabaseReport(Preference preference) {
		DatabaseReportTask task = new DatabaseReportTask(this, preference);
		task.execute();
	}
	
	private void sendDailyNotification() {
		// The stored last daily-notification value is cleared and committed first. Only then are
		// existing daily notifications unscheduled and a new one scheduled with argument 5.
		userStore.setDailyNotificationLast(null).commitChanges();
		ActivityNotificationService.unscheduleDailyNotifications();
		ActivityNotificationService.scheduleDailyNotification(5);
	}
	
	private void sendWeeklyNotification() {
	}
	
	private void clearRecords() {
		DatabaseHelper dbHelper = DatabaseHelper.getInstance();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Deletes only the report stored under the "records" key, using a writable database on the
		// calling thread.
		ReportsTable.deleteReport(db, "records");
	}

	private void notifyRecords() {
		// The date is yesterday, formatted the way SummaryTable formats its dates, so the
		// records-update intent refers to the same date string the summaries use.
		Date date = DateHelper.yesterday();
		String dateString = SummaryTable.formatDate(date);
		Intent intent = ActivityNotificationService.buildRecordsUpdateIntent(this, dateString, true);
		
		startService(intent);
	}
	
	private void runBackup() {
		BackupTask task = new BackupTask(this);
		task.execute();
	}
	
	private void exportUserData() {
	}
	
	private void importUserData() {
	}
	
	private void showGcmToken() {
        String msg = "GCM token: " + userStore.getGcmToken() 
            + ", created: " + DateUtils.formatDateTime(this, userStore.getGcmRegisteredTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	private void cleanAllData() {
		// Runs DatabaseHelper.clearAll on the main thread, then confirms with a short toast.
		DatabaseHelper.clearAll();
		Toast.makeText(this, "All data removed", Toast.LENGTH_SHORT).show();
	}
	
	private void resetData() {
		userStore.clearTransientKeys()
		         .commitChanges();
	}
	
	private void crashApp() {
		// Throws on the main thread, so the process ends through the usual uncaught-exception
		// path.
		throw new IllegalStateException("Crashing app on purpose from Developer Settings");
	}
	
	private void fakeNewTerms() {
		int acceptedVersion = userStore.getTermsAcceptedVersion();
        // The new version is one above the accepted one but at least 1. For example, accepted 3
        // gives 4, and accepted 0 or -1 gives 1.
        int newVersion = Math.max(acceptedVersion + 1, 1);
        Calendar now = Calendar.getInstance();
        try {
            // Builds {"preferences":{"features":{"termsVersion":n,"termsNotifyDate":now in ISO
            // form,"termsNotifyPeriod":10}}}, sets it as the profile and saves it asynchronously.
            JSONObject features = new JSONObject().put("preferences",
                    new JSONObject().put("features",
                            new JSONObject().put("termsVersion", newVersion)
                                    .put("termsNotifyDate", DateHelper.formatIso(now.getTime()))
                                    .put("termsNotifyPeriod", 10)));
            userStore.setProfile(features).saveAsync();
            final String msg = "Set new terms version to: " + newVersion + ", accepted: " + acceptedVersion;
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
            LogHelper.logErrorMessage(logTag, "failed creating fake terms change");
        }
	}

    private void predictHotspots() {
        // The analysis is posted to the application's Handler instead of running inline.
        // PredictHotspotsRunnable shows its own toast when done.
        MovesApplication.getHandler().post(new PredictHotspotsRunnable(this));
    }

    private void copyPipelineDataToSdCard() {
        final File from = getFilesDir();
        // Copies the whole internal files directory into a "moves_dump" folder at the root of
        // external storage, overwriting files of the same name.
        final File to = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "moves_dump");
        copyDirectory(from, to);
    }
	
	private void showEditUserDialog() {
		
		// The fields have no hints or input types; EditUserClickListener tells them apart only by
		// which reference it was given.
		EditText userIdInput = new EditText(this);
		EditText passwordInput = new EditText(this);
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		LinearLayout layout = new LinearLayout(this);
		layout.setLayoutParams(layoutParams);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(userIdInput);
		layout.addView(passwordInput);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("New user id and password")
			   .setTitle("Edit user")
			   .setCancelable(true)
			   .setView(layout)
			   .setNegativeButton("Cancel", null)
			   .setPositiveButton("Change", new EditUserClickListener(this, userIdInput, passwordInput));
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Produces text of the form "Moves <version label>, Device <model>, Android <release> (<SDK
	 * level>)", with the label and model taken from AppInfo.
	 */
	private void showBuildSummary(Preference preference) {
		StringBuilder builder = new StringBuilder();
		builder.append("Moves ");
		builder.append(AppInfo.getVersionLabel(this));
		builder.append(", Device ");
		builder.append(AppInfo.getDeviceModel(this));
		builder.append(", Android ");
		builder.append(Build.VERSION.RELEASE);
		builder.append(" (");
		builder.append(Build.VERSION.SDK_INT);
		builder.append(")");
		preference.setSummary(builder.toString());
	}
	
	/**
	 * Sets the summary from summaryRef formatted with args, unless summaryRef is -1, and registers
	 * this activity as both click and change listener. An unknown key throws
	 * IllegalArgumentException instead of returning null.
	 */
	private Preference bindPreference(String property, int summaryRef, Object... args) {
		Preference preference = findPreference(property);
		if (preference != null) {
			if (summaryRef != -1) {
				String summary = getString(summaryRef, args);
				preference.setSummary(summary);
			}
			preference.setOnPreferenceClickListener(this);
			preference.setOnPreferenceChangeListener(this);
			return preference;
		} else {
			throw new IllegalArgumentException("no such property: " + property);
		}
	}

    /**
     * Recursive copy: directories are created when missing and their children copied one by one,
     * while files are streamed in 1024-byte chunks. mkdir creates a single level, so the top
     * target's parent must already exist. A failure on one file is printed and the copy goes on
     * with the next entry.
     */
    private static void copyDirectory(File sourceLocation, File targetLocation) {
        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                targetLocation.mkdir();
            }
            String[] children = sourceLocation.list();
            for (String aChildren : children) {
                copyDirectory(new File(sourceLocation, aChildren),
                        new File(targetLocation, aChildren));
            }
        } else {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = new FileInputStream(sourceLocation);
                out = new FileOutputStream(targetLocation);

                byte[] buf = new byte[1024];
                int len;
                // Only the len bytes actually read are written, so the last partial chunk is not
                // padded.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Both streams are closed whether or not the copy failed; either may still be null
                // if opening it failed.
                IoUtil.closeQuietly(in);
                IoUtil.closeQuietly(out);
            }

        }
    }		
}
