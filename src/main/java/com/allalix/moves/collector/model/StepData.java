package com.allalix.moves.collector.model;

import com.google.gson.JsonObject;

/**
 * Steps counted over one span, stored as "STP" (detector) or "HWS" (hardware counter) items.
 */
public final class StepData {

    // "HW" for the hardware step counter, otherwise the step source's type
    private final String type;
    // wall-clock ms
    private final long startMillis;
    private final long endMillis;
    private final int steps;
    private final int filteredSteps;

    public StepData(String type, long startMillis, long endMillis, int steps, int filteredSteps) {
        this.type = type;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.steps = steps;
        this.filteredSteps = filteredSteps;
    }

    public String toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("type", type);
        json.addProperty("start", startMillis);
        json.addProperty("end", endMillis);
        json.addProperty("steps", steps);
        json.addProperty("filtered", filteredSteps);
        return json.toString();
    }
}
