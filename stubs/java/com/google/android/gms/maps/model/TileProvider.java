// Stand-in for the Google Maps Android API (not usable with this support-library app): the type a
// TileOverlayOptions takes; no tiles are requested.
package com.google.android.gms.maps.model;

public interface TileProvider {
}
