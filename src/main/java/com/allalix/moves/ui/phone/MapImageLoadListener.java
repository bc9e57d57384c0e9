/*
 * Belongs to one storyline map item. When an image loads, it hands the bitmap to the map activity
 * as that item's map icon; when loading fails, it only logs a warning with the URI.
 */
package com.allalix.moves.ui.phone;

import android.graphics.Bitmap;

import com.allalix.moves.log.LogHelper;
import com.allalix.moves.util.ImageLoadListener;

class MapImageLoadListener implements ImageLoadListener {

	final MapActivity mapActivity;
	final StorylineMapItem item;
	
	MapImageLoadListener(MapActivity mapActivity, StorylineMapItem item) {
		this.mapActivity = mapActivity;
		this.item = item;
	}
	
	@Override
	public void onImageFailed(String uri) {
		LogHelper.logWarning(MapActivity.TAG, "loading url failed" + uri);
	}

	@Override
	public void onImageLoaded(String uri, Bitmap image) {
		mapActivity.setMapIcon(item, image, true);
	}
}
