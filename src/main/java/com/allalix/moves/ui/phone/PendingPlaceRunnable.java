/*
 * Captures one item selection together with its animate and reload flags. The selection can then
 * be replayed later on the map screen with exactly the same arguments.
 */
package com.allalix.moves.ui.phone;

class PendingPlaceRunnable implements Runnable {
    final MapActivity activity;
    final StorylineMapItem place;
    final boolean animate;
    final boolean reload;

    PendingPlaceRunnable(MapActivity activity, StorylineMapItem place, boolean animate, boolean reload) {
        this.activity = activity;
        this.place = place;
        this.animate = animate;
        this.reload = reload;
    }

    @Override
    public void run() {
        this.activity.onItemSelected(this.place, this.animate, this.reload);
    }
}
