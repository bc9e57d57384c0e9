/*
 * On the first camera change the map reports, this listener removes the map activity's touch
 * blocker and then unregisters itself, so later camera moves no longer reach it.
 */
package com.allalix.moves.ui.phone;

import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.model.CameraPosition;

class MapCameraChangeListener implements OnCameraChangeListener {

	final MapActivity activity;
	
	MapCameraChangeListener(MapActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		activity.removeTouchBlocker();
		activity.mGoogleMap.setOnCameraChangeListener(null);
	}
}
