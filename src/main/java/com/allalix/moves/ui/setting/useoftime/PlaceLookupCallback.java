/*
 * Updates a place row's title when an async reverse lookup ends: the found place's display name on
 * success, the unknown-place text on no result or error.
 */
package com.allalix.moves.ui.setting.useoftime;

import com.allalix.moves.R;
import com.allalix.moves.place.Place;
import com.allalix.moves.place.PlaceListener;
import com.allalix.moves.ui.model.PlaceModel;

class PlaceLookupCallback implements PlaceListener {

	final PlaceListAdapter adapter;
	final PlaceModel model;
	final PlaceViewHolder holder;


	PlaceLookupCallback(
			PlaceListAdapter adapter,
			PlaceModel model,
			PlaceViewHolder holder) {
		this.adapter = adapter;
		this.model = model;
		this.holder = holder;
	}

	@Override
	public void onPlaceFound(Object source,
			double latitude, double longitude, Place place) {
		// The holder may have been rebound to another place before the lookup returned, so all
		// three outcomes update it only when the model still matches.
		if (model.equals(holder.model))
			holder.titleText.setText(adapter.activity.placeName(place));
	}

	@Override
	public void onNoResult(Object source, double latitude, double longitude) {
		if (model.equals(holder.model))
			holder.titleText.setText(R.string.m_segment_unknown_place);
	}

	@Override
	public void onError(Object source,
			double latitude, double longitude, Exception e) {
		if (model.equals(holder.model))
			holder.titleText.setText(R.string.m_segment_unknown_place);
	}
}
