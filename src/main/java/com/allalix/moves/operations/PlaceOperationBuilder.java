/*
 * Builds a PlaceOperation by gathering the segment times, the new and old place JSON and the
 * operation name, then checking them and packing them into post data in build. Only setDate writes
 * straight into the inherited request JSON; the other setters hold their values in fields until
 * build. create and update are the only public ways to choose the operation.
 */
package com.allalix.moves.operations;

import com.allalix.moves.ui.model.PlaceModel;
import com.allalix.moves.util.DateHelper;
import com.allalix.moves.util.RequestBuilder;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds place operations.
 */
public class PlaceOperationBuilder extends RequestBuilder<PlaceOperation> {
    private JSONObject segment;
    private JSONObject place;
    private JSONObject oldPlace;
    private String operation;

    /**
     * Wraps JSONException as IllegalArgumentException so the chained call throws no checked
     * exception. A null date removes the key, so no sync is started later.
     */
    public PlaceOperationBuilder setDate(String date) {
        try {
            json.put("date", date);
        } catch (JSONException e) {
            throw new IllegalArgumentException("formatting uri to json failed", e);
        }
        return this;
    }

    public PlaceOperationBuilder setSegment(Date startTime, Date endTime) {
        try {
            segment = new JSONObject();
            segment.put("startTime", DateHelper.formatIso(startTime));
            segment.put("endTime", DateHelper.formatIso(endTime));
        } catch (JSONException e) {
            throw new IllegalArgumentException("formatting segment json failed", e);
        }
        return this;
    }

    public PlaceOperationBuilder setPlace(PlaceModel placeModel) {
        try {
            place = placeModel.toJSON();
        } catch (JSONException e) {
            throw new IllegalArgumentException("formatting place json failed", e);
        }
        return this;
    }

    /**
     * Null is accepted here, but build then rejects create and update without an old place.
     */
    public PlaceOperationBuilder setOldPlace(PlaceModel placeModel) {
        try {
            oldPlace = (placeModel != null) ? placeModel.toJSON() : null;
        } catch (JSONException e) {
            throw new IllegalArgumentException("formatting place json failed", e);
        }
        return this;
    }

    public PlaceOperationBuilder create() {
        return setPlaceOperation("create");
    }

    public PlaceOperationBuilder update() {
        return setPlaceOperation("update");
    }

    private PlaceOperationBuilder setPlaceOperation(String operation) {
        this.operation = operation;
        return this;
    }

    public PlaceOperation build() {
        if (operation == null) {
            throw new IllegalStateException("operation must be set");
        }
        // Both places are required for either operation: create().setPlace(p) with no setOldPlace
        // call fails here.
        if ((operation.equals("create") || operation.equals("update")) && (oldPlace == null || place == null)) {
            throw new IllegalStateException("old and new place need to be set for create and update");
        }
        try {
            JSONObject postData = new JSONObject();
            // put drops a null value rather than storing it, so a builder without setSegment sends
            // post data with no segment key.
            postData.put("segment", segment);
            postData.put("place", place);
            postData.put("oldPlace", oldPlace);
            setPostData(postData);

            // operation setup
            setOperation(1);
            json.put("placeOperation", operation);
            return new PlaceOperation(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException("building update place operation failed", e);
        }
    }
}
