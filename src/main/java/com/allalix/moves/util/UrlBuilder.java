package com.allalix.moves.util;

import android.content.Context;

import com.allalix.moves.AppEnvironment;
import com.allalix.moves.AppFlags;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.log.LogHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Regular use url builder, yields https urls, or the mock server address as given.
 */

public class UrlBuilder {

    private static final String logTag = LogHelper.tagFor(UrlBuilder.class);
    private static final boolean debugEnabled = AppFlags.debugMode;

    /** endpoint */
    private String path;

    /** param list, null means no params*/
    private HashMap<String, String> params;

    /** url builder */
    private StringBuilder builder;

    /** profile wrapper  */
    private ProfileStore settings;

    /**
     * New uri builder, fetches the current external server endpoint from the local profile store
     * on each external build.
     */
    public UrlBuilder(Context context) {
        this.builder = new StringBuilder();
        // The server is read from the store at build time, not here, so later profile changes
        // apply to later builds.
        this.settings = ProfileStore.getInstance();
    }

    /**
     * Applies a new param to the url path.
     * @param name of param
     * @param value of param
     */
    public UrlBuilder addParam(String name, String value, boolean needsUtf8) {
        // The map is created on first use. Until then the query string has no params.
        if (params == null) {
            params = new HashMap<>();
        }

        try {
            // Values are encoded only when asked. Unencoded values are appended as-is, so they
            // must already be URL-safe. A repeated name replaces the earlier value.
            params.put(name, needsUtf8 ? URLEncoder.encode(value, "UTF-8") : value);
        }
        catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException("charset not supported: UTF-8");
        }

        return this;
    }

    /**
     * convenience for query param of double
     * @param name of the param
     * @param value of the param
     */
    public UrlBuilder addParam(String name, double value) {
        return addParam(name, String.valueOf(value), false);
    }

    /**
     * convenience for query param of int
     * @param name of the param
     * @param value of the param
     */
    public UrlBuilder addParam(String name, int value) {
        return addParam(name, String.valueOf(value), false);
    }

    /** url path before the query params, a leading slash is added if missing */
    public UrlBuilder setPath(String path) {
        // Checked only when assertions are enabled. build still rejects a null path.
        assert path != null : "path cannot be null";
        this.path = path;
        return this;
    }

    /**{@inheritDoc}**/
    @Override
    public String toString() {
        // Always builds against the external server from the profile store.
        return build(true);
    }

    /**
     * builds the url
     * @param isExternal for external endpoints
     * @return url
     * @throws IllegalStateException if the path is missing.
     */
    public String build(boolean isExternal) {

        // required params
        if (path == null) {
            throw new IllegalStateException("path was never set");
        }

        // reset
        builder.setLength(0);
        // External builds use the profile store server, or the mock server when that is enabled,
        // as StandardMovesApi does. Internal builds use the environment API base URL.
        String server = !isExternal ? AppEnvironment.INSTANCE.getApiBaseUrl()
                : settings.isMockServerEnabled() ? settings.getMockServerAddress() : settings.getServer();

        // does it have the proto bit
        if (!server.startsWith("https://") && !server.startsWith("http://")) {
            builder.append("https://");
        }

        // srv
        builder.append(server);

        // now the path, with exactly one separating slash
        if (!server.endsWith("/") && !path.startsWith("/")) {
            // Server "srv" with path "a" gives "srv/a". Server "srv/" with path "/a" keeps both
            // slashes.
            builder.append("/");
        }

        builder.append(path);

        // bother with the query bit?
        if (!path.endsWith("?")) {
            // A "?" is always present, so a URL with no params ends in "?".
            builder.append("?");
        }

        // finally, params if present
        if (params != null && !params.isEmpty()) {

            // HashMap iteration order is unspecified, so params may come out in any order. Each
            // one ends in "&", e.g. "a=1&b=2&".
            for (Map.Entry<String, String> one : params.entrySet()) {
                builder.append(one.getKey()).append("=").append(one.getValue()).append("&");
            }
        }

        // debugEnabled is fixed at class load from AppFlags.debugMode.
        if (debugEnabled) {
            LogHelper.logDebug(logTag, "build uri: " + builder.toString());
        }

        return builder.toString();
    }
}
