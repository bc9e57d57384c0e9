/*
 * Receives a fetched map image for one place row and shows it only if that holder still displays
 * the same place; failures are ignored.
 */
package com.allalix.moves.ui.setting.useoftime;

import android.graphics.Bitmap;

import com.allalix.moves.ui.model.PlaceModel;
import com.allalix.moves.util.ImageLoadListener;

class PlaceImageCallback implements ImageLoadListener {

	final PlaceListAdapter adapter;
	final PlaceModel model;
	final PlaceViewHolder holder;

	PlaceImageCallback(
			PlaceListAdapter adapter,
			PlaceModel model,
			PlaceViewHolder holder) {
		this.adapter = adapter;
		this.model = model;
		this.holder = holder;
	}

	@Override
	public void onImageFailed(String key) {}

	@Override
	public void onImageLoaded(String key, Bitmap image) {
		// Holders are recycled, so by now this one may show another place, and the bitmap is
		// dropped in that case.
		if (model.equals(holder.model))
			holder.mapImage.setImageBitmap(image);
	}
}
