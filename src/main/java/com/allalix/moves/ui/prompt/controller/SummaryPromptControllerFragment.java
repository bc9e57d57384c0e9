/*
 * Keeps the summary screen's prompt queue in step with device, account and app state.
 * checkPromptConditions polls tracking, location permission and providers, wifi, connectivity,
 * free data-partition space, sign-in and verification, terms acceptance, a NUX prompt and two
 * upsells, and for most of them either adds the matching alert or dismisses it by id. Between full
 * checks, a SummaryPromptReceiver registered from onResume to onPause updates single prompts as
 * broadcasts arrive. addPrompt, addPromptDelayed, dismissPromptById and resetQueue are inherited
 * from PromptControllerFragment, and refreshPrompts and resetPrompts expose a full check and a
 * queue reset to callers.
 */
package com.allalix.moves.ui.prompt.controller;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.allalix.moves.MovesApplication;
import com.allalix.moves.NuxManager;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.UseOfTimeManager;
import com.allalix.moves.UserAttributes;
import com.allalix.moves.account.AccountManager;
import com.allalix.moves.alert.Alert;
import com.allalix.moves.alert.AlertFactory;
import com.allalix.moves.collector.CollectorState;
import com.allalix.moves.collector.service.CollectorService;
import com.allalix.moves.collector.steps.MotionSamplingScheduler;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.ui.prompt.PromptControllerFragment;
import com.allalix.moves.util.DateHelper;
import com.allalix.moves.util.IoUtil;

public class SummaryPromptControllerFragment extends PromptControllerFragment {

    private static final String TAG = LogHelper.tagFor(SummaryPromptControllerFragment.class);

    /**
     * App broadcasts go through this in-process manager, while system broadcasts need the activity
     * registration in onResume, so the two filters are kept apart.
     */
    private final LocalBroadcastManager localBroadcastManager = MovesApplication.getLocalBroadcastManager();

    /**
     * Package-private, like trackingPreferences and statsHelper, because SummaryPromptReceiver
     * reads it directly.
     */
    final AccountManager userSettings = AccountManager.getInstance();
    private final CollectorState collectorPreferences = CollectorState.getInstance();
    final ProfileStore trackingPreferences = ProfileStore.getInstance();
    private final UserAttributes calorieTracker = UserAttributes.getInstance();

    final NuxManager statsHelper = NuxManager.getInstance();
    private final UseOfTimeManager useOfTimeManager = UseOfTimeManager.getInstance();

    /**
     * One receiver instance serves both registrations and holds this fragment, calling its add and
     * dismiss methods from onReceive.
     */
    private final BroadcastReceiver statusReceiver = new SummaryPromptReceiver(this);

    @Override
    public void onResume() {
        super.onResume();

        // Listening lasts only from resume to pause. Broadcasts sent while paused never reach this
        // fragment, and checkPromptConditions re-evaluates everything from current state.
        IntentFilter localFilter = new IntentFilter();
        localFilter.addAction(AccountManager.accountUpdatedAction);
        localFilter.addAction(ProfileStore.campaignsReceivedAction);
        localFilter.addAction(ProfileStore.ratingCampaignsReceivedAction);
        localFilter.addAction(MotionSamplingScheduler.ACTION_TRACKING_ERROR);
        localFilter.addAction(NuxManager.actionHasSufficientData);
        localFilter.addAction(CollectorService.trackingOffAction);
        localFilter.addAction(CollectorService.trackingOnAction);

        localBroadcastManager.registerReceiver(statusReceiver, localFilter);

        IntentFilter globalFilter = new IntentFilter();
        globalFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        globalFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // Wifi-state and connectivity broadcasts come from the system, which LocalBroadcastManager
        // never delivers, so they need a Context registration.
        getActivity().registerReceiver(statusReceiver, globalFilter);
    }

    @Override
    public void onPause() {
        // Each registration made in onResume is undone here, before super.onPause.
        localBroadcastManager.unregisterReceiver(statusReceiver);

        getActivity().unregisterReceiver(statusReceiver);

        super.onPause();
    }

    /**
     * Runs the full add-or-dismiss check from current state instead of waiting for a broadcast.
     */
    public void refreshPrompts() {
        checkPromptConditions();
    }

    public void resetPrompts() {
        resetQueue();
    }

    /**
     * Each condition pairs an add with a dismiss by the alert's id, so repeated calls leave those
     * prompts matching current state. The NUX prompt is only ever added here. getContext() is used
     * unguarded, so this must run while the fragment is attached.
     */
    private void checkPromptConditions() {
        Context context = getContext();

        // check if tracking is off
        if (trackingPreferences.isTrackingDisabled()) {
            addPrompt(AlertFactory.trackingOffAlert());
        } else {
            dismissPromptById("trackingOff");
        }

        // check location permission, location providers and wifi
        LocationManager locationManager = MovesApplication.getLocationManager();
        WifiManager wifiManager = MovesApplication.getWifiManager();

        // Below API 23 location permission is granted at install, so only newer releases can
        // report it missing.
        boolean permissionMissing = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                && (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED);
        boolean gpsDisabled = !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkDisabled = !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean wifiDisabled = !wifiManager.isWifiEnabled();

        // wifi scanning still works while wifi is off if always-available scanning is on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            wifiDisabled = wifiDisabled && !wifiManager.isScanAlwaysAvailable();
        }

        // One upsell covers all three causes, and any single one is enough to show it.
        if (permissionMissing || gpsDisabled || networkDisabled) {
            addPrompt(AlertFactory.locationServiceUpsellAlert());
        } else {
            dismissPromptById("locationServiceUpsell");
        }

        if (wifiDisabled) {
            addPrompt(AlertFactory.wifiOffAlert());
        } else {
            dismissPromptById("wifiOff");
        }

        // check network connectivity
        ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which counts as offline, as
        // does a network that is neither connected nor connecting.
        NetworkInfo network = connMgr.getActiveNetworkInfo();
        if (network != null && network.isConnectedOrConnecting()) {
            dismissPromptById("noInternetConnection");
        } else {
            addPrompt(AlertFactory.noInternetConnectionAlert());
        }

        // check free space on the data partition
        long dataFreeInMb = IoUtil.availableBytes(Environment.getDataDirectory()) / (1024L * 1024L);
        if (dataFreeInMb < 5L) {
            addPrompt(AlertFactory.diskFullAlert());
        } else {
            dismissPromptById("diskFull");
        }

        // clear the account reminders; they are added again below when still needed
        dismissPromptById("accountCreateReminder");
        dismissPromptById("accountVerifyEmail");

        if (!userSettings.isSignedIn()) {
            // only show the account creation prompt if the user still hasn't created an account after X days
            int expireIn = trackingPreferences.getRetentionDays();
            // The test is >=, so with a retention of 7 days the reminder becomes possible on day
            // 7.
            if (trackingPreferences.getDaysSinceFirstUse() >= expireIn) {
                // A stored time of 0 means no reminder was recorded. Otherwise daysBetween must
                // exceed expireIn: with expireIn 7, a result of 7 still blocks the reminder and 8
                // lets it through.
                long lastReminder = collectorPreferences.getLastAccountCreateReminder();
                // only show if we haven't recently shown it
                if ((lastReminder == 0L)
                        || (DateHelper.daysBetween(lastReminder, System.currentTimeMillis()) > expireIn)) {
                    addPrompt(AlertFactory.accountCreateReminderAlert());
                } else {
                    LogHelper.logDebug(TAG, "time since last create-account-reminder: " + DateHelper.elapsedSince(lastReminder));
                }
            }
        } else if (MovesApplication.getInstance().hasSingleActive()) {
            if (!userSettings.isVerified()) {
                long lastReminder = collectorPreferences.getLastEmailVerifyReminder();
                // only show if we haven't shown it within the last day
                if ((lastReminder == 0L) || (System.currentTimeMillis() - lastReminder > 86400000L)) {
                    addPrompt(AlertFactory.verifyEmailAlert());
                    // The time is stored as soon as the prompt is queued. Since the prompt is
                    // dismissed at the top of every check, a check within the next 24 hours
                    // removes it and does not add it back.
                    collectorPreferences.markEmailVerifyReminder();
                }
            }
        }

        // check if we should ask to accept new terms of service
        if (!trackingPreferences.hasAcceptedLatestTerms()
                && trackingPreferences.isInsideTermsPeriod()) {
            addPrompt(AlertFactory.termsAlert());
        } else {
            // Accepting the latest terms or being outside the terms period both remove the prompt.
            dismissPromptById("terms");
        }

        // A null result means no NUX prompt applies. The receiver runs the same lookup when
        // sufficient data is reported.
        Alert alert = statsHelper.getSummaryNuxPrompt();
        if (alert != null) {
            addPrompt(alert);
        }

        if (calorieTracker.shouldShowCalorieUpsell()) {
            // shown after a one second delay
            addPromptDelayed(AlertFactory.calorieUpsellAlert(), 1000L);
        } else {
            dismissPromptById("calorieUpsell");
        }

        if (useOfTimeManager.shouldShowNux()) {
            addPrompt(AlertFactory.useOfTimeUpsellAlert());
        } else {
            dismissPromptById("useOfTimeUpsell");
        }
    }

}
