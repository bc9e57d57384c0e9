/*
 * Receives a Volley JSON response for an FB place query and passes it to
 * PlaceEditingFragment.parseFacebookPlaces, along with the isSearch flag fixed at construction,
 * which tells a text search apart from the plain nearby fetch.
 */
package com.allalix.moves.ui.map;

import com.android.volley.Response;

import org.json.JSONObject;

class FacebookPlacesListener implements Response.Listener<JSONObject> {

    final PlaceEditingFragment fragment;
    final boolean isSearch;

    FacebookPlacesListener(PlaceEditingFragment fragment, boolean isSearch) {
        this.fragment = fragment;
        this.isSearch = isSearch;
    }

    @Override
    public void onResponse(JSONObject place) {
        parseResponse(place);
    }

    public void parseResponse(JSONObject place) {
        this.fragment.parseFacebookPlaces(place, isSearch);
    }
}
