/*
 * Asks the account API on a background thread to delete the account with the user's password, then
 * reports the outcome to the listener on the UI thread. deleteAccount signs the local account out
 * through AccountManager before it returns. handleDeleteResult checks the same "OK" status, so the
 * listener hears of success exactly when the local sign-out ran. Any caught exception leaves a
 * null result, which the listener gets as a failure.
 */
package com.allalix.moves.account;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.allalix.moves.api.MovesApi;
import com.allalix.moves.api.MovesApiProvider;
import com.allalix.moves.log.LogHelper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An async task for deleting a Moves account.
 */
public class AccountDeletionTask extends AsyncTask<Void, Void, JSONObject> {

    private static final String TAG = LogHelper.tagFor(AccountDeletionTask.class);
    private final AccountManager accountManager = AccountManager.getInstance();
    private final MovesApi api;
    private final String password;
    private final AccountDeletionListener callback;

    @Nullable
    @Override
    protected JSONObject doInBackground(Void... params) {
        return deleteAccount(params);
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        handleDeleteResult(result);
    }

    /**
     * The API instance is fetched once here, with the caller's context, and reused by
     * deleteAccount.
     */
    public AccountDeletionTask(Context context, String password,
            AccountDeletionListener callback) {
        api = MovesApiProvider.getApiInstance(context);
        this.password = password;
        this.callback = callback;
    }

    @Nullable
    protected JSONObject deleteAccount(Void... params) {
        JSONObject result = null;
        try {
            // Local sign-out follows only a response with status OK. A refused password or an
            // exception keeps the account and its data.
            result = api.deleteAccount(password);
            if ("OK".equals(result.optString("status"))) {
                accountManager.signOut();
            }
        } catch (JSONException e) {
            LogHelper.logErrorMessage(TAG, "JSON exception when deleting account");
        } catch (IOException e) {
            LogHelper.logErrorMessage(TAG, "IO exception when deleting account");
        }
        return result;
    }

    protected void handleDeleteResult(JSONObject result) {
        // A missing status gives an empty string from optString, so it fails the same way as any
        // other non-OK status.
        if (result == null || !"OK".equals(result.optString("status"))) {
            callback.onDeleteFailed();
        } else {
            callback.onAccountDeleted();
        }
    }
}
