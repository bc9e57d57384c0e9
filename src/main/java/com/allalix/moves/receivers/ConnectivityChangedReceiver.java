/*
 * Reacts to network changes in two steps. When the active network is connected, it counts
 * processed collections and stored network operations in the app database, then starts the upload
 * service or the queued operations for whichever count is above zero. It then reports the network
 * as an event. The type and a fingerprint are derived from the NetworkInfo and compared with the
 * last pair kept in CollectorState. An event is sent and the pair stored only when they differ.
 */
package com.allalix.moves.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.allalix.moves.AppEnvironment;
import com.allalix.moves.AppFlags;
import com.allalix.moves.collector.CollectorState;
import com.allalix.moves.database.CollectionTable;
import com.allalix.moves.database.DatabaseHelper;
import com.allalix.moves.database.OperationsTable;
import com.allalix.moves.log.Event;
import com.allalix.moves.log.EventSender;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.service.UploadService;
import com.allalix.moves.util.NetworkOperation;
import com.allalix.moves.util.TextHelpers;

public class ConnectivityChangedReceiver extends BroadcastReceiver {

	private static final boolean DEBUG = AppFlags.debugMode;
	private static final String TAG = LogHelper.tagFor(ConnectivityChangedReceiver.class);
	
	@Override
	public void onReceive(Context context, Intent intent){
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, and that counts as
        // not connected here.
        boolean connected = (networkInfo != null && networkInfo.isConnected());
		if(DEBUG){
            NetworkInfo.DetailedState detailedState = (networkInfo!=null? networkInfo.getDetailedState() : NetworkInfo.DetailedState.DISCONNECTED);
			LogHelper.logDebug(TAG, "connectivity changed: " + networkInfo + ", detailed state: " + detailedState);
		}
		if(connected){
            // The two checks are independent: zero processed collections still lets queued
            // operations start, and the reverse also holds.
            SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
            int collectionCount = CollectionTable.countProcessed(db);
			if(collectionCount > 0){
				if(DEBUG) LogHelper.logDebug(TAG, "Closed collections count > 0, starting sync");
				context.startService(UploadService.createUploadIntent(context));
			} else if(DEBUG) {
				LogHelper.logDebug(TAG, "No closed collections");
            }
            int operationCount = OperationsTable.count(db);
			if(operationCount > 0){
				if(DEBUG) LogHelper.logDebug(TAG, "Network operations count > 0, starting queued");
				NetworkOperation.start(context);
			} else if(DEBUG) {
				LogHelper.logDebug(TAG, "No network operations");
            }
		}

        reportConnectivity(context, networkInfo);
	}

    private void reportConnectivity(Context context, NetworkInfo networkInfo) {
        // Only settled states are reported: no network, connected, or fully disconnected.
        // Intermediate states such as connecting or disconnecting return without any event.
        if(networkInfo == null || networkInfo.isConnected()
                || networkInfo.getState() == NetworkInfo.State.DISCONNECTED){

            /*
             * Detect network type
             */
            String type = "unknown";
            // Stays null unless the network is wifi with extra info or mobile; a null fingerprint
            // never by itself triggers a new event.
            String fingerprint = null;
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if(networkInfo != null && networkInfo.isConnected()){
                switch(networkInfo.getType()){
                    case ConnectivityManager.TYPE_WIFI:
                        type = "wifi";

                        /*
                         * Wifi fingerprint
                         */
                        String switchOn = networkInfo.getExtraInfo();
                        // Outside test mode only the SHA-1 hex digest of the extra info is stored
                        // and sent; if hashing throws, the fingerprint stays null.
                        if(switchOn != null){
                            try{
                                fingerprint = TextHelpers.sha1Hex(switchOn);
                            } catch(Exception e){
                                LogHelper.logError(TAG, "Cannot create wifi fingerprint", e);
                            }
                            // Test mode puts the raw extra info in front of the digest; if hashing
                            // failed, the result ends in the text null.
                            if(AppEnvironment.INSTANCE.isTestMode()){
                                fingerprint = switchOn + " " + fingerprint;
                            }
                        }
                        break;

                    case ConnectivityManager.TYPE_MOBILE:
                        type = "wwan";

                        /*
                         * Operator name
                         */
                        try{
                            // The operator name is the mobile fingerprint, so switching operators
                            // on the same network type counts as a change.
                            fingerprint = tm.getNetworkOperatorName();
                            if(DEBUG) LogHelper.logDebug(TAG, "Operator name " + fingerprint);
                        } catch(Exception e){
                            LogHelper.logError(TAG, "Cannot get operator name", e);
                        }
                        break;

                    case ConnectivityManager.TYPE_BLUETOOTH:
                        type = "bluetooth";
                        break;

                    case ConnectivityManager.TYPE_ETHERNET:
                        type = "ethernet";
                        break;

                    case ConnectivityManager.TYPE_WIMAX:
                        type = "wimax";
                        break;
                }

            } else {
                // Reached for no network or a disconnected one; a connected network whose type
                // matches none of the cases above keeps "unknown".
                type="none";
            }

            /*
             * Don't repeat logs if connection state was the same:
             * same type and matching fingerprints, a missing fingerprint counts as matching
             */
            CollectorState state = CollectorState.getInstance();
            // The previous pair comes from getLastNetworkType and getLastNetworkFingerprint;
            // setLastNetwork below stores the new pair.
            String lastType = state.getLastNetworkType();
            String lastFingerprint = state.getLastNetworkFingerprint();
            // Example: the last pair is wifi and A. A new wifi pair with B sends an event, wifi
            // with no fingerprint sends none, and wwan with any fingerprint sends one.
            if(lastType == null || !lastType.equals(type)
                    || (lastFingerprint != null && fingerprint!=null && !lastFingerprint.equals(fingerprint))){
                if(DEBUG) LogHelper.logDebug(TAG, "connectivity changed: " + type + " " + fingerprint);

                EventSender.send(Event.networkEvent(type, fingerprint, null));
                state.setLastNetwork(type, fingerprint);

            } else {
                if(DEBUG) LogHelper.logDebug(TAG, "connectivity not changed, not logging");
            }
        }
    }
}
