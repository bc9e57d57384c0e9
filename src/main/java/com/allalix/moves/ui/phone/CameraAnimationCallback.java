/*
 * Reopens the splitter marker's info window once the camera pan started by the seek bar listener
 * finishes. A cancelled pan leaves the window hidden.
 */
package com.allalix.moves.ui.phone;

import com.google.android.gms.maps.GoogleMap;

class CameraAnimationCallback implements GoogleMap.CancelableCallback {
    final SeekBarProgressListener parent;

    CameraAnimationCallback(SeekBarProgressListener parent) {
        this.parent = parent;
    }

    @Override
    public void onFinish() {
        this.parent.activity.mSplitterMarker.showInfoWindow();
    }

    @Override
    public void onCancel() {

    }
}
