/*
 * Developer screen that hosts SensorListFragment in a single pane.
 */
package com.allalix.moves.ui.developer;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.allalix.moves.R;

public class DeviceFeaturesActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m_activity_singlepane);

        FragmentManager fm = getSupportFragmentManager();

        SensorListFragment list = (SensorListFragment) fm.findFragmentById(R.id.content);
        // Added only on first creation; after recreation the fragment manager restores it.
        if (list == null) {
            FragmentTransaction tx = fm.beginTransaction();
            tx.add(R.id.content, new SensorListFragment());
            tx.commit();
        }
    }
}
