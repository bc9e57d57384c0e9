/*
 * When the search view closes, the adapter is refilled with pipelineFacade.getFrequentPlaces(10),
 * replacing whatever list it showed.
 */
package com.allalix.moves.ui.setting.useoftime;

import android.widget.SearchView;

import com.allalix.moves.ui.model.PlaceModel;

import java.util.Arrays;
import java.util.List;

class SearchCloseListener implements SearchView.OnCloseListener {

	final UseOfTimePlacePickingActivity activity;

	SearchCloseListener(UseOfTimePlacePickingActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onClose() {
		List<PlaceModel> frequentPlaces =
				Arrays.asList(activity.pipelineFacade.getFrequentPlaces(10));
		activity.adapter.setPlaces(frequentPlaces);
		// Returning false lets SearchView run its default close handling.
		return false;
	}
}
