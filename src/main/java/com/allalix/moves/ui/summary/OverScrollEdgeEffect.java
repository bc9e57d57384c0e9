package com.allalix.moves.ui.summary;

import android.content.Context;
import android.widget.EdgeEffect;

import com.allalix.moves.R;

/** Top edge glow of the summary scroll view: pulling down shows the navigation, so it glows in its colour. */
public class OverScrollEdgeEffect extends EdgeEffect {

    public OverScrollEdgeEffect(Context context) {
        super(context);
        setColor(context.getResources().getColor(R.color.m_navigation_background));
    }
}
