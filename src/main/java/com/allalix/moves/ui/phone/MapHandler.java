package com.allalix.moves.ui.phone;

import android.os.Message;

import com.allalix.moves.base.SafeHandler;

class MapHandler extends SafeHandler {
    final MapActivity activity;

    MapHandler(MapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            // Message 1 carries the debounced search text as a String in obj (null for none). It is
            // dropped when no item is selected.
            case MapActivity.MSG_SEARCH_TEXT_CHANGE:
                if (this.activity.mSelectedItem != null) {
                    this.activity.requestFbPlaces(this.activity.mSelectedItem, (String) msg.obj);
                }
                break;
            default:
                break;
        }
    }
}
