/*
 * Developer screen that hosts RecordListFragment in a single pane.
 */
package com.allalix.moves.ui.developer;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.allalix.moves.R;

public class PipelineResultActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m_activity_singlepane);

        FragmentManager fm = getSupportFragmentManager();

        // Any fragment already in the container means it was restored, so nothing is added.
        if (fm.findFragmentById(R.id.content) == null) {
            FragmentTransaction tx = fm.beginTransaction();
            tx.add(R.id.content, new RecordListFragment());
            tx.commit();
        }
    }
}
