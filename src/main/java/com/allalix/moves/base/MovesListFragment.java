/*
 * List fragment base with the same back-handler registration as MovesFragment, attaching through
 * the Activity form of onAttach. It consumes no back presses unless a subclass overrides the two
 * BackHandler methods.
 */
package com.allalix.moves.base;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;

import com.allalix.moves.ui.fragment.BackHandler;

public class MovesListFragment extends ListFragment implements BackHandler {
    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Hosts that are not a MovesFragmentActivity are skipped, leaving the fragment
        // unregistered.
        if (activity instanceof MovesFragmentActivity) {
            ((MovesFragmentActivity)activity).setBackHandler(this);
        }
    }

    @Override public void onDestroy() {
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof MovesFragmentActivity) {
            ((MovesFragmentActivity)activity).clearBackHandler(this);
        }
        super.onDestroy();
    }

    @Override public boolean handleBackPressed() {
        return false;
    }

    @Override public boolean canHandleBack() {
        return false;
    }
}
