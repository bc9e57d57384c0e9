/*
 * Runs after the options pane animation on the map screen. It brings the pane's visibility and the
 * title bar into line with the pane state and the options mode.
 */
package com.allalix.moves.ui.phone;

import android.view.View;
import android.view.animation.Animation;

import com.allalix.moves.R;
import com.allalix.moves.util.SimpleAnimationListener;

class MapAnimationEndListener extends SimpleAnimationListener {
    final MapActivity activity;

    MapAnimationEndListener(MapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // INVISIBLE rather than GONE keeps the pane's space in the layout while it is hidden.
        this.activity.mOptionsContainer.setVisibility(this.activity.mOptionsPaneVisible ? View.VISIBLE : View.INVISIBLE);
        // Mode 1 clears the title. Mode 2 shows the activity-type edit title while the pane is
        // open and restores the previous title once it closes. Other modes leave the title alone.
        switch (this.activity.mOptionsMode) {
            case 1:
                this.activity.getActivityDelegate().setTitle((CharSequence) null);
                break;
            case 2:
                if (this.activity.mOptionsPaneVisible) {
                    this.activity.getActivityDelegate().setTitle(R.string.m_routemap_title_edit_activity_type);
                } else {
                    this.activity.getActivityDelegate().restoreTitle(true);
                }
                break;
            default:
                break;
        }
    }
}
