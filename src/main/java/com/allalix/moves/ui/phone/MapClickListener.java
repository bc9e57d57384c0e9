/*
 * A tap on open map area closes the options pane first, then passes the tapped coordinate to the
 * map activity's selectItemAt.
 */
package com.allalix.moves.ui.phone;

import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.model.LatLng;

class MapClickListener implements OnMapClickListener {
	
	final MapActivity activity;
	
	MapClickListener(MapActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onMapClick(LatLng position) {

		activity.hideOptionsPane();
		activity.selectItemAt(position);
	}
}
