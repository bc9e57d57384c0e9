/*
 * Receives the later outcome of one row's place lookup and sets that row's title. A found place is
 * named through the fragment's resolvePlaceName. No result and an error both fall back to the
 * unknown-place string.
 */
package com.allalix.moves.ui.setting.useoftime;

import android.support.v7.preference.Preference;

import com.allalix.moves.R;
import com.allalix.moves.place.Place;
import com.allalix.moves.place.PlaceListener;

class PlaceResultCallback implements PlaceListener {

	final PlaceListFragment fragment;
	final Preference preference;

	PlaceResultCallback(PlaceListFragment fragment, Preference preference) {
		this.fragment = fragment;
		this.preference = preference;
	}

	@Override
	public void onPlaceFound(Object hotspot, double latitude, 
			double longitude, Place place) {
		// If the fragment is detached by the time this runs, resolvePlaceName returns null and the
		// row's title is set to null.
		preference.setTitle(fragment.resolvePlaceName(place));
	}

	@Override
	public void onNoResult(Object hotspot, double latitude, double longitude) {
		preference.setTitle(R.string.m_segment_unknown_place);
	}

	@Override
	public void onError(Object hotspot, double latitude, double longitude, Exception e) {
		preference.setTitle(R.string.m_segment_unknown_place);
	}
}
