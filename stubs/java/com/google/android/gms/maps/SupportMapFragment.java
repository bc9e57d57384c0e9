// Stand-in for the Google Maps Android API (not usable with this support-library app): a support
// fragment showing an empty FrameLayout; getMapAsync hands its GoogleMap to the callback on the
// main thread, and getMap returns it once the view exists (null before).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        map.view = view;
        return view;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        map.postReady(callback);
    }

    public GoogleMap getMap() {
        return getView() != null ? map : null;
    }
}
