/*
 * Tapping a marker's info window rebuilds the options list before toggling the options pane, so
 * the pane opens with a freshly prepared list.
 */
package com.allalix.moves.ui.phone;

import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.model.Marker;

class MapInfoWindowClickListener implements OnInfoWindowClickListener {

	final MapActivity activity;
	
	MapInfoWindowClickListener(MapActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onInfoWindowClick(Marker ignored) {
		
		activity.prepareOptionsList();
		activity.toggleOptionsPane();
	}
}
