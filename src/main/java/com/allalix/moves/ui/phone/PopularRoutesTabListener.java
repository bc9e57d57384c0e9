/*
 * Switches the popular routes map to the activity type of the chosen tab. Tab positions index the
 * screen's activity type list, so the two orders must match.
 */
package com.allalix.moves.ui.phone;

import android.support.design.widget.TabLayout;

class PopularRoutesTabListener implements TabLayout.OnTabSelectedListener {
    final PopularRoutesMapActivity activity;

    PopularRoutesTabListener(PopularRoutesMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        activity.selectedIndex = tab.getPosition();
        activity.showRouteOverlay(PopularRoutesMapActivity.activityTypes.get(activity.selectedIndex));
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    /**
     * Reselecting a tab keeps the current overlay.
     */
    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
