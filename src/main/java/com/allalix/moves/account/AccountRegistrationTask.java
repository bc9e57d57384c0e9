/*
 * Registers this device with the account API off the UI thread, and on success hands the profile
 * to the crash reporter. registerAccount returns true at once if the profile is already
 * registered. Otherwise it creates the account from the app version and device model, stores the
 * response, resets the API provider, fetches experiments and logs a registration event with the
 * returned user id. Any of the four caught exceptions makes it return false. The two-argument
 * constructor lets a caller supply its own MovesApi.
 */
package com.allalix.moves.account;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.allalix.moves.ExperimentManager;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.api.MovesApi;
import com.allalix.moves.api.MovesApiProvider;
import com.allalix.moves.error.ApiException;
import com.allalix.moves.log.CrashReporter;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.util.AppInfo;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountRegistrationTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = LogHelper.tagFor(AccountRegistrationTask.class);
    private Context context;
    private ProfileStore userState;
    private MovesApi accountService;

    @Override
    protected Boolean doInBackground(Void... params) {
        return registerAccount(params);
    }

    @Override
    protected void onPostExecute(Boolean registered) {
        onRegistered(registered);
    }

    public AccountRegistrationTask(Context context) {
        this(context, MovesApiProvider.getApiInstance(context));
    }

    public AccountRegistrationTask(Context context, MovesApi accountService) {
        this.context = context;
        this.userState = ProfileStore.getInstance();
        this.accountService = accountService;
    }

    /**
     * The crash reporter gets the user on every true result, including the early return for an
     * already registered device.
     */
    protected void onRegistered(Boolean registered) {
        if (registered) {
            CrashReporter.setUser(userState);
        }
    }

    protected Boolean registerAccount(Void... params) {
        // No request is sent in this case, so running the task again does not create a second
        // account.
        if (userState.isRegistered()) {
            return true;
        }
        try {
            JSONObject regData = accountService.createAccount(AppInfo.getVersionName(context),
                    AppInfo.getDeviceModel(context));
            userState.storeRegistration(regData);
            MovesApiProvider.reset();
            ExperimentManager.getInstance().fetchExperiments();
            AppEventsLogger logger = AppEventsLogger.newLogger(context);
            // getString throws JSONException when userId is absent; that is caught below and gives
            // false even though the registration was already stored.
            String userId = regData.getString("userId");
            Bundle params2 = new Bundle();
            params2.putString("FBMovesUserID", userId);
            logger.logEvent("FBMovesRegisteredEvent", params2);
            return true;
        } catch (ApiException e) {
            LogHelper.logError(TAG, "registration failed", e);
        } catch (IOException e) {
            LogHelper.logError(TAG, "I/O error in registration", e);
        } catch (JSONException e) {
            LogHelper.logError(TAG, "error with registration response data", e);
        } catch (IllegalStateException e) {
            LogHelper.logError(TAG, "unsuccessfull registration", e);
        }
        return false;
    }
}
