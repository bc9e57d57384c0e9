/*
 * Orders hotspots by the end of their time span, newest first, for the rows of the place list.
 */
package com.allalix.moves.ui.setting.useoftime;

import com.allalix.moves.ui.model.HotspotModel;

import java.util.Comparator;

class HotspotTimeComparator implements Comparator<HotspotModel> {

	final PlaceListFragment fragment;

	HotspotTimeComparator(PlaceListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public int compare(HotspotModel one, HotspotModel other) {
		return compareByTimestamp(one, other);
	}
	
	public int compareByTimestamp(HotspotModel one, HotspotModel other) {
		// The arguments are swapped to sort descending. If one ends at 100 and other at 200, then
		// 200 compared to 100 is positive, so one sorts after other.
		return Long.valueOf(other.toTimestampSec).compareTo(Long.valueOf(one.toTimestampSec));
	}
}
