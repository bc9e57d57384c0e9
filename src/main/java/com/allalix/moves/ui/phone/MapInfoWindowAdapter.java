/*
 * Supplies the info windows for map markers.
 */
package com.allalix.moves.ui.phone;

import android.view.View;

import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.model.Marker;
import com.allalix.moves.ui.widget.MarkerInfoContentView;

class MapInfoWindowAdapter implements InfoWindowAdapter {
	
	final MapActivity activity;
	
	MapInfoWindowAdapter(MapActivity activity) {
		this.activity = activity;
	}

	@Override
	public View getInfoWindow(Marker ignored) {
		
		// Returning null keeps the map's default window frame, so the map then asks
		// getInfoContents for the inner view.
		return null;
	}

	@Override
	public View getInfoContents(Marker marker) {
		
		// The contents are an edit-style view built from the marker's title and snippet.
		return MarkerInfoContentView.newEditView(
				activity, marker.getTitle(), marker.getSnippet());
	}
}
