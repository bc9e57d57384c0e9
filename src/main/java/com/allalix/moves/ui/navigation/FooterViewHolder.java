/*
 * Holds the footer row at the end of the calendar list; it binds no data.
 */
package com.allalix.moves.ui.navigation;

import android.support.v7.widget.RecyclerView;
import android.view.View;

class FooterViewHolder extends RecyclerView.ViewHolder {
	public FooterViewHolder(View itemView) {
		super(itemView);
	}
}
