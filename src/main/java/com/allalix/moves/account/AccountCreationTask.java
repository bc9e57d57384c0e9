package com.allalix.moves.account;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.facebook.AccessToken;
import com.facebook.appevents.AppEventsLogger;
import com.allalix.moves.MovesApplication;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.api.AuthResult;
import com.allalix.moves.api.MovesApi;
import com.allalix.moves.api.MovesApiProvider;
import com.allalix.moves.log.Event;
import com.allalix.moves.log.EventSender;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.util.AppInfo;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An abstract task for creating a new Moves account.
 * <p>Once creation has been accomplished, the result is sent asynchronously to the callback in
 * one of the failure or success methods.
 */
public abstract class AccountCreationTask extends AsyncTask<Void, Void, AuthResult> {
    private static final String TAG = LogHelper.tagFor(AccountCreationTask.class);

    public static CredentialsRequest facebookCredentials(AccessToken accessToken, String email) {
        return new FacebookCredentials(accessToken, email);
    }

    public static CredentialsRequest emailCredentials(String email, String password) {
        return new EmailCredentials(email, password);
    }

    private final CredentialsRequest credentials;
    /**
     * Not final, because createAccount replaces it once the device has been registered.
     */
    private MovesApi accountService =
            MovesApiProvider.getApiInstance(MovesApplication.getContext());
    private final ProfileStore userState = ProfileStore.getInstance();

    @Nullable
    @Override
    protected AuthResult doInBackground(Void... params) {
        return createAccount(params);
    }

    @Override
    protected void onPostExecute(AuthResult result) {
        handleResult(result);
    }

    public AccountCreationTask(CredentialsRequest credentials) {
        this.credentials = credentials;
    }

    /**
     * Called when the user has already provided an email address.
     */
    protected void onUserAlreadyHasEmail() {}

    /**
     * Called when an account with the provide email address already exists.
     */
    protected void onEmailExists() {}

    /**
     * Called when the provided email address is invalid.
     */
    protected void onInvalidEmail() {}

    /**
     * Called when the provided password was invalid, e.g. too short.
     */
    protected void onInvalidPassword() {}

    /**
     * Called when there is already an account linked to the Facebook ID provided.
     */
    protected void onFbidExists() {}

    /**
     * Called when the new account was created successfully.
     */
    protected abstract void onSuccess(AuthResult result);

    /**
     * Called when the new account could not be created successfully.
     */
    protected abstract void onFailure();

    protected final void handleResult(AuthResult result) {
        super.onPostExecute(result);
        // null means createAccount caught an exception.
        if (result == null) {
            onFailure();
        } else if (result.success) {
            onSuccess(result);
        } else if (result.errorId != null) {
            switch (result.errorId) {
                case "user_already_has_email":
                    onUserAlreadyHasEmail();
                    break;
                case "email_already_exists":
                    onEmailExists();
                    break;
                case "invalid_email":
                    onInvalidEmail();
                    break;
                case "invalid_password":
                    onInvalidPassword();
                    break;
                case "fbid_already_exists":
                    onFbidExists();
                    break;
                default:
                    onFailure();
                    break;
            }
        } else {
            onFailure();
        }
    }

    @Nullable
    protected final AuthResult createAccount(Void... params) {
        Context context = MovesApplication.getContext();
        AuthResult result = null;
        try {
            // An unregistered device is registered first. The provider is then reset and the
            // instance fetched again, after the registration has been stored.
            if (!userState.isRegistered()) {
                JSONObject regData = accountService.createAccount(AppInfo.getVersionName(context),
                        AppInfo.getDeviceModel(context));
                userState.storeRegistration(regData);
                MovesApiProvider.reset();
                accountService = MovesApiProvider.getApiInstance(context);
            }
            // send() fetches its own API instance from the provider rather than using
            // accountService.
            result = credentials.send();
            if (result.success) {
                // Credentials are stored locally only after the server accepts them. The creation
                // event then carries the stored user id.
                credentials.saveAccount();
                AppEventsLogger logger = AppEventsLogger.newLogger(context);
                Bundle params2 = new Bundle();
                params2.putString("FBMovesUserID", userState.getUserId());
                logger.logEvent("FBMovesAccountCreationEvent", params2);
            }
        } catch (JSONException e) {
            LogHelper.logError(TAG, "json error while creating account", e);
            EventSender.send(Event.errorWithCause("other",
                    "error parsing create credentials response", e));
        } catch (IOException e) {
            LogHelper.logError(TAG, "i/o error while creating account", e);
            EventSender.send(Event.errorWithCause("other",
                    "i/o error creating credentials", e));
        }
        // Stays null on either exception, including a failure during registration, in which case
        // credentials are never sent.
        return result;
    }
}
