package com.allalix.moves.ui.model;

import android.os.Parcelable;

/**
 * Common properties of a place: id, location, name and type.
 */
public interface PlacePropertyModel extends Parcelable {

    /**
     * Shared by PlaceModel and HotspotModel, so either can stand for a place.
     */
    String getName();

    String getType();

    LocationModel getLocation();

    long getId();

}
