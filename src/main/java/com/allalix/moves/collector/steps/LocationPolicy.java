package com.allalix.moves.collector.steps;

/**
 * Intervals in milliseconds for the location requests of {@link LocationUpdater}. Immutable, so a
 * request never sees a half-replaced policy.
 */
public class LocationPolicy
{
    /**
     * Interval of high accuracy requests and fastest interval of balanced ones; no power requests
     * use three times this value as their fastest interval.
     */
    public final long minInterval;
    
    /** interval of balanced power requests */
    public final long balancedInterval;
    
    /** interval of no power requests */
    public final long passiveInterval;
    
    
    public LocationPolicy(long minInterval, long balancedInterval, long passiveInterval)
    {
        this.minInterval = minInterval;
        this.balancedInterval = balancedInterval;
        this.passiveInterval = passiveInterval;
    }
}
