/*
 * Asks the server, on a background thread, to send the account's verification email again, then on
 * the main thread shows a long toast if the attempt fails and the matching flag allows it.
 * resendVerification logs parse and I/O errors and returns null in their place, and an
 * unauthorized reply signs the local account out and also yields null. handleResult then tells a
 * null result apart from a reply whose success flag is false.
 */
package com.allalix.moves.account;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.allalix.moves.R;
import com.allalix.moves.api.AuthResult;
import com.allalix.moves.api.MovesApi;
import com.allalix.moves.api.MovesApiProvider;
import com.allalix.moves.error.UnauthorizedException;
import com.allalix.moves.log.LogHelper;

import java.io.IOException;

import org.json.JSONException;

public class EmailVerificationResendTask extends AsyncTask<Void, Void, AuthResult> {
  private static final String TAG = LogHelper.tagFor(EmailVerificationResendTask.class);

  private final Context context;
  private final MovesApi api;
  /**
   * Any value above zero turns on the toast for a null result; the constructor always overwrites
   * this default of zero, and the same holds for showErrorOnFailure.
   */
  private int showErrorOnNull = 0;
  private int showErrorOnFailure = 0;

  public EmailVerificationResendTask(Context context, int showErrorOnNull, int showErrorOnFailure) {
    // Holding the application context means the task never keeps a reference to the caller's
    // possibly short-lived context while it runs.
    this.context = context.getApplicationContext();
    this.api = MovesApiProvider.getApiInstance(this.context);
    this.showErrorOnNull = showErrorOnNull;
    this.showErrorOnFailure = showErrorOnFailure;
  }

  @Override
  protected AuthResult doInBackground(Void... params) {
    return resendVerification(params);
  }

  @Override
  protected void onPostExecute(AuthResult result) {
    handleResult(result);
  }

  protected AuthResult resendVerification(Void... params) {
    AuthResult result = null;
    try {
      result = api.resendVerificationEmail();
    } catch (JSONException e) {
      LogHelper.logError(TAG, "parsing resend email verification response failed", e);
    } catch (UnauthorizedException e) {
      // After signing out, result stays null, so handleResult treats an unauthorized reply like a
      // network error.
      AccountManager.getInstance().signOut();
    } catch (IOException e) {
      LogHelper.logError(TAG, "I/O error while requesting email verification resend", e);
    }
    return result;
  }

  protected void handleResult(AuthResult result) {

    if (result != null) {
      if (!result.success && showErrorOnFailure > 0) {
        Toast.makeText(context, R.string.m_account_email_verification_resent_error_general, Toast.LENGTH_LONG).show();
      }
    } else if (showErrorOnNull > 0) {
      Toast.makeText(context, R.string.m_account_email_verification_resent_error_general, Toast.LENGTH_LONG).show();
    }
  }
}
