/*
 * Base fragment that registers itself as the host's back handler when attached to a
 * MovesFragmentActivity, and withdraws on destroy. By default it consumes no back press, so
 * subclasses override both BackHandler methods to take part.
 */
package com.allalix.moves.base;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.allalix.moves.log.LogHelper;
import com.allalix.moves.ui.fragment.BackHandler;

public class MovesFragment extends Fragment implements BackHandler {
    private static final String logTag = LogHelper.tagFor(MovesFragment.class);

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MovesFragmentActivity) {
            ((MovesFragmentActivity)context).setBackHandler(this);
        }
    }

    @Override public void onDestroy() {
        FragmentActivity activity = getActivity();
        // clearBackHandler removes this fragment only if it is still the registered one, so a
        // fragment attached later keeps its place.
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
