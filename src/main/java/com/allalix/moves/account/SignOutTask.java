/*
 * Signs out on the server in the background, clears the local session, and reports the outcome to
 * a SignOutListener on the main thread.
 */
package com.allalix.moves.account;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.allalix.moves.api.AuthResult;
import com.allalix.moves.api.MovesApi;
import com.allalix.moves.api.MovesApiProvider;
import com.allalix.moves.log.LogHelper;

import java.io.IOException;

import org.json.JSONException;

public class SignOutTask extends AsyncTask<Void, Void, AuthResult> {

  private static final String TAG = LogHelper.tagFor(SignOutTask.class);

  private final SignOutListener callback;
  private final MovesApi api;
  private final AccountManager session = AccountManager.getInstance();

  public SignOutTask(Context context, SignOutListener callback) {
    super();
    this.api = MovesApiProvider.getApiInstance(context);
    this.callback = callback;
  }

  @Override
  protected @Nullable AuthResult doInBackground(Void... params) {
    return signOut(params);
  }

  @Override
  protected void onPostExecute(AuthResult result) {
    handleResult(result);
  }

  protected @Nullable AuthResult signOut(Void... params) {
    try {
      AuthResult result = api.signOut();
      // The local session is cleared only after the server call returns without throwing, even
      // when the result reports failure. A JSON or I/O exception leaves the local session in place
      // and yields null.
      session.signOut();
      return result;
    } catch (JSONException e) {
      LogHelper.logErrorMessage(TAG, "JSON error when signing out");
    } catch (IOException e) {
      LogHelper.logErrorMessage(TAG, "IO error when signing out");
    }
    return null;
  }

  protected void handleResult(AuthResult result) {
    // A null result and an unsuccessful one both count as failure, so a failed server reply
    // reaches onSignOutFailed even though the local session was already cleared.
    if (result != null && result.success) {
      callback.onSignedOut();
    } else {
      callback.onSignOutFailed();
    }
  }
}
