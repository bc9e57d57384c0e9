package com.allalix.moves.api;

import org.apache.http.HttpResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the result of an account call. Use this class as a simple data type.
 */
public class AuthResult {

  /** Whether the operation is successful */
  public final boolean success;

  /**
   * Both are null for successful results.
   */
  public final String errorId;
  public final String errorMessage;

  /**
   * Set only by fromJson; failure results keep false and null.
   */
  public boolean emailVerified;
  public String email;

  public static AuthResult fromJson(JSONObject result) {
    // Always successful; a missing email stays null, and a missing emailVerified stays false.
    AuthResult authResult = new AuthResult(true, null, null);
    authResult.email = result.optString("email", null);
    authResult.emailVerified = result.optBoolean("emailVerified", false);
    return authResult;
  }

  /**
   * Builds a result object with a given error id and message.
   *
   * @param errorId the error id
   * @param errorMessage the error message
   * @return result instance
   */
  public static AuthResult failure(String errorId, String errorMessage) {
    return new AuthResult(false, errorId, errorMessage);
  }

  public static AuthResult fromErrorResponse(JSONObject response) throws JSONException {
    // Throws JSONException when "error" is absent; errorMessage is always null here.
    return failure(response.getString("error"), null);
  }

  public static AuthResult fromException(HttpResponse e) {
    // The error id is always "other".
    return failure("other", e.getStatusLine().getReasonPhrase());
  }

  private AuthResult(boolean success, String errorId, String errorMessage) {
    this.success = success;
    this.errorId = errorId;
    this.errorMessage = errorMessage;
  }

  @Override
  public String toString() {
    return "{" +
        "success: " + success +
        ", errorId: " + errorId +
        ", errorMessage: " + errorMessage + "}";
  }
}
