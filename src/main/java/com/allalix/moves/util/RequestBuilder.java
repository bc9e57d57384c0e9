/*
 * Accumulates the operation type and postData under the keys NetworkOperation reads. Each setter
 * returns this for chaining, and JSONObject.put makes a repeated call replace the earlier value.
 */
package com.allalix.moves.util;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RequestBuilder<R extends NetworkOperation> {

	protected JSONObject json = new JSONObject();

	protected RequestBuilder<R> setOperation(int operation) throws JSONException {
		json.put("operation", operation);

		return this;
	}

	protected RequestBuilder<R> setPostData(JSONObject postData) throws JSONException {
		json.put("postData", postData);

		return this;
	}

}
