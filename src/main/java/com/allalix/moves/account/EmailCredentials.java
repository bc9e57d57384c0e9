/*
 * Holds an email and password and sends them to the API to create email credentials. After a
 * successful send, saveAccount stores the email in the profile.
 */
package com.allalix.moves.account;

import com.allalix.moves.MovesApplication;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.api.AuthResult;
import com.allalix.moves.api.MovesApi;
import com.allalix.moves.api.MovesApiProvider;

import java.io.IOException;

import org.json.JSONException;

final class EmailCredentials implements CredentialsRequest {
    final String email;
    final String password;

    EmailCredentials(String email, String password) {
        this.email = email;
        this.password = password;
    }

    @Override
    public AuthResult send() throws IOException, JSONException {
        MovesApi api = MovesApiProvider.getApiInstance(MovesApplication.getContext());
        return api.createEmailCredentials(email, password);
    }

    @Override
    public void saveAccount() {
        // The address is saved as not verified, whatever the server response said.
        ProfileStore.getInstance().setEmail(email, false).commitChanges();
    }
}
