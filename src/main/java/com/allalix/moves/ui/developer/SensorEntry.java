/*
 * Immutable pair of a display title and a details line for one sensor.
 */
package com.allalix.moves.ui.developer;

class SensorEntry {
    final String title;
    final String details;

    public SensorEntry(String title, String details) {
        this.title = title;
        this.details = details;
    }
}
