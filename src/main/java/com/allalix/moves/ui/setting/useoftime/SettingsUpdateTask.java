/*
 * Runs the use-of-time analysis on a background thread. It turns on the progress indicators of the
 * work and home rows before starting and turns them off when the analysis finishes.
 */
package com.allalix.moves.ui.setting.useoftime;

import android.os.AsyncTask;

class SettingsUpdateTask extends AsyncTask<Void, Object, Void> {
    final EnabledChangeListener listener;

    SettingsUpdateTask(EnabledChangeListener listener){
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Runs on a worker thread and reaches the manager through the listener's fragment.
        listener.fragment.userSettings.runAnalysis();
        return null;
    }


    @Override
    protected void onPostExecute(Void result) {
        onUpdateFinished(result);
    }


    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground starts.
        listener.fragment.showPlacePreferences();
    }

    protected void onUpdateFinished(Void result) {
        // Called from onPostExecute on the UI thread, so the indicators are hidden only after
        // runAnalysis has returned.
        listener.fragment.hidePlacePreferences();
    }
}
