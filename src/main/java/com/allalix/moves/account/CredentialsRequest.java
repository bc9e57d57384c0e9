package com.allalix.moves.account;

import com.allalix.moves.api.AuthResult;

import java.io.IOException;

import org.json.JSONException;

/**
 * A request to authenticate a Moves account using a credentials source.
 */
public interface CredentialsRequest {

    /**
     * Send the request for authenticating an account.
     * @return the auth result
     */
    AuthResult send() throws IOException, JSONException;

    /**
     * Store the credentials used on this device.
     */
    void saveAccount();
}
