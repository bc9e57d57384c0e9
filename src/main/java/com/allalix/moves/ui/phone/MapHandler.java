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
            // Message 1 carries the correction as a String in obj. It is dropped when no item is
            // selected.
            case 1:
                if (this.activity.selectedItem != null) {
                    MapActivity.applyActivityCorrection(this.activity, this.activity.selectedItem, (String) msg.obj);
                }
                break;
            default:
                break;
        }
    }
}
