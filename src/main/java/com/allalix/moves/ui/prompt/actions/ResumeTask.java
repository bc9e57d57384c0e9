/*
 * Runs off the main thread to enable tracking in the profile and to start the collector service if
 * it is not running.
 */
package com.allalix.moves.ui.prompt.actions;

import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.allalix.moves.ProfileStore;
import com.allalix.moves.collector.service.CollectorService;

class ResumeTask extends AsyncTask<Object,Object,Object> {
    final ResumeActionClickListener listener;

    ResumeTask(ResumeActionClickListener listener) {
        this.listener = listener;
    }

    @Override @Nullable
    protected Object doInBackground(Object... args) {
        final ProfileStore userSetting = ProfileStore.getInstance();
        // Tracking is enabled in the profile before the collector is started.
        userSetting.setTrackingEnabled(true).commitChanges();
        CollectorService.startCollectorIfNotRunning(true);
        // The result is always null and no post-execute step is defined, so nothing runs on the
        // main thread afterwards.
        return null;
    }
}
