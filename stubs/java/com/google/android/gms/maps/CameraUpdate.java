// Stand-in for the Google Maps Android API (not usable with this support-library app): keeps what
// CameraUpdateFactory was given and works out the new CameraPosition when GoogleMap applies it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private static final float MAX_ZOOM = 21.0f;

    private final CameraPosition position;
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    /** zoom is NaN when the update keeps the current zoom. */
    CameraUpdate(CameraPosition position, LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.position = position;
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** Returns the camera after this update, for a map of the given size in pixels. */
    CameraPosition applyTo(CameraPosition current, int width, int height) {
        if (position != null) {
            return position;
        }
        if (bounds == null) {
            return new CameraPosition(target, Float.isNaN(zoom) ? current.zoom : zoom, current.tilt, current.bearing);
        }
        // Fit the bounds, in Mercator pixels at zoom 0, into the padded map; the zoom is kept when
        // the map has no usable size yet.
        double size = Projection.worldSize(0);
        double west = Projection.worldX(bounds.southwest.longitude, size);
        double east = Projection.worldX(bounds.northeast.longitude, size);
        if (east < west) {
            east += size;
        }
        double north = Projection.worldY(bounds.northeast.latitude, size);
        double south = Projection.worldY(bounds.southwest.latitude, size);
        LatLng center = Projection.fromWorld((west + east) / 2, (north + south) / 2, size);
        float newZoom = current.zoom;
        int freeWidth = width - 2 * padding;
        int freeHeight = height - 2 * padding;
        if (freeWidth > 0 && freeHeight > 0) {
            double scale = Math.min(freeWidth / Math.max(east - west, 1e-9), freeHeight / Math.max(south - north, 1e-9));
            newZoom = (float) Math.max(0.0, Math.min(MAX_ZOOM, Math.log(scale) / Math.log(2)));
        }
        return new CameraPosition(center, newZoom, 0, 0);
    }
}
