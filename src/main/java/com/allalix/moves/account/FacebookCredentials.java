/*
 * Holds a Facebook access token and email. send passes the token string and the Facebook user id
 * to the API. saveAccount links the token and email into the stored profile, which is what
 * AccountManager later reads to tell that a Facebook account exists.
 */
package com.allalix.moves.account;

import com.facebook.AccessToken;
import com.allalix.moves.MovesApplication;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.api.AuthResult;
import com.allalix.moves.api.MovesApi;
import com.allalix.moves.api.MovesApiProvider;

import java.io.IOException;

import org.json.JSONException;

final class FacebookCredentials implements CredentialsRequest {
    final AccessToken token;
    final String email;

    FacebookCredentials(AccessToken token, String email) {
        this.token = token;
        this.email = email;
    }

    @Override
    public AuthResult send() throws IOException, JSONException {
        MovesApi api = MovesApiProvider.getApiInstance(MovesApplication.getContext());
        // The email is not sent here; it is only used locally by saveAccount.
        return api.createFacebookCredentials(token.getToken(), token.getUserId());
    }

    @Override
    public void saveAccount() {
        ProfileStore.getInstance().linkFacebookAccount(token, email).commitChanges();
    }
}
