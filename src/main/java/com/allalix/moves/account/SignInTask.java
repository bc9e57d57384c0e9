package com.allalix.moves.account;

import android.content.Context;
import android.os.AsyncTask;

import com.facebook.AccessToken;
import com.allalix.moves.MovesApplication;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.UserAttributes;
import com.allalix.moves.api.MovesApi;
import com.allalix.moves.api.MovesApiProvider;
import com.allalix.moves.log.Event;
import com.allalix.moves.log.EventSender;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.service.AccountSyncService;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a sign-in request, stores the session and profile on the background thread, then reports
 * one of four outcomes on the main thread.
 */
public abstract class SignInTask extends AsyncTask<Void, Void, JSONObject> {

  private static final String TAG = LogHelper.tagFor(SignInTask.class);

  private final Context context;
  private final SignInRequest request;
  private final ProfileStore settings = ProfileStore.getInstance();
  private final UserAttributes userProfile = UserAttributes.getInstance();
  private final AccountManager session = AccountManager.getInstance();

  /**
   * Returns a new email/password sign-in request
   *
   * @param email user email
   * @param password user password
   * @param createAccount whether to create a new account or sign-in to an existing one
   * @return a new signin request
   */
  public static SignInRequest createPasswordRequest(String email, String password,
                                                    boolean createAccount) {
    return new PasswordSignInRequest(email, password, createAccount);
  }

  /**
   * Returns a new facebook sign-in request
   *
   * @param accessToken facebook session access token
   * @param userId facebook user id
   * @param createAccount whether to create a new account or sign-in to an existing one
   * @return a new signin request
   */
  public static SignInRequest createFacebookRequest(AccessToken accessToken, String userId,
                                                    boolean createAccount) {
    return new FacebookSignInRequest(accessToken, createAccount, userId);
  }

  public SignInTask(Context context,
                    SignInRequest request) {
    this.context = context;
    this.request = request;
  }

  @Override
  protected JSONObject doInBackground(Void... params) {
    return sendRequest(params);
  }

  @Override
  protected void onPostExecute(JSONObject response) {
    handleResponse(response);
  }

  /**
   * Handles the sign in response
   *
   * @param response response data
   */
  protected final void handleResponse(JSONObject response) {
    super.onPostExecute(response);
    // Null only comes from an I/O failure in sendRequest, or from a request that returned no body.
    if (response == null) {
      onNetworkError();
    } else if (hasStatus(response, "OK")) {
      onSuccess(response);

      // History sync starts only after onSuccess has run, and never for conflict or failure
      // responses.
      context.startService(AccountSyncService.historySyncIntent());
    } else if (hasStatus(response, "conflict")) {
      onConflict(response);
    } else {
      onFailure(response);
    }
  }

  /**
   * Send the HTTP request to the server
   *
   * @param params void param
   * @return server response as an object
   */
  protected final JSONObject sendRequest(Void... params) {
    JSONObject response;
    try {
      response = request.request();
      // Runs before onPostExecute, so the session and profile are stored by the time onSuccess is
      // called.
      updateSession(response);
    } catch (IOException e) {
      EventSender.logException(e);
      EventSender.send(Event.errorWithCause("other", "i/o error while signing ", e));
      response = null;
    }

    return response;
  }

  private void updateSession(JSONObject response) {
    // Only an OK response updates the session; conflict and error responses leave stored state
    // unchanged.
    if (!hasStatus(response, "OK")) {
      return;
    }

    try {
      session.loadFromJson(response);
      request.saveSession();

      // after successful sign-in, get profile and user settings
      try {
        MovesApi api = MovesApiProvider.getApiInstance(MovesApplication.getContext());

        settings.setProfile(api.getProfile());
        userProfile.updateFromJson(api.getAttributes());

        // A complete profile marks the calorie nux as done and dismisses the upsell.
        if (userProfile.isComplete()) {
          userProfile.markCalorieNuxCompleted();
          userProfile.dismissCalorieUpsell();
        }

        if (settings.isCalorieEnabled()) {
          settings.setCalorieBubbleEnabled(true);
        }
      } catch (IOException | JSONException e) {
        // failed to fetch user profile or profile settings from the server, log and continue
        LogHelper.logWarning(TAG, "reading profile after signin failed");
      }
    } finally {
      // Commits profile store changes whether or not the profile fetch succeeded, and also when
      // loading the session throws.
      settings.commitChanges();
    }
  }

  private boolean hasStatus(JSONObject response, String expectedStatus) {
    return response != null && expectedStatus.equalsIgnoreCase(response.optString("status"));
  }

  /**
   * Triggered on sign-in failure
   *
   * @param response response data
   */
  protected abstract void onFailure(JSONObject response);

  /**
   * Triggered if there's a conflict
   *
   * @param response response data
   */
  protected abstract void onConflict(JSONObject response);

  /**
   * Triggered on successful sign-in
   *
   * @param response response data
   */
  protected abstract void onSuccess(JSONObject response);

  /**
   * Triggered when we don't receive a response because of an I/O error
   */
  protected abstract void onNetworkError();
}
