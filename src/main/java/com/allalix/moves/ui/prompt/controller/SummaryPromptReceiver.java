/*
 * Turns each broadcast the summary fragment listens for into a single targeted update of its
 * prompt queue, instead of rerunning the fragment's full check. Wifi-state and connectivity
 * actions arrive from the system and the others from the app's local broadcasts, and the fragment
 * registers one instance with both. Campaign alerts are re-keyed per campaign before queueing.
 */
package com.allalix.moves.ui.prompt.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.allalix.moves.MovesApplication;
import com.allalix.moves.NuxManager;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.account.AccountManager;
import com.allalix.moves.alert.Alert;
import com.allalix.moves.alert.AlertFactory;
import com.allalix.moves.collector.service.CollectorService;
import com.allalix.moves.collector.steps.MotionSamplingScheduler;

import java.util.List;

import org.json.JSONObject;

class SummaryPromptReceiver extends BroadcastReceiver {

    /**
     * Used only while registered, which the fragment limits to the span between its onResume and
     * onPause.
     */
    final SummaryPromptControllerFragment fragment;

    SummaryPromptReceiver(SummaryPromptControllerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            // With always-available scanning on, wifi being off does not matter, matching
            // checkPromptConditions. State changes are then ignored, and any existing wifiOff prompt stays as
            // it is.
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
                    || !MovesApplication.getWifiManager().isScanAlwaysAvailable()) {
                // A missing extra yields -1, which, like WIFI_STATE_UNKNOWN, matches no case and
                // leaves the prompt unchanged.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
                switch (wifiState) {
                    // wifi on
                    case WifiManager.WIFI_STATE_ENABLING:
                    case WifiManager.WIFI_STATE_ENABLED:
                        fragment.dismissPromptById("wifiOff");
                        break;
                    // wifi off
                    case WifiManager.WIFI_STATE_DISABLING:
                    case WifiManager.WIFI_STATE_DISABLED:
                        fragment.addPrompt(AlertFactory.wifiOffAlert());
                        break;
                }
            }
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            // check network connectivity
            ConnectivityManager connMgr = MovesApplication.getConnectivityManager();
            // The intent's own extras are not read; the current active network is queried with the
            // same test as checkPromptConditions.
            NetworkInfo network = connMgr.getActiveNetworkInfo();
            if (network != null && network.isConnectedOrConnecting()) {
                fragment.dismissPromptById("noInternetConnection");
            } else {
                fragment.addPrompt(AlertFactory.noInternetConnectionAlert());
            }
        } else if (AccountManager.accountUpdatedAction.equals(action)) {
            // An update for an account that is not verified changes no prompt.
            if (fragment.userSettings.isVerified()) {
                fragment.dismissPromptById("accountCreated");
                fragment.dismissPromptById("accountVerifyEmail");
            }
        } else if (ProfileStore.campaignsReceivedAction.equals(action)) {
            // Every campaign in the list is queued on each broadcast. Ids starting with
            // useOfTimeSurvey get the survey alert, and all others get the generic campaign alert.
            for (JSONObject campaign : fragment.trackingPreferences.getCampaigns()) {
                String id = campaign.optString("id");
                if ((id != null) && id.startsWith("useOfTimeSurvey")) {
                    fragment.addPrompt(keyedByCampaign(AlertFactory.useOfTimeSurveyAlert(campaign), id));
                } else {
                    fragment.addPrompt(keyedByCampaign(AlertFactory.campaignAlert(campaign), id));
                }
            }
        } else if (ProfileStore.ratingCampaignsReceivedAction.equals(action)) {
            List<JSONObject> campaigns = fragment.trackingPreferences.getRatingCampaigns();
            if (!campaigns.isEmpty()) {
                // Only the first rating campaign becomes a prompt; the rest are ignored.
                fragment.addPrompt(AlertFactory.appRatingAlert(campaigns.get(0)));
            }
        } else if (MotionSamplingScheduler.ACTION_TRACKING_ERROR.equals(action)) {
            fragment.addPrompt(AlertFactory.trackingErrorAlert());
        } else if (NuxManager.actionHasSufficientData.equals(action)) {
            // Same lookup as the fragment's full check, so a NUX prompt can appear as soon as
            // sufficient data is reported.
            Alert alert = fragment.statsHelper.getSummaryNuxPrompt();
            if (alert != null) {
                fragment.addPrompt(alert);
            }
        } else if (CollectorService.trackingOffAction.equals(action)) {
            fragment.addPrompt(AlertFactory.trackingOffAlert());
        } else if (CollectorService.trackingOnAction.equals(action)) {
            fragment.dismissPromptById("trackingOff");
        }
    }

    /**
     * The factory gives every campaign the same key, and the queue drops an alert whose key is
     * already queued; the campaign id in the key lets each campaign be queued and dismissed alone.
     */
    private static Alert keyedByCampaign(Alert alert, String id) {
        // The new key is the old key, a colon and the id, so key K with id spring becomes
        // "K:spring". Type, priority, title, message, dismissable flag and payload are carried
        // over unchanged.
        return new Alert(alert.key + ":" + id, alert.type, alert.priority, alert.title, alert.message,
                alert.dismissable, alert.payload);
    }
}
