/*
 * Checks a password against the server on a background thread and reports the verdict to a
 * listener on the main thread. validatePassword logs parse and I/O failures and returns null in
 * their place. handleValidation then maps the reply onto exactly one listener call.
 */
package com.allalix.moves.account;

import android.content.Context;
import android.os.AsyncTask;

import com.allalix.moves.api.MovesApi;
import com.allalix.moves.api.MovesApiProvider;
import com.allalix.moves.log.LogHelper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordValidationTask extends AsyncTask<Void, Void, JSONObject> {

  private static final String TAG = LogHelper.tagFor(PasswordValidationTask.class);

  private final MovesApi api;
  private final String password;
  private final PasswordValidationListener callback;

  public PasswordValidationTask(Context ctx, String password, PasswordValidationListener callback) {
    api = MovesApiProvider.getApiInstance(ctx);
    this.password = password;
    this.callback = callback;
  }

  @Override
  protected JSONObject doInBackground(Void... params) {
    return validatePassword(params);
  }

  @Override
  protected void onPostExecute(JSONObject response) {
    handleValidation(response);
  }

  protected JSONObject validatePassword(Void... params) {
    JSONObject response = null;
    try {
      response = api.validatePassword(password);
    } catch (JSONException e) {
      LogHelper.logErrorMessage(TAG, "JSON exception when validating password");
    } catch (IOException e) {
      LogHelper.logErrorMessage(TAG, "IO exception when validating password");
    }
    return response;
  }

  /**
   * A null reply goes to onValidationError, and status "OK" wins even if an error field is also
   * present. Otherwise error "incorrect_password" means a wrong password, and anything else,
   * including an empty object, is a validation error. Both string comparisons are case-sensitive.
   */
  protected void handleValidation(JSONObject response) {
    if (response == null) {
      callback.onValidationError();
    } else if ("OK".equals(response.optString("status"))) {
      callback.onPasswordValid();
    } else if ("incorrect_password".equals(response.optString("error"))) {
      callback.onIncorrectPassword();
    } else {
      callback.onValidationError();
    }
  }
}
