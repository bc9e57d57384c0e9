// Stand-in for the Google Maps Android API (not usable with this support-library app): the bounds
// of the map area on screen, as Projection.getVisibleRegion works them out.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
