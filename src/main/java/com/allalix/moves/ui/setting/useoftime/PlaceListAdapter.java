/*
 * Feeds place rows to a RecyclerView on the place-picking screen. Each bind first resets the
 * holder, then fills the title, map thumbnail, visit count and click handler from a PlaceModel.
 * The title and map can arrive later through PlaceLookupCallback and PlaceImageCallback, which
 * ignore results when the holder now shows a different place. setPlaces swaps the whole list and
 * redraws every row.
 */
package com.allalix.moves.ui.setting.useoftime;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allalix.moves.R;
import com.allalix.moves.place.Place;
import com.allalix.moves.ui.model.PlaceModel;
import com.allalix.moves.util.MapUrlBuilder;

import java.util.ArrayList;
import java.util.List;

class PlaceListAdapter extends RecyclerView.Adapter<PlaceViewHolder> {

	final UseOfTimePlacePickingActivity activity;

	private List<PlaceModel> places;


	PlaceListAdapter(UseOfTimePlacePickingActivity activity) {
		this.activity = activity;
		places = new ArrayList<>();
	}

	void setPlaces(List<PlaceModel> places) {
		// The given list itself is kept, not copied, so later changes to it show up here.
		this.places = places;
		notifyDataSetChanged();
	}

	@Override
	public PlaceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(activity)
				.inflate(R.layout.m_view_use_of_time_place_picking_row, parent, false);
		return new PlaceViewHolder(activity, view);
	}

	@Override
	public void onBindViewHolder(PlaceViewHolder holder, int pos) {
		PlaceModel place = places.get(pos);
		// Recorded so the async callbacks can tell whether this holder still shows this place.
		holder.model = place;
		holder.titleText.setText("");

		// name/address
		Place foundPlace = null;
		// A reverse lookup runs only when there is a location but no name; a non-null return is
		// shown at once, otherwise the title stays empty until the callback.
		if (place.location != null && place.name == null) {
			foundPlace = activity.placeLookup.resolve(place,
					place.location.latitude, place.location.longitude,
					new PlaceLookupCallback(this, place, holder));
		}

		if (place.name == null) {
			if (place.location == null) {
				holder.titleText.setText(R.string.m_segment_unknown_place);
			} else if (foundPlace != null) {
				holder.titleText.setText(activity.placeName(foundPlace));
			}
		} else {
			holder.titleText.setText(place.name);
		}

		// place map; a recycled holder keeps the previous row's map, so it is cleared first
		holder.mapImage.setImageDrawable(null);
		if (place.location != null) {
			// Both corners of the map box are the place's own point, and width and height are both
			// mapSize.
			String mapUrl = MapUrlBuilder.buildMapUrl(activity.densityDpi,
					place.location.longitude, place.location.latitude,
					place.location.longitude, place.location.latitude,
					activity.mapSize, activity.mapSize);
			activity.settings
					.get(mapUrl, new PlaceImageCallback(this, place, holder));
		}

		// Zero visits clears the text, so a recycled row shows no stale count.
		if (place.visitedCount > 0) {
			CharSequence visitsString = activity.getResources()
			                                    .getQuantityString(
					                                    R.plurals.m_preferences_use_of_time_place_visits,
					                                    place.visitedCount,
					                                    place.visitedCount);
			holder.visitsText.setText(visitsString);
		} else {
			holder.visitsText.setText("");
		}

		holder.itemView.setOnClickListener(new PlaceClickListener(this, place));
	}

	@Override
	public int getItemCount() {
		return places.size();
	}
}
