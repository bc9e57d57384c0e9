/*
 * Hides the map screen's header while the watched view has focus and restores it when focus
 * leaves. The menu is kept only for the debug log.
 */
package com.allalix.moves.ui.phone;

import android.view.Menu;
import android.view.View;

import com.allalix.moves.log.LogHelper;

class MenuFocusChangeListener implements View.OnFocusChangeListener {
    final MapActivity activity;
    final Menu menu;

    MenuFocusChangeListener(MapActivity activity, Menu menu) {
        this.activity = activity;
        this.menu = menu;
    }

    @Override
    public void onFocusChange(View view, boolean focused) {
        if (MapActivity.DEBUG) {
            LogHelper.logDebug(MapActivity.TAG, "onFocusChanged: " + focused + ", menu: " + this.menu);
        }
        if (focused) {
            this.activity.hideHeaderForKeyboard();
        } else {
            this.activity.resetHeader();
        }
    }
}
