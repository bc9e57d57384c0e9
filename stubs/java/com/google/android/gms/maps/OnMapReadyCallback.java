// Stand-in for the Google Maps Android API (not usable with this support-library app): receives
// the GoogleMap from getMapAsync.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
