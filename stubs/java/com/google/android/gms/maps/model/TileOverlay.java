// Stand-in for the Google Maps Android API (not usable with this support-library app): a tile
// overlay that keeps its tile provider; remove() takes it off the map's overlay list.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class TileOverlay {
    private final Collection<TileOverlay> owner;
    private final TileProvider tileProvider;

    /** Called by GoogleMap.addTileOverlay; owner is the map's overlay list. */
    public TileOverlay(TileOverlayOptions options, Collection<TileOverlay> owner) {
        this.owner = owner;
        this.tileProvider = options.tileProvider;
    }

    public void remove() {
        owner.remove(this);
    }
}
