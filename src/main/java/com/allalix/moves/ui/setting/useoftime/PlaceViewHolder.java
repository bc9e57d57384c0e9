/*
 * Holds the views of one place-picking row, found once by id, plus the PlaceModel currently bound
 * to it.
 */
package com.allalix.moves.ui.setting.useoftime;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.allalix.moves.R;
import com.allalix.moves.ui.model.PlaceModel;

class PlaceViewHolder extends RecyclerView.ViewHolder {

	/**
	 * Set on every bind; the image and lookup callbacks compare against it to skip results for a
	 * place the row no longer shows.
	 */
	public PlaceModel model;

	public final TextView titleText;
	public final TextView neighborText;
	public final TextView visitsText;
	public final ImageView mapImage;

	final UseOfTimePlacePickingActivity activity;

	public PlaceViewHolder(
			UseOfTimePlacePickingActivity activity, View itemView) {
		super(itemView);

		this.activity = activity;

		mapImage = (ImageView) itemView.findViewById(R.id.m_place_picking_map);
		titleText = (TextView) itemView.findViewById(R.id.m_place_title);
		neighborText = (TextView) itemView.findViewById(R.id.m_place_neighbor);
		visitsText = (TextView) itemView.findViewById(R.id.m_place_visits);
	}
}
