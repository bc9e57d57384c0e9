/*
 * Persists a set of connected apps as one JSON array string under a single key in the default
 * shared preferences, then tells the listener, if one is set. save copies the collection into a
 * HashSet, and since ConnectedApp equality uses only the client id, apps sharing a client id
 * collapse to one entry. store removes the key for an empty set instead of writing "[]", and
 * notifies only after the edit is applied.
 */
package com.allalix.moves.c;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class ConnectedAppStore {

    private static final String PACKAGE_NAME = ConnectedAppStore.class.getPackage().getName();

    private static final String APPS_KEY = PACKAGE_NAME + ".connectedApps";

    private final SharedPreferences prefs;

    private ConnectedAppsListener listener;

    private ConnectedAppStore(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Each call builds a new store, so instances share data only through the preferences file.
     */
    public static ConnectedAppStore getInstance(Context context) {
        return new ConnectedAppStore(context);
    }

    public void save(Collection<ConnectedApp> apps) {
        store(new HashSet<ConnectedApp>(apps));
    }

    private void notifyListener() {
        ConnectedAppsListener current = listener;
        if (current != null) {
            current.onChanged();
        }
    }

    private void store(Set<ConnectedApp> apps) {
        try {
            if (apps.isEmpty()) {
                prefs.edit().remove(APPS_KEY).apply();
            } else {
                JSONArray appsArray = toJsonArray(apps);
                prefs.edit().putString(APPS_KEY, appsArray.toString()).apply();
            }
            notifyListener();
        } catch (JSONException e) {
            throw new IllegalStateException("formatting connected apps failed", e);
        }
    }

    private static JSONArray toJsonArray(Set<ConnectedApp> apps) throws JSONException {
        JSONArray appsArray = new JSONArray();
        for (ConnectedApp app : apps) {
            appsArray.put(app.toJson());
        }
        return appsArray;
    }

}
