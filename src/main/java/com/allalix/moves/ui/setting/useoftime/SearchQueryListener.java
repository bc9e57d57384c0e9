/*
 * Filters the place picker's list by the search text, replacing the adapter's places with matching
 * named places from the pipeline on each change and on submit.
 */
package com.allalix.moves.ui.setting.useoftime;

import android.text.TextUtils;
import android.widget.SearchView;

import com.allalix.moves.ui.model.PlaceModel;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class SearchQueryListener implements SearchView.OnQueryTextListener {

    final UseOfTimePlacePickingActivity activity;

    SearchQueryListener(UseOfTimePlacePickingActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        List<PlaceModel> places;

        // An empty or null query shows an empty list rather than every named place.
        if (TextUtils.isEmpty(query)) {
            places = Collections.emptyList();
        } else {
            // The pipeline search runs on the calling thread, once for each text change.
            places = Arrays.asList(activity.pipelineFacade.getNamedPlacesContainingString(query));
        }

        activity.adapter.setPlaces(places);

        // Returning true marks the query as handled by this listener.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Typing is handled exactly like submitting, so the results update as the user types.
        return onQueryTextSubmit(newText);
    }
}
