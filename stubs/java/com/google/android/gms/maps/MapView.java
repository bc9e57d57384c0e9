// Stand-in for the Google Maps Android API (not usable with this support-library app): an empty
// FrameLayout whose lifecycle calls do nothing; getMapAsync hands its GoogleMap to the callback on
// the main thread.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        map.view = this;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        map.postReady(callback);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
    }
}
