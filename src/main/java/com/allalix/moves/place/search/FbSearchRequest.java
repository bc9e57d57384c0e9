/*
 * A Volley JSON object request whose extra headers come from a copy of the builder's map, taken in
 * the constructor. Later withHeader calls on the builder therefore do not change a request that is
 * already built. getHeaders returns that same copy on every call.
 */
package com.allalix.moves.place.search;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.JsonObjectRequest;
import com.allalix.moves.AppFlags;
import com.allalix.moves.log.LogHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FbSearchRequest extends JsonObjectRequest {

    static final String TAG = LogHelper.tagFor(FbSearchRequest.class);
    static final boolean DEBUG = AppFlags.debugMode;

    private Map<String, String> headers;

    public FbSearchRequest(String url,
                           HashMap<String, String> headers,
                           Listener<JSONObject> onSuccess,
                           ErrorListener onError) {
        super(url, null, onSuccess, onError);
        this.headers = new HashMap<>(headers);
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }
}
