/*
 * Compares two location samples field by field. Two nulls are equal, and exactly one null is
 * unequal. Otherwise latitude, longitude and accuracy must all match exactly.
 */
package com.allalix.moves.util;

import com.allalix.moves.collector.model.LocationSample;

public class LocationUtils {

    public static boolean isSameLocation(LocationSample l1, LocationSample l2) {

        boolean toReturn = true;

        if(l1 != null || l2 != null) {

            if(l1 == null || l2 == null) {

                toReturn = false;

            } else {
                // Exact floating-point equality, so samples differing only in the last digit of
                // latitude are different.
                if(l1.location.getLatitude() != l2.location.getLatitude()
                        ||
                        l1.location.getLongitude() != l2.location.getLongitude()
                        ||
                        l1.location.getAccuracy() != l2.location.getAccuracy())
                {
                    toReturn = false;
                }

            }
        }

        return toReturn;
    }
}
