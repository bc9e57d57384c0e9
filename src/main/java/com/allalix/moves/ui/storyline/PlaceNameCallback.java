/*
 * Sets a storyline row's title once an async place lookup ends, using
 * StorylineItemBinder.placeTitle on success and the unknown-place string on no result or error.
 */
package com.allalix.moves.ui.storyline;

import com.allalix.moves.R;
import com.allalix.moves.place.Place;
import com.allalix.moves.place.PlaceListener;

class PlaceNameCallback implements PlaceListener {

	final StorylineItemBinder binder;
	final ItemState item;
	final int position;
	final StorylineItemView view;

	PlaceNameCallback(StorylineItemBinder binder,
			ItemState state, int position, StorylineItemView view) {
		this.binder = binder;
		this.item = state;
		this.position = position;
		this.view = view;
	};

	@Override
	public void onPlaceFound(Object source,
			double latitude, double longitude, Place place) {
		// ItemState.position changes when the row is rebound, so a mismatch means the result
		// belongs to a row no longer shown, and it is dropped.
		if (item.position == position) {
			view.setTitleText(binder.placeTitle(place));
		}
	}

	@Override
	public void onNoResult(Object s, double latitude, double longitude) {
		if (item.position == position) {
			view.setTitleText(binder.resources
					.getString(R.string.m_segment_unknown_place));
		}
	}

	@Override
	public void onError(Object s,
			double latitude, double longitude, Exception e) {
		if (item.position == position) {
			view.setTitleText(binder.resources
					.getString(R.string.m_segment_unknown_place));
		}
	}
}
