/*
 * Base for queued network requests whose whole state is one JSON object holding an integer
 * operation type and a postData object. Operations are persisted as content values (creation time
 * plus JSON text). fromJson rebuilds them and picks the subclass from the operation type. Static
 * helpers start NetworkOperationsService, optionally with a ResultReceiver in the intent, and
 * unpack a JSON result from a Bundle.
 */
package com.allalix.moves.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.allalix.moves.AppEnvironment;
import com.allalix.moves.operations.ActivityEditOperation;
import com.allalix.moves.operations.PlaceOperation;
import com.allalix.moves.service.NetworkOperationsService;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NetworkOperation {

	protected JSONObject data;

	public static final String resultReceiverKey = AppEnvironment.key("RESULT_RECEIVER");

	private long createdAt;

	private static final String OPERATION = "operation";
	private static final String POST_DATA = "postData";

	protected NetworkOperation(JSONObject data) {
		// These asserts only run when assertions are enabled; otherwise a missing key surfaces
		// later, for example in getPostData.
		assert data.has("operation") : "no operation set";
		assert data.has("postData") : "no postData set";
		this.data = data;
		// Set at construction, so an operation rebuilt from JSON gets a new time rather than the
		// stored op_created value.
		this.createdAt = System.currentTimeMillis();
	}

	public JSONObject getPostData() {
		try {
			return data.getJSONObject(POST_DATA);
		} catch (JSONException e) {
			// A missing or non-object postData becomes an unchecked exception here.
			throw new IllegalStateException("no post data in json data: " + data);
		}
	}

	public abstract JSONObject execute(Context context) throws IOException;

	public String toJsonString() {
		return data.toString();
	}

	public ContentValues toContentValues() {
		ContentValues contentValues = new ContentValues(2);
		contentValues.put("op_created", createdAt);
		contentValues.put("op_data", toJsonString());

		return contentValues;
	}

	@Override
	public String toString() {
		return "{mData: " + toJsonString() + "}";
	}

	public static NetworkOperation fromJsonString(String jsonString) throws JSONException {
		JSONObject json = new JSONObject(jsonString);
		return fromJson(json);
	}

	public static NetworkOperation fromJson(JSONObject json) throws JSONException {
		NetworkOperation operation;
		// Throws JSONException when the operation value is missing or not an int. A value of 1
		// yields PlaceOperation, 2 yields ActivityEditOperation, and any other value throws
		// IllegalArgumentException.
		int op = json.getInt(OPERATION);
		switch (op) {
			case 1:
				operation = new PlaceOperation(json);
				break;
			case 2:
				operation = new ActivityEditOperation(json);
				break;
			default:
				throw new IllegalArgumentException("no network operation for type: " + op);
		}
		return operation;
	}

	public static JSONObject getResultFromBundle(Bundle data) throws JSONException {
		JSONObject result = null;
		// Returns null for a null bundle or one without a result key; malformed JSON throws.
		if (data != null && data.containsKey("result")) {
			String resultJson = data.getString("result");
			result = new JSONObject(resultJson);
		}
		return result;
	}

	public static ResultReceiver getResultReceiver(Intent intent) {
		ResultReceiver receiver = null;
		if (intent != null) {
			receiver = intent.getParcelableExtra(resultReceiverKey);
		}
		return receiver;
	}

	public static void start(Context context) {
		// No receiver is attached, so getResultReceiver on the resulting intent yields null.
		startService(context, null);
	}

	public static void startService(Context context, ResultReceiver resultReceiver) {
		Intent intent = new Intent(context, NetworkOperationsService.class);
		if (resultReceiver != null) {
			intent.putExtra(resultReceiverKey, resultReceiver);
		}
		context.startService(intent);
	}
}
