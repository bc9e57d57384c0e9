/*
 * Holds one three-axis sensor sample. The event's nanosecond timestamp is converted to
 * milliseconds, and it also keeps the wall-clock time at which the reading object was created.
 */
package com.allalix.moves.collector.motion;

import android.hardware.SensorEvent;

public class SensorReading
{
    public final float valueX;
    public final float valueY;
    public final float valueZ;
    
    public final long uptimeMillis;
    public final long wallTimeMillis;

    public SensorReading(float valX, float valY, float valZ, long sensorEventTimestampNanos)
    {
        this.valueX = valX;
        this.valueY = valY;
        this.valueZ = valZ;
        
        // sample events come with elapsed clock timestamps in nanoseconds
        this.uptimeMillis = sensorEventTimestampNanos / 1000000;
        // This is the time of construction, not of the sensor event, so a delayed conversion
        // shifts it away from uptimeMillis.
        this.wallTimeMillis = System.currentTimeMillis();
    }
    
    // create reading from sensor event
    public static SensorReading fromEvent(SensorEvent e)
    {
        // Only the first three values are read, and an event with fewer values throws
        // ArrayIndexOutOfBoundsException.
        final float valX = e.values[0];
        final float valY = e.values[1];
        final float valZ = e.values[2];
        
        // Integer division truncates, for example a timestamp of 5000999999 ns becomes 5000 ms.
        return new SensorReading(valX, valY, valZ, e.timestamp);
    }
    
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        
        sb.append("x: ").append(valueX).
            append(", y: ").append(valueY).
            append(", z: ").append(valueZ).
            append(", ts: ").append(wallTimeMillis).
            append(", uptime: ").append(uptimeMillis);
        
        return sb.toString();
    }
}
