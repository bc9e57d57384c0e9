/*
 * Activity base that forwards life-cycle calls and menu items to an ActivityDelegate, and routes
 * back presses to the fragment that registered last as BackHandler. Fragment routing takes effect
 * only after a subclass calls setBackEnabled(true); until then every back press takes the default
 * path. The dialog listener callbacks are empty, so subclasses override just the ones they use.
 */
package com.allalix.moves.base;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.allalix.moves.ui.AlertListener;
import com.allalix.moves.ui.ConfirmListener;
import com.allalix.moves.ui.fragment.BackHandler;

/**
 * Delegates common life-cycle handling to {@link ActivityDelegate} and forwards back presses to a registered {@link BackHandler}.
 */
public class MovesFragmentActivity extends AppCompatActivity implements ConfirmListener, AlertListener {
    private ActivityDelegate delegate;
    private boolean backEnabled;
    private BackHandler backHandler;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.delegate = new ActivityDelegate(this);
    }

    @Override protected void onDestroy() {
        delegate.onDestroy();
        super.onDestroy();
        // Dropped after teardown, so getActivityDelegate returns null once onDestroy has run.
        delegate = null;
    }

    @Override public void onPositive(DialogFragment dialog) {}

    @Override public void onNegative(DialogFragment dialog) {}

    @Override public void onCancel(DialogFragment dialog) {}

    @Override protected void onPause() {
        delegate.onPause();
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        delegate.onResume();
    }

    @Override protected void onStop() {
        delegate.onStop();
        super.onStop();
    }

    @Override protected void onStart() {
        // Unlike onResume, the delegate runs before the superclass call here.
        delegate.onStart();
        super.onStart();
    }

    protected void setBackEnabled(boolean enabled) {
        backEnabled = enabled;
    }

    public void setBackHandler(BackHandler handler) {
        // Replaces any earlier handler, so the last fragment attached wins.
        backHandler = handler;
    }

    public void clearBackHandler(BackHandler handler) {
        if (backHandler == handler) {
            backHandler = null;
        }
    }

    @Override public void onBackPressed() {
        BackHandler handler = backHandler;
        // Default back runs when routing is off, when no handler is set, or when the handler
        // returns false from handleBackPressed.
        if (!backEnabled || handler == null || !handler.handleBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        return delegate.handleOptionsItem(item.getItemId()) || super.onOptionsItemSelected(item);
    }

    public ActivityDelegate getActivityDelegate() {
        return delegate;
    }

    protected boolean isBackHandledByFragment() {
        // Asks canHandleBack rather than handleBackPressed, so it reports the ability without
        // consuming a press.
        return backEnabled && backHandler != null && backHandler.canHandleBack();
    }
}
