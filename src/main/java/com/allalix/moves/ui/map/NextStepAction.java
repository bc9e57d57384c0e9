/*
 * Queued by the info fragment's next menu item; after the label slides out it calls
 * MapActivity.nextSegment.
 */
package com.allalix.moves.ui.map;

class NextStepAction implements PanelAction {
    final MapInfoFragment infoFragment;
    final MapActivity mapActivity;

    NextStepAction(MapInfoFragment infoFragment, MapActivity mapActivity) {
        this.infoFragment = infoFragment;
        this.mapActivity = mapActivity;
    }

    @Override
    public void perform() {
        mapActivity.nextSegment();
    }
}
