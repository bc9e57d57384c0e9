/*
 * An ApiException for a 401 whose message and details are both "old", plus a check for a JSON body
 * whose status is "old".
 */
package com.allalix.moves.error;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UnauthorizedException extends ApiException {

	public UnauthorizedException() {
		super(401, "old", "old");
	}

	public static boolean isOldStatus(String jsonString) {
		boolean result = false;
		if (!TextUtils.isEmpty(jsonString)) {
			try {
				JSONObject json = new JSONObject(jsonString);
				// getString throws on a missing status; that case and any parse failure fall
				// through to false.
				if ("old".equals(json.getString("status"))) {
					result = true;
				}
			} catch (JSONException x) {}
		}
		return result;
	}
}
