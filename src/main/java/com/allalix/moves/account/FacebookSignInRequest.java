/*
 * Carries a Facebook access token, the create-or-sign-in flag and a user id for one sign-in.
 * request() sends the token's own user id and token string with the app version and device model
 * through the shared API client. saveSession() then stores the session locally with the token and
 * the separately supplied userId.
 */
package com.allalix.moves.account;

import android.content.Context;

import com.facebook.AccessToken;
import com.allalix.moves.MovesApplication;
import com.allalix.moves.api.MovesApiProvider;
import com.allalix.moves.util.AppInfo;

import java.io.IOException;

import org.json.JSONObject;

final class FacebookSignInRequest implements SignInRequest {

  final AccessToken accessToken;
  final boolean createAccount;
  final String userId;

  FacebookSignInRequest(AccessToken accessToken, boolean createAccount, String userId) {
    this.accessToken = accessToken;
    this.createAccount = createAccount;
    this.userId = userId;
  }

  @Override
  public JSONObject request() throws IOException {
    final Context context = MovesApplication.getContext();
    return MovesApiProvider.getApiInstance(MovesApplication.getContext()).signInWithFacebook(
        accessToken.getUserId(), accessToken.getToken(),
        AppInfo.getVersionName(context), AppInfo.getDeviceModel(context),
        createAccount);
  }

  @Override
  public void saveSession() {
    AccountManager.getInstance().signInWithFacebook(accessToken, userId);
  }

}
