// Stand-in for the Google Maps Android API (not usable with this support-library app): there is
// nothing to initialise, so initialize() just reports success (0).
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        return 0;
    }
}
