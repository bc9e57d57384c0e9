/*
 * Queued by the info fragment's previous menu item; once the label has slid out it calls
 * MapActivity.previousSegment.
 */
package com.allalix.moves.ui.map;

class PreviousStepAction implements PanelAction {
    final MapInfoFragment infoFragment;
    final MapActivity mapActivity;

    PreviousStepAction(MapInfoFragment infoFragment, MapActivity mapActivity) {
        this.infoFragment = infoFragment;
        this.mapActivity = mapActivity;
    }

    @Override
    public void perform() {
        mapActivity.previousSegment();
    }
}
