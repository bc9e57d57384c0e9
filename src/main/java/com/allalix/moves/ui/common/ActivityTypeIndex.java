/*
 * HashMap from each ActivityType code to its constant, filled once when constructed.
 */
package com.allalix.moves.ui.common;

import java.util.HashMap;

final class ActivityTypeIndex extends HashMap<String, ActivityType> {

    ActivityTypeIndex() {

        for (ActivityType type : ActivityType.values()) {
            put(type.code, type);
        }
    }
}
