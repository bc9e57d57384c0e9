/*
 * Declares the client's calls to the server: account and credential changes, sign-in, profile and
 * attribute sync, places, third-party app authorization, uploads and timeline queries. Credential
 * operations return AuthResult, while most other calls hand back raw JSONObject or JSONArray
 * replies for callers to inspect. Callers such as the sign-in and password tasks treat an
 * IOException as a network error. Instances come from MovesApiProvider, which drops its copy after
 * invalidate(), so callers fetch the client again instead of keeping it.
 */
package com.allalix.moves.api;

import org.apache.http.client.ResponseHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface MovesApi {

  /**
   * After a successful sign-in, SignInTask stores this reply into ProfileStore and the
   * getAttributes reply into UserAttributes.
   */
  public JSONObject getProfile() throws IOException;

  public void saveAttributes(JSONObject attributes) throws IOException;

  public String deauthorizeApp(String clientId, String token)
      throws IOException, JSONException;

  public JSONArray getConnectedApps() throws IOException;

  public JSONObject listPlacesSince(long minId) throws IOException;

  public JSONObject getAppInfoForCode(String requestCode) throws IOException;

  public JSONObject facebookAccountExists(String fbUserId, String accessToken)
      throws IOException, JSONException;

  public JSONObject uploadActivityEdit(JSONObject edit)
      throws IOException;

  public JSONObject uploadClientSegments(String packedSegments) throws IOException;

  public JSONObject getAbGroup(String experimentCode) throws IOException;

  public JSONObject deleteAccount(String password)
      throws IOException, JSONException;

  /**
   * PasswordValidationTask reads "status" equal to "OK" or "error" equal to "incorrect_password"
   * from the returned object.
   */
  public JSONObject validatePassword(String password)
      throws IOException, JSONException;

  public JSONObject getAppInfo(String clientId) throws IOException;

  public JSONObject deletePlace(JSONObject place) throws IOException;

  public JSONObject uploadCollection(ArrayList<org.apache.http.entity.mime.FormBodyPart> parts)
      throws IOException;

  public JSONObject sendFeedback(String feedback, int mood,
                                 String appVersion, String deviceModel)
      throws IOException, JSONException;

  /**
   * These credential calls wrap the reply in AuthResult; SignOutTask and
   * EmailVerificationResendTask decide only on its success flag.
   */
  public AuthResult createEmailCredentials(String email, String password) throws IOException, JSONException;

  public AuthResult changePassword(String oldPassword, String newPassword) throws IOException, JSONException;

  public AuthResult changeEmail(String newEmail, String password) throws IOException, JSONException;

  public AuthResult requestPasswordReset(String email) throws IOException, JSONException;

  public AuthResult signOut() throws IOException, JSONException;

  public AuthResult resendVerificationEmail() throws IOException, JSONException;

  public AuthResult createFacebookCredentials(String accessToken, String fbUserId) throws IOException, JSONException;

  public AuthResult getCredentials() throws IOException, JSONException;

  /**
   * SignInTask checks the returned "status" for "OK" or "conflict", ignoring case. The register
   * argument receives the createAccount flag of the sign-in requests.
   */
  public JSONObject signInWithFacebook(String fbUserId, String accessToken, String appVersion,
                                       String deviceModel, boolean register) throws IOException;

  public JSONObject signIn(String email, String password, String appVersion,
                           String deviceModel,
                           boolean register) throws IOException;

  public JSONObject authorizeApp(String responseType, String clientId, String redirectUri,
                                 String scope, String state)
      throws IOException, JSONException;

  public JSONObject createAccount(String appVersion, String deviceModel) throws IOException, JSONException;

  public void authorizeAppWithCode(String requestCode) throws IOException, JSONException;

  public void saveProfile(JSONObject profile) throws IOException;

  public JSONObject getAttributes() throws IOException;

  public JSONObject updatePlace(JSONObject place) throws IOException;

  public JSONObject createPlace(JSONObject place) throws IOException;

  /**
   * The handler decides the result type T, so one query method serves every response format a
   * caller needs.
   */
  public <T> T executeQuery(final ResponseHandler<T> responseHandler, final String etag,
                            final Date from, final Date to, final boolean includeStoryline,
                            final Date now, final int todayDayOfWeek) throws IOException;

  public <T> T executeQueryForDate(final ResponseHandler<T> responseHandler, final String etag,
                               final Date date, final boolean includeStoryline) throws IOException;

  /**
   * MovesApiProvider.reset calls this before dropping the shared provider, so code holding an
   * older instance should fetch a new one.
   */
  public void invalidate();
}
