package com.allalix.moves.collector.motion;

import java.util.ArrayList;

/**
 * A set of motion events, including mean and standard deviation
 */
public final class MotionCollection
{
    public String collectionId;
    public long collectionStartTime;

    // sample start timestamp as sensor event uptime in milliseconds.
    public long sampleStartTime = -1;
    
    /**
     * MotionCollectionWriter compares this against 0.007 and, at or below it, writes only an
     * end-point placeholder.
     */
    public double deviation;
    public double mean;
    /**
     * 60 only presizes the list; more events grow it.
     */
    public ArrayList<SensorReading> events = new ArrayList<SensorReading>(60);
    
    public boolean hasNoEvents()
    {
        return events.isEmpty();
    }
    
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        
        sb.append("stampleTimestamp: ").append(sampleStartTime).
            append(", deviation: ").append(deviation).
            append(", mean: ").append(mean).
            append(", events: ").append(events.size());
                
        return sb.toString();
    }
}
