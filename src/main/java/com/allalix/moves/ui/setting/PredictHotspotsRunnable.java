/*
 * Runnable posted by DeveloperSettingsActivity that runs UseOfTimeManager's analysis on whichever
 * thread executes it, then shows a "Prediction done" toast.
 */
package com.allalix.moves.ui.setting;

import android.widget.Toast;

import com.allalix.moves.UseOfTimeManager;

class PredictHotspotsRunnable implements Runnable {

    final DeveloperSettingsActivity activity;

    PredictHotspotsRunnable(DeveloperSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        UseOfTimeManager.getInstance().runAnalysis();
        Toast.makeText(activity, "Prediction done", Toast.LENGTH_LONG).show();
    }

}
