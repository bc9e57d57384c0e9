/*
 * Copies the app database to external storage off the main thread for DeveloperSettingsActivity,
 * then reports the outcome in a long toast. doInBackground returns backupDatabase's success flag,
 * and onPostExecute hands that flag to showResult on the main thread.
 */
package com.allalix.moves.ui.setting;

import android.os.AsyncTask;
import android.widget.Toast;

import com.allalix.moves.util.DatabaseFiles;

class BackupTask extends AsyncTask<Void, Void, Boolean> {
	
	final DeveloperSettingsActivity activity;
	
	BackupTask(DeveloperSettingsActivity activity) {
		this.activity = activity;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		return backupDatabase(params);
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		showResult(result);
	}
	
	
	protected void showResult(Boolean result) {
		final String msg;
		if (result) {
			msg = "Backup completed. See data directory for moves.db";
		} else {
			msg = "Backup failed";
		}
		Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
	}
	
	protected Boolean backupDatabase(Void... params) {
		boolean result;
		// Any exception from the copy is caught and turned into false, so the user only sees
		// "Backup failed", with no detail.
		try {
			DatabaseFiles.copyDatabaseToSdCard(activity);
			result = true;
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

}
