/*
 * Maps a tapped marker back to its storyline item and selects that item.
 */
package com.allalix.moves.ui.phone;

import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.model.Marker;

class MapMarkerClickListener implements OnMarkerClickListener {

	final MapActivity activity;
	
	MapMarkerClickListener(MapActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onMarkerClick(Marker marker) {
		
		StorylineMapItem lastSelected = activity.findItemByMarker(marker);
		
		// Markers that belong to no item are ignored.
		if(lastSelected != null) {
			activity.selectItem(lastSelected, true);
		}
		
		// Returning false lets the map also run its default marker behaviour, which centres the
		// camera and shows the info window.
		return false;
	}
}
