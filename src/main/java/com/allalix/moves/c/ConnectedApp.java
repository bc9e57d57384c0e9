package com.allalix.moves.c;

import android.text.TextUtils;

import com.allalix.moves.log.LogHelper;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Information about a third party application with a Moves
 * authorization token.
 */
public class ConnectedApp {

    private static final String TAG = LogHelper.tagFor(ConnectedApp.class);

    /**
     * Turns a whitespace-separated scope string into bit flags: "activity" sets 1 and "location"
     * sets 2. Unknown tokens are ignored. Null or empty input gives 0, and "activity location"
     * gives 3.
     */
    public static int parseScope(String str) {
        int scope = 0;
        if (!TextUtils.isEmpty(str)) {
            StringTokenizer st = new StringTokenizer(str);
            while (st.hasMoreTokens()) {
                String scopeToken = st.nextToken();
                if ("activity".equals(scopeToken)) {
                    scope |= 1;
                } else if ("location".equals(scopeToken)) {
                    scope |= 2;
                }
            }
        }

        return scope;
    }

    /**
     * The unique identifier of the app.
     */
    private final String clientId;
    /**
     * The name of the app.
     */
    private final String name;
    /**
     * The company or author of the app.
     */
    private final String company;
    /**
     * Activity and/or location scope.
     */
    private final int scope;
    /**
     * The redirect URI the app is using for authorization.
     */
    private final String redirectUri;
    /**
     * The URI of the app web site, if available.
     */
    private final String infoUrl;

    public ConnectedApp(String clientId, String name, String company,
            String redirectUri, String infoUrl, int scope) {
        this.clientId = clientId;
        this.name = name;
        this.company = company;
        this.scope = scope;
        this.redirectUri = redirectUri;
        this.infoUrl = infoUrl;
    }

    public String getName() {
        return name;
    }

    public String getInfoUrl() {
        return infoUrl;
    }

    public static ConnectedApp parse(String json) throws JSONException {
        return fromJson(new JSONObject(json));
    }

    /**
     * info_url is written here, so an app read back through fromJson keeps its infoUrl.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject info = new JSONObject();
        info.put("client_id", clientId);
        info.put("company", company);
        info.put("name", name);
        // The scope is written as the integer mask, which scopeOf accepts back unchanged.
        info.put("scope", scope);
        info.put("redirect_uri", redirectUri);
        info.put("info_url", infoUrl);
        return info;
    }

    public String toJsonString() {
        try {
            return toJson().toString();
        } catch (JSONException e) {
            throw new IllegalStateException("formatting AppInfo to JSON failed", e);
        }
    }

    public static ConnectedApp fromJson(JSONObject root)
            throws JSONException {
        // the app may be wrapped in a "client" object with the scope beside it
        int scope = 0;
        if (root.has("client")) {
            JSONObject clientJson = root.getJSONObject("client");
            // In the wrapped form the scope is read from the outer object, beside "client". If it
            // is missing there, get throws JSONException.
            scope = scopeOf(root.get("scope"));
            root = clientJson;
        } else if (root.has("scope")) {
            scope = scopeOf(root.get("scope"));
        }

        String clientId = root.getString("client_id");
        String name = root.getString("name");
        String company = root.getString("company");
        // optString yields an empty string, not null, for a missing key.
        String redirectUri = root.optString("redirect_uri");
        String infoUrl = root.optString("info_url");
        return new ConnectedApp(clientId, name, company, redirectUri, infoUrl, scope);
    }

    /**
     * Reads a JSON array of apps.
     */
    public static ArrayList<ConnectedApp> parseList(JSONArray jsonArray) {
        int count = jsonArray.length();
        ArrayList<ConnectedApp> apps = new ArrayList<ConnectedApp>(count);
        for (int i = 0; i < count; i++) {
            try {
                // A malformed entry is logged and skipped, so the result can be shorter than the
                // array.
                ConnectedApp app = fromJson(jsonArray.getJSONObject(i));
                apps.add(app);
            } catch (JSONException e) {
                LogHelper.logError(TAG, "parsing app info failed, skipping", e);
            }
        }

        return apps;
    }

    private static int scopeOf(Object scopeObject) {
        // An Integer is used as the mask directly. Any other value is cast to String and parsed,
        // so a non-string, non-Integer value throws ClassCastException.
        return scopeObject instanceof Integer ? (Integer)scopeObject : parseScope((String)scopeObject);
    }

    /**
     * Identity is the clientId alone. Two apps with the same id but other fields different are
     * equal, and they collapse in a HashSet.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ConnectedApp)) {
            return false;
        }

        ConnectedApp other = (ConnectedApp) o;
        return clientId.equals(other.clientId);
    }

    @Override
    public int hashCode() {
        return clientId.hashCode();
    }
}
