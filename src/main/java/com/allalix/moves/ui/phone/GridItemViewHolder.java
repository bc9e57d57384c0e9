/*
 * Caches a grid cell's icon and title views; it is stored as the cell's tag.
 */
package com.allalix.moves.ui.phone;

import android.widget.TextView;

import com.allalix.moves.ui.widget.VolleyImageView;

class GridItemViewHolder {
    VolleyImageView icon;
    TextView title;
}
