package com.allalix.moves.account;

import java.io.IOException;

import org.json.JSONObject;

/**
 * SignInTask calls saveSession only after request returns status OK.
 */
public interface SignInRequest {

  /**
   * Sends the sign-in request to the server
   *
   * @return server response
   */
  public JSONObject request() throws IOException;

  /**
   * Saves the account session
   *
   */
  public void saveSession();
}
