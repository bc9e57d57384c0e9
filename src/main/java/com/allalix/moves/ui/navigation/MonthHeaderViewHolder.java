/*
 * Holds a month header row: the month title and seven weekday labels, left to right.
 * onBindViewHolder fills dayLabels[i] with the name of the i-th day after the locale's first
 * weekday.
 */
package com.allalix.moves.ui.navigation;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.allalix.moves.R;

final class MonthHeaderViewHolder extends RecyclerView.ViewHolder {

	public final TextView monthLabel;
	public final TextView[] dayLabels;

	public MonthHeaderViewHolder(View itemView) {
		super(itemView);
		monthLabel = (TextView) itemView.findViewById(R.id.m_month_header);
		dayLabels = new TextView[7];
		// Ids m_weekday_1 to m_weekday_7 map to indices 0 to 6, the column order the adapter
		// writes.
		dayLabels[0] = (TextView) itemView.findViewById(R.id.m_weekday_1);
		dayLabels[1] = (TextView) itemView.findViewById(R.id.m_weekday_2);
		dayLabels[2] = (TextView) itemView.findViewById(R.id.m_weekday_3);
		dayLabels[3] = (TextView) itemView.findViewById(R.id.m_weekday_4);
		dayLabels[4] = (TextView) itemView.findViewById(R.id.m_weekday_5);
		dayLabels[5] = (TextView) itemView.findViewById(R.id.m_weekday_6);
		dayLabels[6] = (TextView) itemView.findViewById(R.id.m_weekday_7);
	}
}
