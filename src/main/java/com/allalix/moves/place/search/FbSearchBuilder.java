/*
 * Collects query parameters, headers and callbacks for a place search and turns them into an
 * FbSearchRequest. Each parameter method appends to one UrlBuilder and returns the builder, so
 * calls can be chained. Headers go into a map keyed by name. build() renders the URL once and
 * passes it, the headers and the listeners to the request, so every setter has to run before
 * build().
 */
package com.allalix.moves.place.search;

import android.content.Context;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.util.UrlBuilder;

import java.util.HashMap;

import org.json.JSONObject;

public class FbSearchBuilder {

    private UrlBuilder urlBuilder;
    private HashMap<String, String> headers = new HashMap<>(2);
    private ErrorListener errorListener;
    private Listener<JSONObject> responseListener;

    public FbSearchBuilder(UrlBuilder baseUrlBuilder) {
        this.urlBuilder = baseUrlBuilder;
    }

    /**
     * Sets the JSON content type, the stored basic auth header and the search path; radius, limit,
     * location and text then add query parameters to that path.
     */
    public FbSearchBuilder(Context context) {
        this(new UrlBuilder(context));

        /*
         * Defaults
         */
        final ProfileStore store = ProfileStore.getInstance();
        withHeader("Content-type", "application/json");
        withHeader("Authorization", store.getBasicAuthHeader());
        urlBuilder.setPath("/api/v1/user/places/fbsearch");
    }

    /**
     * A second call with the same header name replaces the earlier value, so a caller can override
     * the defaults set by the Context constructor.
     */
    public final FbSearchBuilder withHeader(String header, String value) {
		// credentials are not written to the log
		if(FbSearchRequest.DEBUG) LogHelper.logDebug(FbSearchRequest.TAG, "withHeader: " + header + "="
				+ ("Authorization".equals(header) ? "***" : value));
        headers.put(header, value);
        return this;
    }

    public FbSearchBuilder radius(int radius) {
        urlBuilder.addParam("radius",radius);
        return this;
    }

    public FbSearchBuilder limit(int limit) {
        urlBuilder.addParam("limit",limit);
        return this;
    }

    public FbSearchBuilder location(double lat, double lon) {
        urlBuilder.addParam("lat",lat);
        urlBuilder.addParam("lon",lon);
        return this;
    }

    /**
     * A null text adds no text parameter at all, rather than an empty one.
     */
    public FbSearchBuilder text(String text) {
        if(text!=null)
            urlBuilder.addParam("text",text,true);
        return this;
    }

    public FbSearchBuilder withResponseListener(Listener<JSONObject> onResponse) {
        this.responseListener = onResponse;
        return this;
    }

    public FbSearchBuilder withErrorListener(ErrorListener onErrorResponse) {
        this.errorListener = onErrorResponse;
        return this;
    }

    /**
     * Listeners that were never set are passed to the request as null.
     */
    public FbSearchRequest build() {
        String url = urlBuilder.toString();
        if(FbSearchRequest.DEBUG) LogHelper.logDebug(FbSearchRequest.TAG, "build url: " + url);
		return new FbSearchRequest(url, headers, responseListener, errorListener);
    }
}
