/*
 * Holds the email, password and create-account flag for one email sign-in or sign-up. request()
 * posts them with the app version and device model through the shared API client, and
 * saveSession() records the email and flag in the account manager.
 */
package com.allalix.moves.account;

import android.content.Context;

import com.allalix.moves.MovesApplication;
import com.allalix.moves.api.MovesApiProvider;
import com.allalix.moves.util.AppInfo;

import java.io.IOException;

import org.json.JSONObject;

final class PasswordSignInRequest implements SignInRequest {

  final String email;
  final String password;
  final boolean createAccount;

  PasswordSignInRequest(String email, String password, boolean createAccount) {
    this.email = email;
    this.password = password;
    this.createAccount = createAccount;
  }

  @Override
  public JSONObject request() throws IOException {
    final Context context = MovesApplication.getContext();
    return MovesApiProvider.getApiInstance(MovesApplication.getContext()).signIn(
        email, password,
        AppInfo.getVersionName(context), AppInfo.getDeviceModel(context),
        createAccount);

  }

  @Override
  public void saveSession() {
    AccountManager.getInstance().signInWithEmail(email, createAccount);
  }

}
