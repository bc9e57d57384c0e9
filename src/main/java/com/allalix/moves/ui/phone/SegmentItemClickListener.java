/*
 * Applies an activity-type correction to one storyline map item when the user picks an entry from
 * a list.
 */
package com.allalix.moves.ui.phone;

import android.view.View;
import android.widget.AdapterView;

import com.allalix.moves.ui.widget.ActivityAdapter.ActivityEntry;

class SegmentItemClickListener implements AdapterView.OnItemClickListener {
	
	final MapActivity activity;
	final StorylineMapItem item;
	
	SegmentItemClickListener(MapActivity activity, StorylineMapItem item) {
		
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// The list position is one ahead of the adapter index, as with a header row; for example,
		// position 3 reads adapter item 2.
		ActivityEntry entry = (ActivityEntry)activity.mActivityAdapter.getItem(position - 1);
		activity.applyActivityCorrection(item, entry.type);
	}
}
