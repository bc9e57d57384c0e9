/*
 * Opens the place detail screen when a place row is tapped, building an add intent from the
 * activity's hotspot type and the row's PlaceModel.
 */
package com.allalix.moves.ui.setting.useoftime;

import android.view.View;

import com.allalix.moves.ui.model.PlaceModel;

class PlaceClickListener implements View.OnClickListener {

	final PlaceListAdapter adapter;
	final PlaceModel model;

	PlaceClickListener(PlaceListAdapter adapter, PlaceModel model) {
		this.adapter = adapter;
		this.model = model;
	}

	@Override
	public void onClick(View v) {
		adapter.activity.startActivity(UseOfTimePlaceDetailActivity
				.createAddIntent(adapter.activity.hotspotType, model));
	}
}
