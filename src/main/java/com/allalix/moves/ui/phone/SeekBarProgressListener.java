/*
 * Moves the route splitter marker as the user drags the seek bar. The map pans when the marker
 * leaves the visible area, and the marker's info window is kept open.
 */
package com.allalix.moves.ui.phone;

import android.widget.SeekBar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLngBounds;

class SeekBarProgressListener implements SeekBar.OnSeekBarChangeListener {
    final MapActivity activity;

    SeekBarProgressListener(MapActivity activity) {
        this.activity = activity;
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic setProgress calls, such as the one from a map tap, arrive with fromUser
        // false and are ignored.
        if (fromUser) {
            this.activity.updateSplitterMarker(progress);
            final LatLngBounds bounds = this.activity.mGoogleMap.getProjection().getVisibleRegion().latLngBounds;
            if (!bounds.contains(this.activity.mSplitterMarker.getPosition())) {
                // The window is hidden during the 640 ms pan and reopened by
                // CameraAnimationCallback when the pan finishes. A cancelled pan leaves it closed.
                this.activity.mSplitterMarker.hideInfoWindow();
                this.activity.mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(this.activity.mSplitterMarker.getPosition()), 640,
                        new CameraAnimationCallback(this));
            } else {
                this.activity.mSplitterMarker.showInfoWindow();
            }
        }
    }
}
