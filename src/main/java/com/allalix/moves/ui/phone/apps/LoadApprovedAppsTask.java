/*
 * Turns the connected-apps result into a screen in AppsActivity: null shows the error view, an
 * empty array switches to the all-apps view, and a non-empty array shows the approved list, with
 * addToBackStack passed on in both show cases.
 */
package com.allalix.moves.ui.phone.apps;

import android.content.Context;

import com.allalix.moves.log.LogHelper;

import org.json.JSONArray;

class LoadApprovedAppsTask extends FetchAppsTask {
    final AppsActivity activity;
    final boolean addToBackStack;

    LoadApprovedAppsTask(AppsActivity activity, Context context, boolean addToBackStack) {
        super(activity, context);
        this.activity = activity;
        this.addToBackStack = addToBackStack;
    }

    /**
     * Nothing is shown when the load starts; RetryClickListener turns the progress view on itself.
     */
    @Override protected void onPreExecute() {
    }

    @Override protected void onPostExecute(JSONArray apps) {
        onAppsLoaded(apps);
    }

    protected void onAppsLoaded(JSONArray apps) {
        // Cleared first, so onPause finds no finished task to cancel.
        activity.approvedAppsTask = null;
        if (apps == null) {
            // NOTE! loading failed, show error
            activity.setLoadingState(false, true);
        } else if (apps.length() == 0) {
            // NOTE! if user hasn't yet approved any apps, show all apps
            if (AppsActivity.DEBUG) {
                LogHelper.logDebug(AppsActivity.TAG, "user has no approved apps: " + apps);
            }
            activity.showAllApps(addToBackStack);
        } else {
            // NOTE! show approved apps
            activity.showApprovedApps(apps, addToBackStack);
        }
    }
}
