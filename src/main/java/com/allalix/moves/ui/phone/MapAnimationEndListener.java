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
        // Visibility is set after the animation so the pane stays on screen while animating.
        // INVISIBLE still keeps its layout space.
        this.activity.optionsContainer.setVisibility(this.activity.optionsPaneVisible ? View.VISIBLE : View.INVISIBLE);
        // Modes 1 and 2 update the delegate differently; mode 2 depends on pane visibility. Other
        // modes do nothing.
        switch (this.activity.optionsMode) {
            case 1:
                this.activity.getActivityDelegate().a(null);
                break;
            case 2:
                if (this.activity.optionsPaneVisible) {
                    this.activity.getActivityDelegate().a(R.string.m_routemap_title_edit_activity_type);
                } else {
                    this.activity.getActivityDelegate().a(true);
                }
                break;
            default:
                break;
        }
    }
}
