/*
 * Wraps an Apache HttpClient to call the app's account and user endpoints, turning each operation
 * into a GET or POST with a JSON, multipart or query-string payload and handing the reply to a
 * ResponseHandler. Account-level calls (new account, sign in, password reset, existsFB) go to
 * AppEnvironment's API base URL with a client Authorization header built from region and API key.
 * User calls go to the registered server host with a header built from the stored userId and
 * authKey. Both kinds end in the three-argument executeRequest. Most user calls first pass through
 * the two-argument form, which holds lock for the whole request and refuses to run after
 * invalidate.
 */
package com.allalix.moves.api;

import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Base64;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.Header;
import org.apache.http.entity.StringEntity;

import com.allalix.moves.ProfileStore;
import com.allalix.moves.response.JsonArrayResponseHandler;
import com.allalix.moves.response.JsonObjectResponseHandler;
import com.allalix.moves.response.VoidResponseHandler;
import com.allalix.moves.AppEnvironment;
import com.allalix.moves.error.ApiRuntimeException;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.util.DateHelper;
import com.allalix.moves.util.TextHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * closed is only ever set to true, so once invalidate has run, callers need a new StandardMovesApi
 * for calls that go through the closed check.
 */
public class StandardMovesApi implements MovesApi {
	private final static String TAG = LogHelper.withPrefix("StandardMovesApi");
	/**
	 * One Header instance is shared by every request that sends a JSON body; setHeader replaces
	 * any earlier Content-type on that request.
	 */
	private final static Header JSON_CONTENT_TYPE = new org.apache.http.message.BasicHeader("Content-type", "application/json");

	/**
	 * Filled together by loadRegistration on first use and never cleared, so later changes to the
	 * stored registration are not picked up by this instance.
	 */
	private String registrationAuth;
	private String serverHost;
	/**
	 * Client credential header for the API base URL, built lazily by getClientAuth and then
	 * reused.
	 */
	private String clientAuth;

	/**
	 * Written by invalidate and read by the two-argument executeRequest, both while holding lock.
	 */
	private boolean closed = false;
	/**
	 * The two-argument executeRequest keeps this held for the whole HTTP exchange, so invalidate
	 * waits for a running request to finish before shutting the connection manager down.
	 */
	private final Object lock = new Object();
	private String userAgent;
	private HttpClient httpClient;
	private ProfileStore settings;
	private String clientVersion;


	/**
	 * packageInfo is not checked but is dereferenced for versionName, so it must be non-null too.
	 * Nothing is read from settings here; the registration is loaded on the first request that
	 * needs it.
	 */
	public StandardMovesApi(HttpClient httpClient, ProfileStore settings, PackageInfo packageInfo) {
		if (httpClient == null) throw new IllegalArgumentException("httpClient must be non null");
		if (settings == null) throw new IllegalArgumentException("settings must be non null");
		this.httpClient = httpClient;
		this.settings = settings;
		userAgent = MovesApiProvider.userAgent(packageInfo);
		clientVersion = packageInfo.versionName;
	}


	/**
	 * Loads on first call; loadRegistration throws IllegalStateException instead of leaving null
	 * when no usable registration is stored.
	 */
	private String getRegistrationAuth() {
		if (registrationAuth == null) {
			loadRegistration();
		}
		return registrationAuth;
	}

	private String getServerHost() {
		if (serverHost == null) {
			loadRegistration();
		}
		return serverHost;
	}

	/**
	 * Builds "Basic " plus Base64 of "userId:authKey" and the server host from the stored
	 * registration JSON. Missing keys surface as JSONException from getString and are rethrown as
	 * IllegalStateException. Because registrationAuth is assigned before "server" is read, a
	 * registration lacking only the server key leaves the header cached while serverHost stays
	 * null, so each later getServerHost call loads and fails again. It synchronizes on this, not
	 * on lock.
	 */
	private synchronized void loadRegistration() {
		try {
			JSONObject registration = settings.getRegistration();
			if (registration == null) {
				throw new IllegalStateException("no registration available");
			}
			String userId = registration.getString("userId");
			String authKey = registration.getString("authKey");
			if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(authKey)) {
				throw new IllegalStateException("registration has empty userId or authKey");
			}

			registrationAuth = "Basic " + encodeBase64(userId + ":" + authKey);

			String host = registration.getString("server");
			// The host goes through appendIfMissing with "/" because buildServerUri appends the
			// request path directly after it, with any leading slash removed.
			serverHost = TextHelpers.appendIfMissing(host, "/");
		} catch (JSONException e) {
			throw new IllegalStateException("initializing authorization data failed", e);
		}
	}

	@Override
	public void invalidate() {
		// Holding lock keeps this from interleaving with a two-argument executeRequest; afterwards
		// those calls throw MovesApiInvalidatedException. Calls that use the three-argument form
		// directly, such as signIn or validatePassword, do not read closed.
		synchronized (lock) {
			closed = true;
			httpClient.getConnectionManager().shutdown();
		}
	}

	@Override
	public JSONObject createAccount(String appVersion, String deviceModel) throws IOException, JSONException {
		JSONObject json = new JSONObject();
		json.put("clientVersion", appVersion);
		json.put("model", deviceModel);
		return postNewAccount(json);
	}

	/**
	 * Targets the API base URL with client credentials and passes false, so executeRequest leaves
	 * that Authorization header in place instead of replacing it with registration auth; 201 is
	 * the code handed to the handler.
	 */
	public JSONObject postNewAccount(JSONObject json) throws IOException {
		HttpPost request = new HttpPost(buildApiUri("api/v2/accounts"));
		request.setHeader(JSON_CONTENT_TYPE);
		request.setHeader("Authorization", getClientAuth());
		request.setEntity(new StringEntity(json.toString()));
		return executeRequest(request, new JsonObjectResponseHandler(201), false);
	}

	@Override
	public <T> T executeQuery(ResponseHandler<T> responseHandler, String etag, Date from, Date to, boolean includeStoryline, Date now, int todayDayOfWeek) throws IOException {
		// Each date is formatted by DateHelper and then URL-encoded because it is placed in a
		// query string; storyline is the literal true or false and todaydow is the plain int.
		String uri = String.format("api/v1/user/summary?from=%1$s&to=%2$s&storyline=%3$s&now=%4$s&todaydow=%5$d",
			URLEncoder.encode(DateHelper.formatIso(from), "UTF-8"),
			URLEncoder.encode(DateHelper.formatIso(to), "UTF-8"),
			includeStoryline ? "true" : "false",
			URLEncoder.encode(DateHelper.formatIso(now), "UTF-8"),
			todayDayOfWeek);
		HttpGet request = new HttpGet(buildServerUri(uri));
		// A null or empty etag sends no If-None-Match header.
		if (!TextUtils.isEmpty(etag)) request.addHeader("If-None-Match", etag);
		return executeRequest(request, responseHandler);
	}

	@Override
	public <T> T executeQueryForDate(ResponseHandler<T> responseHandler, String etag, Date date, boolean includeStoryline) throws IOException {
		// now and the day of week are read from the fresh calendar before setTime reuses it for
		// date; swapping the order would report the requested day instead of the current one.
		Calendar calendar = Calendar.getInstance();
		int dayOfWeek = DateHelper.isoDayOfWeek(calendar);
		Date now = calendar.getTime();
		calendar.setTime(date);
		DateHelper.clearTimeOfDay(calendar);
		Date from = calendar.getTime();
		// to is one calendar day after from; Calendar.add rolls over month and year ends, so the
		// last day of a month moves to the first of the next.
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		return executeQuery(responseHandler, etag, from, calendar.getTime(), includeStoryline, now, dayOfWeek);
	}

	public <T> T executeProfileQuery(ResponseHandler<T> responseHandler) throws IOException {
		// clientVersion is fixed at construction, while the locale is read from settings on every
		// call, so a locale change applies to the next query.
		String uri = String.format("api/v1/user/profile?type=android&clientVersion=%s&locale=%s",
			URLEncoder.encode(clientVersion, "UTF-8"),
			URLEncoder.encode(settings.getLocale().toString(), "UTF-8"));
		HttpGet request = new HttpGet(buildServerUri(uri));
		return executeRequest(request, responseHandler);
	}

	@Override
	public JSONObject getProfile() throws IOException {
		return this.executeProfileQuery(new JsonObjectResponseHandler(200));
	}

	@Override
	public void saveProfile(JSONObject json) throws IOException {
		this.updateProfile(json.toString());
	}

	public void updateProfile(String json) throws IOException {
		// buildServerUri drops the leading slash, so this POSTs to the same path
		// executeProfileQuery reads; VoidResponseHandler means no body is returned to the caller.
		HttpPost request = new HttpPost(buildServerUri("/api/v1/user/profile"));
		request.setEntity(new StringEntity(json, "UTF-8"));
		request.setHeader(JSON_CONTENT_TYPE);
		executeRequest(request, new VoidResponseHandler());
	}

	@Override
	public void saveAttributes(JSONObject json) throws IOException {
		HttpPost request = new HttpPost(buildServerUri("/api/v1/user/attributes"));
		request.setEntity(new StringEntity(json.toString(), "UTF-8"));
		request.setHeader(JSON_CONTENT_TYPE);
		executeRequest(request, new VoidResponseHandler());
	}

	@Override
	public JSONObject getAttributes() throws IOException {
		// Same query parameters as executeProfileQuery; 404 is passed to the handler alongside
		// 200.
		String uri = String.format("api/v1/user/attributes?type=android&clientVersion=%s&locale=%s",
			URLEncoder.encode(clientVersion, "UTF-8"),
			URLEncoder.encode(settings.getLocale().toString(), "UTF-8"));
		HttpGet request = new HttpGet(buildServerUri(uri));
		return executeRequest(request, new JsonObjectResponseHandler(200, 404));
	}

	@Override
	public JSONObject updatePlace(JSONObject json) throws IOException {
		HttpPost request = new HttpPost(buildServerUri("api/v1/user/places/update"));
		request.setEntity(new StringEntity(json.toString(), "UTF-8"));
		request.setHeader(JSON_CONTENT_TYPE);
		return executeRequest(request, new JsonObjectResponseHandler(200));
	}

	@Override
	public JSONObject createPlace(JSONObject json) throws IOException {
		HttpPost request = new HttpPost(buildServerUri("api/v1/user/places/create"));
		request.setEntity(new StringEntity(json.toString(), "UTF-8"));
		request.setHeader(JSON_CONTENT_TYPE);
		return executeRequest(request, new JsonObjectResponseHandler(201));
	}

	@Override
	public JSONObject deletePlace(JSONObject json) throws IOException {
		HttpPost request = new HttpPost(buildServerUri("api/v1/user/places/delete"));
		request.setEntity(new StringEntity(json.toString(), "UTF-8"));
		request.setHeader(JSON_CONTENT_TYPE);
		return executeRequest(request, new JsonObjectResponseHandler(200));
	}

	@Override
	public JSONObject listPlacesSince(long minId) throws IOException {
		// minId is a long, so it is appended without URL encoding.
		String uri = "api/v1/user/places/list_all_minid?min_id=" + minId;
		HttpGet request = new HttpGet(buildServerUri(uri));
		return executeRequest(request, new JsonObjectResponseHandler(200));
	}

	@Override
	public JSONObject uploadActivityEdit(JSONObject json) throws IOException {
		HttpPost request = new HttpPost(buildServerUri("api/v1/user/activities"));
		request.setEntity(new StringEntity(json.toString(), "UTF-8"));
		request.setHeader(JSON_CONTENT_TYPE);
		return executeRequest(request, new JsonObjectResponseHandler(200));
	}

	@Override
	public JSONObject uploadCollection(ArrayList<org.apache.http.entity.mime.FormBodyPart> parts) throws IOException {
		// Parts are added in list order; an empty list still sends a multipart body with no parts.
		HttpPost request = new HttpPost(buildServerUri("api/v1/user/collections"));
		org.apache.http.entity.mime.MultipartEntity multipart = new org.apache.http.entity.mime.MultipartEntity(org.apache.http.entity.mime.HttpMultipartMode.STRICT);
		for (org.apache.http.entity.mime.FormBodyPart part : parts) {
			multipart.addPart(part);
		}
		request.setEntity(multipart);
		return executeRequest(request, new JsonObjectResponseHandler(200));
	}

	@Override
	public JSONObject uploadClientSegments(String packedSegments) throws IOException {
		// The string is compressed in memory with DeflaterOutputStream, which writes zlib-format
		// data, and sent as a single binary part named segments.
		ByteArrayOutputStream binaryData = new ByteArrayOutputStream();

		DeflaterOutputStream deflaterOut = new DeflaterOutputStream(binaryData);
		deflaterOut.write(packedSegments.getBytes());
		// close finishes the deflater and writes its final block; reading binaryData before this
		// would give incomplete compressed data.
		deflaterOut.close();

		byte[] deflatedBytes = binaryData.toByteArray();

		HttpPost request = new HttpPost(buildServerUri("api/v1/user/upload_client_segments"));
		org.apache.http.entity.mime.MultipartEntity multipart = new org.apache.http.entity.mime.MultipartEntity(org.apache.http.entity.mime.HttpMultipartMode.STRICT);
		// Carries content type application/octet-stream and filename segments; the form field name
		// is set separately on the FormBodyPart.
		org.apache.http.entity.mime.content.ByteArrayBody binaryBody = new org.apache.http.entity.mime.content.ByteArrayBody(deflatedBytes, "application/octet-stream", "segments");
		multipart.addPart(new org.apache.http.entity.mime.FormBodyPart("segments", binaryBody));
		request.setEntity(multipart);
		return executeRequest(request, new JsonObjectResponseHandler(200));
	}

	@Override
	public AuthResult createEmailCredentials(String email, String password) throws IOException, JSONException {
		JSONObject json = new JSONObject();
		json.put("email", email);
		json.put("password", password);
		return executeAuth("api/v1/user/credentials/create", true, json);
	}

	@Override
	public AuthResult createFacebookCredentials(String accessToken, String fbUserId) throws IOException, JSONException {
		JSONObject json = new JSONObject();
		json.put("accessToken", accessToken);
		json.put("fbid", fbUserId);
		return executeAuth("api/v1/user/credentials/createFB", true, json);
	}

	@Override
	public AuthResult changeEmail(String newEmail, String password) throws IOException, JSONException {
		JSONObject json = new JSONObject();
		json.put("newEmail", newEmail);
		json.put("password", password);
		return executeAuth("api/v1/user/credentials/changeEmail", true, json);
	}

	@Override
	public AuthResult changePassword(String oldPassword, String newPassword) throws IOException, JSONException {
		JSONObject json = new JSONObject();
		json.put("oldPassword", oldPassword);
		json.put("newPassword", newPassword);
		return executeAuth("api/v1/user/credentials/changePassword", true, json);
	}

	@Override
	public AuthResult getCredentials() throws IOException, JSONException {
		// The only credentials call sent as GET; with post false, executeAuth builds no body.
		return executeAuth("api/v1/user/credentials", false, null);
	}

	@Override
	public JSONObject getAbGroup(String experimentCode) throws IOException {
		String uri = String.format("api/v1/user/abgroup?experimentcode=%s", URLEncoder.encode(experimentCode, "UTF-8"));
		HttpGet request = new HttpGet(buildServerUri(uri));
		return executeRequest(request, new JsonObjectResponseHandler(200));
	}

	@Override
	public AuthResult requestPasswordReset(String email) throws IOException, JSONException {
		// Maps status codes like executeAuth but targets the API base URL with client credentials
		// and has no catch around the request. Here 201 and 409 fall into the default branch,
		// unlike in executeAuth.
		HttpPost request = new HttpPost(buildApiUri("api/v2/accounts/forgotPassword"));
		request.setHeader("Authorization", getClientAuth());
		JSONObject json = new JSONObject();
		json.put("email", email);
		request.setEntity(new StringEntity(json.toString(), "UTF-8"));
		request.setHeader(JSON_CONTENT_TYPE);

		JsonObjectResponseHandler handler = new JsonObjectResponseHandler(-1);
		JSONObject response = executeRequest(request, handler, false);
		AuthResult result;
		switch (handler.getStatusCode()) {
			case 200:
				result = AuthResult.fromJson(response);
				break;
			case 400:
				result = AuthResult.fromErrorResponse(response);
				break;
			default:
				result = AuthResult.fromException(handler.getResponse());
		}
		return result;
	}

	@Override
	public AuthResult signOut() throws IOException, JSONException {
		// POST with no body because json is null, so executeAuth sets no Content-type header
		// either.
		return executeAuth("api/v1/user/signOut", true, null);
	}

	@Override
	public JSONObject signIn(String email, String password, String appVersion, String deviceModel, boolean register) throws IOException {
		// confirmed goes out as a JSON boolean here, unlike the string form used by
		// signInWithFacebook. JSONException is rethrown unchecked, so the method declares only
		// IOException.
		HttpPost request = new HttpPost(buildApiUri("api/v2/accounts/signIn"));
		request.setHeader("Authorization", getClientAuth());
		JSONObject json = new JSONObject();
		try {
			json.put("email", email);
			json.put("password", password);
			json.put("clientVersion", appVersion);
			json.put("model", deviceModel);
			json.put("confirmed", register);
		} catch (JSONException e) {
			throw new IllegalStateException("creating json request failed", e);
		}

		request.setEntity(new StringEntity(json.toString(), "UTF-8"));
		request.setHeader(JSON_CONTENT_TYPE);
		return executeRequest(request, new JsonObjectResponseHandler(200, 400, 409, 503), false);
	}

	@Override
	public JSONObject signInWithFacebook(String fbUserId, String accessToken, String appVersion, String deviceModel, boolean register) throws IOException {
		JSONObject json = new JSONObject();
		try {
			json.put("accessToken", accessToken);
			json.put("fbid", fbUserId);
			json.put("clientVersion", appVersion);
			json.put("model", deviceModel);
			// Sent as the string "true", not as a JSON boolean, and left out when register is
			// false.
			if (register) {
				json.put("confirmed", String.valueOf(true));
			}
		} catch (JSONException e) {
			throw new IllegalStateException("create json request for fb login failed", e);
		}

		HttpPost request = new HttpPost(buildApiUri("api/v2/accounts/signInFB"));
		request.setHeader(JSON_CONTENT_TYPE);
		request.setHeader("Authorization", getClientAuth());
		request.setEntity(new StringEntity(json.toString()));

		return executeRequest(request, new JsonObjectResponseHandler(200, 201, 400, 409, 503), false);
	}

	@Override
	public JSONObject facebookAccountExists(String fbUserId, String accessToken) throws IOException, JSONException {
		JSONObject json = new JSONObject();
		json.put("fbid", fbUserId);
		json.put("accessToken", accessToken);
		HttpPost request = new HttpPost(buildApiUri("api/v2/accounts/existsFB"));
		request.setHeader(JSON_CONTENT_TYPE);
		request.setHeader("Authorization", getClientAuth());
		request.setEntity(new StringEntity(json.toString(), "UTF-8"));
		return executeRequest(request, new JsonObjectResponseHandler(200), false);
	}

	@Override
	public AuthResult resendVerificationEmail() throws IOException, JSONException {
		return executeAuth("api/v1/user/credentials/resendVerifyEmail", true, null);
	}

	@Override
	public JSONObject getAppInfoForCode(String requestCode) throws IOException {
		try {
			// URIBuilder adds request_code as an encoded query parameter, whereas the hand-built
			// queries elsewhere call URLEncoder themselves; URISyntaxException becomes
			// IllegalStateException.
			org.apache.http.client.utils.URIBuilder uriBuilder = new org.apache.http.client.utils.URIBuilder(buildServerUri("/api/v1/apps/infoForCode")).addParameter("request_code", requestCode);
			HttpGet request = new HttpGet(uriBuilder.build());
			return executeRequest(request, new JsonObjectResponseHandler(200, 404));
		} catch (URISyntaxException e) {
			throw new IllegalStateException("building appInfoForCode uri failed", e);
		}
	}

	@Override
	public JSONObject getAppInfo(String clientId) throws IOException {
		try {
			org.apache.http.client.utils.URIBuilder uriBuilder = new org.apache.http.client.utils.URIBuilder(buildServerUri("/api/v1/apps/info")).addParameter("client_id", clientId);
			HttpGet request = new HttpGet(uriBuilder.build());
			return executeRequest(request, new JsonObjectResponseHandler(200, 404));
		} catch (URISyntaxException e) {
			throw new IllegalStateException("building appInfoForCode uri failed", e);
		}
	}

	@Override
	public JSONArray getConnectedApps() throws IOException {
		HttpGet request = new HttpGet(buildServerUri("/api/v1/user/apps/list"));
		return executeRequest(request, new JsonArrayResponseHandler());
	}

	@Override
	public JSONObject authorizeApp(String responseType, String clientId, String redirectUri, String scope, String state) throws IOException, JSONException {
		// redirect_uri, scope and state are added only when non-null and non-empty, so the server
		// sees them absent rather than blank; response_type and client_id are always put.
		JSONObject json = new JSONObject();
		json.put("response_type", responseType);
		json.put("client_id", clientId);
		if (!TextUtils.isEmpty(redirectUri)) {
			json.put("redirect_uri", redirectUri);
		}

		if (!TextUtils.isEmpty(scope)) {
			json.put("scope", scope);
		}

		if (!TextUtils.isEmpty(state)) {
			json.put("state", state);
		}

		return authorizeApp(json);
	}

	public JSONObject authorizeApp(JSONObject parameters) throws IOException {
		// Goes through the two-argument executeRequest, so it gets registration auth and the
		// closed check; 400 is passed to the handler with 200.
		return executeRequest(buildPostRequest("/api/v1/user/apps/authorize", parameters), new JsonObjectResponseHandler(200, 400));
	}

	@Override
	public void authorizeAppWithCode(String requestCode) throws IOException, JSONException {
		JSONObject json = new JSONObject();
		json.put("request_code", requestCode);
		// postJson's result is discarded, so a failure shows up only as an exception.
		postJson("/api/v1/user/apps/authorizeCode", json);
	}

	@Override
	public String deauthorizeApp(String clientId, String token) throws IOException, JSONException {
		JSONObject json = new JSONObject();
		json.put("client_id", clientId);
		json.put("token", token);
		JSONObject result = executeRequest(buildPostRequest("/api/v1/user/apps/deauthorize", json), new JsonObjectResponseHandler(200, 404, 400));
		// getString throws JSONException if the response has no status field.
		return result.getString("status");
	}

	@Override
	public JSONObject validatePassword(String password) throws IOException, JSONException {
		JSONObject json = new JSONObject();
		HttpPost request = new HttpPost(buildServerUri("/api/v1/user/credentials/validate"));
		json.put("password", password);
		request.setEntity(new StringEntity(json.toString(), "UTF-8"));
		request.setHeader(JSON_CONTENT_TYPE);
		return executeRequest(request, new JsonObjectResponseHandler(200, 400, 503), true);
	}

	@Override
	public JSONObject sendFeedback(String feedback, int mood, String appVersion, String deviceModel) throws IOException, JSONException {
		JSONObject json = new JSONObject();
		HttpPost request = new HttpPost(buildServerUri("/api/v2/user/feedback"));
		json.put("feedback", feedback);
		json.put("mood", mood);
		json.put("platform", "android");
		json.put("clientVersion", appVersion);
		json.put("deviceModel", deviceModel);
		request.setEntity(new StringEntity(json.toString(), "UTF-8"));
		request.setHeader(JSON_CONTENT_TYPE);
		return executeRequest(request, new JsonObjectResponseHandler(200, 400, 503), true);
	}

	@Override
	public JSONObject deleteAccount(String password) throws IOException, JSONException {
		JSONObject json = new JSONObject();
		HttpPost request = new HttpPost(buildServerUri("/api/v1/user/delete"));
		// With a null password the body is an empty JSON object, {}.
		if (password != null) json.put("password", password);
		request.setEntity(new StringEntity(json.toString(), "UTF-8"));
		request.setHeader(JSON_CONTENT_TYPE);
		return executeRequest(request, new JsonObjectResponseHandler(200, 400, 503), true);
	}

	private HttpPost buildPostRequest(String uri, JSONObject json) {
		HttpPost request = new HttpPost(buildServerUri(uri));
		request.setEntity(new StringEntity(json.toString(), "UTF-8"));
		request.setHeader(JSON_CONTENT_TYPE);
		return request;
	}

	/**
	 * Builds a POST, with a JSON body only when json is non-null, or a GET, then maps the status
	 * code stored in the handler: 200 and 201 go to fromJson, 400 and 409 to fromErrorResponse,
	 * any other code to fromException with the handler's stored response. The same handler
	 * instance must be used for the request and for the switch. If ApiRuntimeException was thrown,
	 * response stays null and only the stored code picks the branch.
	 */
	private AuthResult executeAuth(String path, boolean post, JSONObject json) throws IOException, JSONException {
		org.apache.http.client.methods.HttpRequestBase request;
		if (post) {
			HttpPost request2 = new HttpPost(buildServerUri(path));
			request = request2;
			if (json != null) {
				request2.setEntity(new StringEntity(json.toString(), "UTF-8"));
				request2.setHeader(JSON_CONTENT_TYPE);
			}
		} else {
			request = new HttpGet(buildServerUri(path));
		}

		JsonObjectResponseHandler handler = new JsonObjectResponseHandler(-1);
		JSONObject response = null;
		try {
			response = executeRequest(request, handler);
		} catch (ApiRuntimeException ignored) {
			// the handler still holds the status code of a failed request
		}
		AuthResult result;
		switch (handler.getStatusCode()) {
			case 200:
			case 201:
				result = AuthResult.fromJson(response);
				break;
			case 400:
			case 409:
				result = AuthResult.fromErrorResponse(response);
				break;
			default:
				result = AuthResult.fromException(handler.getResponse());
		}
		return result;
	}

	protected String encodeBase64(String value) {
		// NO_WRAP leaves out the line breaks Base64 would otherwise insert, which would split the
		// Authorization header value.
		return Base64.encodeToString(value.getBytes(), Base64.NO_WRAP);
	}

	private JSONObject postJson(String path, JSONObject payload) throws IOException {
		HttpPost request = new HttpPost(buildServerUri(path));
		request.setHeader(JSON_CONTENT_TYPE);
		request.setEntity(new StringEntity(payload.toString(), "UTF-8"));
		return executeRequest(request, new JsonObjectResponseHandler());
	}

	/**
	 * Checks closed and runs the whole request under lock, so requests on this path run one at a
	 * time and never start after invalidate; every call here sends registration auth.
	 */
	private <T> T executeRequest(HttpUriRequest request, ResponseHandler<T> responseHandler) throws IOException {
		synchronized (lock) {
			if (closed) throw new MovesApiInvalidatedException();
			return executeRequest(request, responseHandler, true);
		}
	}

	/**
	 * setHeader replaces any Authorization already on the request, so callers that set client
	 * credentials must pass false. User-Agent is set on every request; with a null handler the
	 * response is executed and dropped.
	 */
	private <T> T executeRequest(HttpUriRequest request, ResponseHandler<T> responseHandler, boolean authenticated) throws IOException {
		if (authenticated) {
			request.setHeader("Authorization", getRegistrationAuth());
		}
		request.setHeader("User-Agent", userAgent);

		// With no handler, the result of httpClient.execute(request) is dropped and null is returned.
		if (responseHandler != null) {
			return httpClient.execute(request, responseHandler);
		} else {
			httpClient.execute(request);
			return null;
		}
	}

	/**
	 * Joins the base URL and path exactly as given, with no slash handling, so callers write these
	 * paths without a leading slash; URISyntaxException becomes IllegalStateException.
	 */
	protected URI buildApiUri(String uriString) {
		StringBuilder builder = new StringBuilder()
			.append(AppEnvironment.getApiBaseUrl())
			.append(uriString);

		try {
			return new URI(builder.toString());
		} catch (URISyntaxException e) {
			throw new IllegalStateException("constructing uri failed, path: " + uriString, e);
		}
	}

	private URI buildServerUri(String requestPath) {
		StringBuilder uriBuilder = new StringBuilder();

		if (settings.isMockServerEnabled()) {
			uriBuilder.append(settings.getMockServerAddress());
		} else {
			uriBuilder.append("https://").append(getServerHost());
		}

		if (requestPath.startsWith("/")) {
			uriBuilder.append(requestPath.substring(1));
		} else {
			uriBuilder.append(requestPath);
		}

		try {
			return new URI(uriBuilder.toString());
		} catch (URISyntaxException e) {
			throw new IllegalStateException("constructing uri failed, path: " + requestPath, e);
		}
	}

	/**
	 * Built once as "Basic " plus Base64 of region, a colon and the API key from AppEnvironment,
	 * then cached in clientAuth.
	 */
	private String getClientAuth() {
		if (clientAuth == null) {
			clientAuth = "Basic " + Base64.encodeToString((AppEnvironment.getRegion() + ":" + AppEnvironment.getApiKey()).getBytes(), Base64.NO_WRAP);
		}
		return clientAuth;
	}

}
