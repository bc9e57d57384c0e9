/*
 * Shows the device's sensors by attaching a SensorListAdapter, which gathers and sorts them when
 * it is constructed.
 */
package com.allalix.moves.ui.developer;

import android.os.Bundle;
import android.support.v4.app.ListFragment;

public class SensorListFragment extends ListFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SensorListAdapter adapter = new SensorListAdapter(getActivity());
        setListAdapter(adapter);
    }
}
