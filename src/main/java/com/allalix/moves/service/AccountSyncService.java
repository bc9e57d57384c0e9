/*
 * Synchronises account data with the server on an IntentService worker thread, one intent at a
 * time. The intent action selects credentials, profile, attributes, profile plus attributes,
 * connected apps or user history. Static helpers build these intents and manage two alarms: a
 * daily profile-and-attributes sync and a history retry whose interval doubles each time. onCreate
 * fetches the singletons every handler uses, and onDestroy shuts the collection manager down.
 * Errors are turned into events in onHandleIntent, except an unauthorized response, which signs
 * the user out.
 */
package com.allalix.moves.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.allalix.moves.AppEnvironment;
import com.allalix.moves.AppFlags;
import com.allalix.moves.MovesApplication;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.UserAttributes;
import com.allalix.moves.account.AccountManager;
import com.allalix.moves.api.AuthResult;
import com.allalix.moves.api.MovesApi;
import com.allalix.moves.api.MovesApiProvider;
import com.allalix.moves.c.ConnectedApp;
import com.allalix.moves.c.ConnectedAppStore;
import com.allalix.moves.collector.CollectionManager;
import com.allalix.moves.database.DatabaseHelper;
import com.allalix.moves.database.SummaryTable;
import com.allalix.moves.error.UnauthorizedException;
import com.allalix.moves.log.Event;
import com.allalix.moves.log.EventSender;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.ui.model.RecordsModel;
import com.allalix.moves.util.DateHelper;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountSyncService extends IntentService{

    public static final String actionSyncHistory = AppEnvironment.intentAction("ACTION_SYNC_HISTORY");
    /**
     * Long extra holding, in milliseconds, the interval of the history retry that produced the
     * intent; it is absent on the first request.
     */
    public static final String extraInterval = AppEnvironment.extraKey("EXTRA_INTERVAL");
    public static final String actionSyncApps = AppEnvironment.intentAction("ACTION_SYNC_APPS");
    public static final String actionSyncCredentials = AppEnvironment.intentAction("ACTION_SYNC_CREDENTIALS");
    public static final String actionSyncProfile = AppEnvironment.intentAction("ACTION_SYNC_PROFILE");
    public static final String actionSyncAttributes = AppEnvironment.intentAction("ACTION_SYNC_ATTRIBUTES");
    public static final String actionSyncProfileAndAttributes = AppEnvironment.intentAction("ACTION_SYNC_PROFILE_AND_ATTRIBUTES");

    private static final boolean DEBUG = AppFlags.debugMode;
    private static final String TAG = LogHelper.tagFor(AccountSyncService.class);

	private ProfileStore user;
    private UserAttributes attributes;
	private AccountManager accountManager;
	private CollectionManager collectionManager;
    private SQLiteDatabase database;

    public static Intent profileSyncIntent() {
        return new Intent(actionSyncProfile, null, MovesApplication.getContext(), AccountSyncService.class);
    }

    public static Intent attributesSyncIntent() {
        return new Intent(actionSyncAttributes, null, MovesApplication.getContext(), AccountSyncService.class);
    }

    public static Intent profileAndAttributesSyncIntent() {
        return new Intent(actionSyncProfileAndAttributes, null, MovesApplication.getContext(), AccountSyncService.class);
    }

    public static Intent historySyncIntent() {
        return new Intent(actionSyncHistory, null, MovesApplication.getContext(), AccountSyncService.class);
    }

    public static Intent historySyncIntentWithInterval(long interval) {
        return historySyncIntent().putExtra(extraInterval, interval);
    }

    /**
     * Inexact daily repeat on the elapsed-realtime clock, first firing about 15 minutes from now.
     * ELAPSED_REALTIME alarms do not wake a sleeping device. Setting it again replaces the earlier
     * alarm, because the PendingIntent matches.
     */
    public static void scheduleDailySync() {
        if(DEBUG) LogHelper.logDebug(TAG, "scheduling daily profile and attributes sync");
        MovesApplication.getAlarmManager().setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 15 * DateUtils.MINUTE_IN_MILLIS,
                DateUtils.DAY_IN_MILLIS,
                AccountSyncService.dailySyncPendingIntent()
        );
    }

    public static void cancelDailySync() {
        if(DEBUG) LogHelper.logDebug(TAG, "cancelling daily profile and attributes sync");
        MovesApplication.getAlarmManager().cancel(AccountSyncService.dailySyncPendingIntent());
    }

    /**
     * The interval of 0 does not matter for cancelling, because alarm matching ignores intent
     * extras and relies on the action, component and request code.
     */
    public static void cancelHistorySync() {
        MovesApplication.getAlarmManager().cancel(AccountSyncService.historySyncPendingIntent(0));
    }

    /**
     * Request codes 1 and 2 keep the daily and history PendingIntents apart. FLAG_CANCEL_CURRENT
     * drops any earlier PendingIntent with the same code, so new extras take effect.
     */
    private static PendingIntent dailySyncPendingIntent() {
        return PendingIntent.getService(
                MovesApplication.getContext(), 1, profileAndAttributesSyncIntent(), PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private static PendingIntent historySyncPendingIntent(long interval) {
        return PendingIntent.getService(
                MovesApplication.getContext(), 2, historySyncIntentWithInterval(interval), PendingIntent.FLAG_CANCEL_CURRENT);
    }

	public AccountSyncService(){
		super(TAG);
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
        this.accountManager = AccountManager.getInstance();
		this.collectionManager = CollectionManager.getInstance();
        this.user = ProfileStore.getInstance();
        this.attributes = UserAttributes.getInstance();
        this.database = DatabaseHelper.getInstance().getWritableDatabase();
	}

    @Override
    public void onDestroy() {
        // Runs once the worker has drained its queue and releases the collection manager fetched
        // in onCreate.
        collectionManager.shutdown();
        super.onDestroy();
    }

	private MovesApi apiClient(){
        return MovesApiProvider.getApiInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

        if(intent==null){
            LogHelper.logErrorMessage(TAG, "Intent is null");
            return;
        }
        String action = intent.getAction();
        // Without a network every action is dropped and not retried. For history this also ends
        // the retry chain, since no next alarm gets scheduled.
        if(!MovesApplication.isNetworkConnected()){
            LogHelper.logWarning(TAG, "no connectivity, cannot handle action: " + action);
            return;
        }

        try {
            if(DEBUG) LogHelper.logDebug(TAG, "processing account action: " + action);

            if(actionSyncCredentials.equals(action)){
                updateCredentials();
            } else if(actionSyncProfile.equals(action)){
                syncProfile();
            } else if(actionSyncAttributes.equals(action)){
                syncAttributes();
            } else if(actionSyncProfileAndAttributes.equals(action)){
                // The profile goes first; if it throws, attributes are not synced for this intent.
                syncProfile();
                syncAttributes();
            } else if(actionSyncApps.equals(action)){
                syncApps();
            } else if(actionSyncHistory.equals(action)){
                // syncProfile returns true whenever it does not throw, so in practice history runs
                // unless updateCredentials returns false or a call throws.
                if(updateCredentials() && syncProfile()){
                    syncHistory(intent);
                } else {
                    LogHelper.logWarning(TAG, "could not sync user history, credentials or profile missing");
                }
            } else {
                LogHelper.logErrorMessage(TAG, "unknown action: " + action);
            }

        } catch (JSONException e) {
            // JSON parse failures from any handler become a service error event, and the service
            // goes on to the next queued intent.
            collectionManager.addEvents(Event.serviceError("parsing json failed", e));

        } catch (UnauthorizedException e) {
            // An unauthorized response signs the user out instead of recording an event.
            accountManager.signOut();

        } catch (Exception e) {
            // Everything else, including IOException from the API calls, becomes an error event
            // that names the action.
            collectionManager.addEvents(Event.errorWithCause("service",
                    "unexpected error while executing action " + action
                            + " in " + AccountSyncService.class.getSimpleName(), e));
        }
	}

	private boolean syncProfile() throws IOException, JSONException {
		// When isRegistered is false, only an error event is recorded and true is still
		// returned.
		if(!accountManager.isRegistered()){
            collectionManager.addEvents(Event.errorWithCause("service", "device not registered, not updating profile", null));
		} else {
            /*
             * Upload device status
             */
            EventSender.send(Event.deviceReport());

            /*
             * Put changes to server if any
             */
            if(user.isProfileDirty()) {
                // Local edits are uploaded before the server copy is fetched, so the profile set
                // below already contains them.
                JSONObject json = user.buildProfileJson(this);
                if(DEBUG) LogHelper.logDebug(TAG, "uploading current profile to server: " + json);
                apiClient().saveProfile(json);
            }

            /*
             * Get changes from server and save them
             */
            if(DEBUG) LogHelper.logDebug(TAG, "getting profile changes from server");
            // The server profile is set and committed in one chain; requestGcmToken then runs
            // after every profile sync of a registered device.
            user.setProfile(apiClient().getProfile()).commitChanges();
            user.requestGcmToken();
		}
		return true;
	}

	private void syncAttributes() throws IOException, JSONException {
        if(!accountManager.isRegistered()){
            collectionManager.addEvents(Event.errorWithCause("service", "device not registered, not updating attributes", null));
        } else {
            EventSender.send(Event.deviceReport());
            // Same order as the profile: dirty attributes are saved to the server first, then the
            // server's attributes are applied locally.
            if(attributes.isDirty()) {
                JSONObject json = attributes.toJson();
                apiClient().saveAttributes(json);
            }
            attributes.updateFromJson(apiClient().getAttributes());
        }
	}

	private void syncHistory(Intent intent){

        // Both branches only start work in other services and return without waiting for it.
        if(DownloadService.findMissingDays(database).isEmpty()){
            collectionManager.addEvents(Event.serviceStatus("doSyncHistory", "up-to-date"));

            /*
             * If no missing days, recalculate records
             */
            RecordsModel model = new RecordsModel();
            // With no missing days, records are recalculated and stored, then the notification
            // service gets yesterday's date in the SummaryTable format.
            RecordsModel.calculateAllAndStore(database, model, true, true);

            String yesterday = SummaryTable.formatDate(DateHelper.yesterday());
            startService(ActivityNotificationService.buildRecordsUpdateIntent(this, yesterday, false));
        } else {
            collectionManager.addEvents(Event.serviceStatus("doSyncHistory", "intent sent"));
            // Missing days start a download and schedule another history sync, which checks again
            // until no days are missing or the interval limit is reached.
            startService(DownloadService.buildDownloadAllIntent(this));
            scheduleNextHistorySync(intent);
        }
	}

    private void syncApps() throws IOException, JSONException {
        ArrayList<ConnectedApp> apps = new ArrayList<>();
        // Every entry of the server array is parsed in order and saved as one list; an empty array
        // saves an empty list.
        JSONArray array = apiClient().getConnectedApps();
        for(int i=0,l=array.length(); i<l; i++){
            apps.add(ConnectedApp.fromJson(array.getJSONObject(i)));
        }
        ConnectedAppStore.getInstance(this).save(apps);
    }

    private void scheduleNextHistorySync(Intent intent) {
        // The default of 150000 ms doubles to 300000 ms (5 min) for the first retry, and later
        // retries wait 10, 20, 40, 80 and 160 min. The next doubling gives 19200000 ms, which
        // exceeds 9600000, so after six retries an error event is recorded and no alarm is set.
        long interval = intent.getLongExtra(extraInterval, 150000L);
        interval *= 2;
        if(interval>9600000L){
            collectionManager.addEvents(Event.serviceError("user history not synched, max interval reached: " + interval, null));
        } else {
            if (DEBUG) LogHelper.logDebug(TAG, "scheduling next history sync in " + DateUtils.formatElapsedTime(interval / 1000));
            // The doubled interval is written into the next intent, so the following run doubles
            // it again.
            MovesApplication.getAlarmManager().set(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + interval, historySyncPendingIntent(interval));
        }
    }

	private boolean updateCredentials() throws IOException, JSONException {
        boolean result = true;
		// An unregistered device has nothing to refresh and still returns true.
		if(!accountManager.isRegistered()){
            LogHelper.logWarning(TAG, "device not registered, no credentials to update");
		} else {
            // On success, the email and verified flag from the getCredentials() response are stored
            // through signInWithEmail.
            AuthResult response = apiClient().getCredentials();
            // A failed response returns false, which blocks history sync in onHandleIntent; the
            // response's text goes into the error event.
            if(response.success){
                accountManager.signInWithEmail(response.email, response.emailVerified);
            } else {
                collectionManager.addEvents(Event.errorWithCause("background",
                        "get credentials failed, response: " + response, null));
                result = false;
            }
        }
        return result;
	}
}
