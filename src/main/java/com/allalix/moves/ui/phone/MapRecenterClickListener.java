package com.allalix.moves.ui.phone;

import android.view.View;

class MapRecenterClickListener implements View.OnClickListener {

	final MapActivity activity;
	
	MapRecenterClickListener(MapActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View recenterButton) {

		activity.hideOptionsPane();
		// Recentering closes the options pane and animates back to the saved camera position.
		activity.restoreCameraPosition(MapActivity.CAMERA_DURATION_GENERAL);
	}
}
