/*
 * Routes the fragment's delayed messages back to it: MSG_LOAD_SEGMENTS reloads segments and
 * MSG_HIDE_SPINNERS ends the loading state. Only a weak reference is kept, so messages that arrive
 * after the fragment has been collected are dropped, and unknown codes fall through to
 * SafeHandler.
 */
package com.allalix.moves.ui;

import android.os.Message;

import com.allalix.moves.base.SafeHandler;

import java.lang.ref.WeakReference;

class SummaryHandler extends SafeHandler {

    private WeakReference<SummaryFragment> fragmentRef;

    public SummaryHandler(SummaryFragment fragment) {
        fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    public void onMessage(Message msg) {
        SummaryFragment fragment = fragmentRef.get();
        if (fragment != null) {
            switch (msg.what) {
                case SummaryFragment.MSG_LOAD_SEGMENTS:
                    fragment.reloadSegments();
                    break;
                case SummaryFragment.MSG_HIDE_SPINNERS:
                    fragment.hideSpinners();
                    break;
                default:
                    super.onMessage(msg);
            }
        }
    }
}
