/*
 * Runs Facebook place fetches on a PlaceEditingFragment when it receives message code 1, and
 * ignores other codes. It holds the fragment through a weak reference, so a queued message does
 * not keep the fragment alive.
 */
package com.allalix.moves.ui.map;

import android.os.Message;

import com.allalix.moves.base.SafeHandler;

import java.lang.ref.WeakReference;

/**
 * Handler that uses a weak reference to the parent fragment.
 */
class MapMessageHandler extends SafeHandler {
    private final WeakReference<PlaceEditingFragment> fragment;

    public MapMessageHandler(PlaceEditingFragment fragment) {
        this.fragment = new WeakReference<>(fragment);
    }

    @Override
    public void onMessage(Message message) {
        PlaceEditingFragment parent = fragment.get();
        // A null referent means the fragment has been collected, so the message is dropped.
        if (parent != null) {
            switch (message.what) {
                case 1:
                    // For code 1, obj must be a String or this cast throws.
                    parent.fetchFacebookPlaces((String) message.obj);
                    break;
                default:
                    break;
            }
        }
    }
}
