package com.allalix.moves.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * An activity whose handling logic is delegated to {@link ActivityDelegate} for common Moves features such as usage logging and menu items.
 */
public class MovesActivity extends AppCompatActivity {
    private ActivityDelegate delegate;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The delegate exists from onCreate on, and every lifecycle callback below assumes it is
        // non-null.
        this.delegate = new ActivityDelegate(this);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        return delegate.handleOptionsItem(item.getItemId()) || super.onOptionsItemSelected(item);
    }

    @Override protected void onStart() {
        super.onStart();
        delegate.onStart();
    }

    @Override protected void onResume() {
        // The delegate runs after super on resume and before super on pause and stop, so its work
        // stays inside the activity's active period.
        super.onResume();
        delegate.onResume();
    }

    @Override protected void onPause() {
        // unregisters the receiver registered in onResume
        delegate.onPause();
        super.onPause();
    }

    @Override protected void onStop() {
        delegate.onStop();
        super.onStop();
    }
}
