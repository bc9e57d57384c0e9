/*
 * Shows the rows of one collection by hosting CollectionDataFragment in a single pane. The
 * collection URI arrives as an intent extra, under a key built by AppEnvironment.extraKey.
 * newIntent builds a matching intent.
 */
package com.allalix.moves.ui.developer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.allalix.moves.AppEnvironment;
import com.allalix.moves.R;

public class CollectionsDataActivity extends FragmentActivity {

    private static final String COLLECTION_ID_EXTRA = AppEnvironment.extraKey("COLLECTION_ID");

    public static Intent newIntent(Context context, String id) {

        return new Intent(Intent.ACTION_VIEW, null, context, CollectionsDataActivity.class).putExtra(COLLECTION_ID_EXTRA, id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m_activity_singlepane);

        // If the extra is absent, this is null and null is handed to the fragment.
        String collectionUri = getIntent().getStringExtra(COLLECTION_ID_EXTRA);

        FragmentManager fm = getSupportFragmentManager();

        CollectionDataFragment data = (CollectionDataFragment) fm.findFragmentById(R.id.content);
        // Added only on first creation; after recreation the restored fragment keeps its
        // arguments.
        if (data == null) {
            FragmentTransaction tx = fm.beginTransaction();
            tx.add(R.id.content, CollectionDataFragment.newInstance(collectionUri));
            tx.commit();
        }
    }
}
