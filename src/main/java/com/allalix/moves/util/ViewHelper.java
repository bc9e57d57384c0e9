package com.allalix.moves.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * View helpers.
 */
public final class ViewHelper {

    private ViewHelper() {
    }

    /**
     * Puts a container back in its resting layout: the view holding focus inside it loses focus
     * and the soft keyboard it opened is hidden, so the layout is no longer resized for it.
     */
    public static void resetLayout(Activity activity, ViewGroup container) {
        if (container == null) {
            return;
        }
        View focused = container.findFocus();
        if (focused != null) {
            KeyboardHelper.hideKeyboard(activity, focused);
            focused.clearFocus();
        }
    }
}
