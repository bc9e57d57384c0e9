/*
 * Counts the rows of six database tables on a background thread and shows the result as a
 * preference's summary. doInBackground calls buildReport, which opens a readable database through
 * the DatabaseHelper singleton and appends one line per table. onPostExecute then passes the text
 * to showReport on the main thread, which logs it and sets it as the summary of the preference
 * given at construction.
 */
package com.allalix.moves.ui.setting;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.Preference;

import com.allalix.moves.database.CollectionTable;
import com.allalix.moves.database.DataTable;
import com.allalix.moves.database.DatabaseHelper;
import com.allalix.moves.database.OperationsTable;
import com.allalix.moves.database.PlacesTable;
import com.allalix.moves.database.SegmentTable;
import com.allalix.moves.database.SummaryTable;
import com.allalix.moves.log.LogHelper;

class DatabaseReportTask extends AsyncTask<Void, Void, String> {

	final DeveloperSettingsActivity activity;
	/**
	 * This is the framework android.preference.Preference used by DeveloperSettingsActivity, not
	 * the support-library type used by the normal settings fragment.
	 */
	final Preference preference;
	
	DatabaseReportTask(DeveloperSettingsActivity activity, Preference preference) {
		this.activity = activity;
		this.preference = preference;
	}
	
	@Override
	protected String doInBackground(Void... params) {
		return buildReport(params);
	}
	
	@Override
	protected void onPostExecute(String result) {
		showReport(result);
	}
	
	protected String buildReport(Void... params) {
		StringBuilder builder = new StringBuilder();
		DatabaseHelper dbHelper = DatabaseHelper.getInstance();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		// Every line starts with a newline, so the report begins with a line break and then reads
		// one table per line, like "collection: 12 records" followed by "datas: 40 records".
		builder.append("\ncollection")
			   .append(": ")
			   .append(CollectionTable.countCollections(db))
			   .append(" records");
		
		builder.append("\ndatas")
		       .append(": ")
		       .append(DataTable.countRows(db))
		       .append(" records");
		
		builder.append("\nplaces")
	       .append(": ")
	       .append(PlacesTable.count(db))
	       .append(" records");
		
	    builder.append("\nsegments")
		       .append(": ")
		       .append(SegmentTable.count(db))
		       .append(" records");
	    
		builder.append("\ndsummary")
	       .append(": ")
	       .append(SummaryTable.countSummaries(db))
	       .append(" records");
	
	   builder.append("\noperations")
	       .append(": ")
	       .append(OperationsTable.count(db))
	       .append(" records");
	   return builder.toString();
	}
	
	/**
	 * Runs on the main thread from onPostExecute, which is why the summary can be set here
	 * directly.
	 */
	protected void showReport(String report) {
		LogHelper.logDebug(DeveloperSettingsActivity.logTag, "Database report: " + report);
		preference.setSummary(report);
	}
	
}
