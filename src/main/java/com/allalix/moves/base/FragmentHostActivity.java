package com.allalix.moves.base;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;

/**
 * An activity that loads fragments by tag into a single container, reusing a fragment already added under the same tag instead of creating a new one.
 */
public abstract class FragmentHostActivity extends MovesActivity {
    /**
     * Defaults to the activity's content view. Call setContainerId before the first showFragment,
     * or fragments land in the wrong container.
     */
    private int containerId = android.R.id.content;
    private FragmentManager fragmentManager;

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentManager = getFragmentManager();
    }

    @Override public void onBackPressed() {
        // Popping the last entry would leave an empty container, so the activity finishes instead.
        if (fragmentManager.getBackStackEntryCount() == 1) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation behaves exactly like back, including finishing on the last entry.
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    protected void setContainerId(int containerId) {
        this.containerId = containerId;
    }

    public void showFragment(String tag) {
        showFragment(tag, true);
    }

    public void showFragment(String tag, boolean addToBackStack) {
        // find or create the fragment
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        // A fragment already added under the tag is reused with its state. createFragment runs
        // only when none is found.
        if (fragment == null) {
            fragment = createFragment(tag);
        }

        // swap it in
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(containerId, fragment, tag);
        if (addToBackStack) {
            // Entries are unnamed, so they can only be popped in order.
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /**
     * Creates a fragment for the given tag when no fragment with that tag has been added yet.
     * @param tag The tag associated with the fragment.
     * @return The fragment for the specified tag.
     */
    protected abstract Fragment createFragment(String tag);
}
