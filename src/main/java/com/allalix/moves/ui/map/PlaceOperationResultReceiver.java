package com.allalix.moves.ui.map;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.allalix.moves.log.LogHelper;
import com.allalix.moves.ui.model.PlaceModel;
import com.allalix.moves.util.NetworkOperation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the result of a place create operation and assigns the returned id to the place.
 */
class PlaceOperationResultReceiver extends ResultReceiver {
    final PlaceEditingFragment fragment;

    // The local place object that receives the id.
    final PlaceModel model;

    /**
     * When handler is non-null, onReceiveResult runs on that handler's thread.
     */
    PlaceOperationResultReceiver(PlaceEditingFragment fragment, Handler handler, PlaceModel model) {
        super(handler);
        this.fragment = fragment;
        this.model = model;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle bundle) {
        // Code 1 is success, 2 is failure and 3 is pending, going by the log messages; other codes
        // are ignored.
        switch (resultCode) {
            case 1:
                // Assign the returned id to the place and to the segment's place when it is the same.
                try {
                    JSONObject json = NetworkOperation.getResultFromBundle(bundle);
                    // A null result leaves the place without an id.
                    if (json != null) {
                        long serverId = json.getLong("id");

                        // Never assign an ID to a place that already has one.
                        if (!model.hasId()) {
                            model.id = serverId;

                            // Update the selected place instance from the view when referring to
                            // the same place.
                            if (fragment.storylineItem.isPlace()) {
                                PlaceModel sourcePlace = fragment.storylineItem.place;
                                // The fragment's segment may hold a separate instance of the same
                                // place, so it gets the id as well when isSame matches.
                                if (model.isSame(sourcePlace)) {
                                    sourcePlace.id = serverId;
                                }
                            }
                        } else {
                            LogHelper.logWarning(PlaceEditingFragment.logTag, "create operation executed but target place has already been assigned an id: " + model);
                        }
                    }
                } catch (JSONException e) {
                    LogHelper.logError(PlaceEditingFragment.logTag, "parsing service result failed", e);
                }
                break;
            case 2:
                LogHelper.logWarning(PlaceEditingFragment.logTag, "operation fail: " + bundle);
                break;
            case 3:
                LogHelper.logDebug(PlaceEditingFragment.logTag, "operation pending: " + bundle);
        }
    }
}
