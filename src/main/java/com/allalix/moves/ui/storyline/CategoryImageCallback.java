/*
 * Handles the result of fetching a category icon for one storyline row: a loaded bitmap goes to a
 * BitmapTask on the thread-pool executor, and a failure shows the generic marker.
 */
package com.allalix.moves.ui.storyline;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.allalix.moves.util.ImageLoadListener;

class CategoryImageCallback implements ImageLoadListener {

	final StorylineItemBinder binder;
	final ItemState item;
	final int position, size;
	final String cacheKey;

	CategoryImageCallback(StorylineItemBinder binder,
			ItemState state, int tag, int size, String key) {
		this.binder = binder;
		this.item = state;
		position = tag;
		this.size = size;
		cacheKey = key;
	}

	@Override
	public void onImageFailed(String key) {
		// Acts only if the row still holds the position it had when the fetch began.
		if (item.position == position) {
			item.loaded = true;
			item.itemView.setCategoryImage(null);
		}
	}

	@Override
	public void onImageLoaded(String key, Bitmap image) {
		new BitmapTask(binder, image, new CategoryBitmapCallback(this))
			.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, image);
	}
}
