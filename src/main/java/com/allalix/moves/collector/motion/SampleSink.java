package com.allalix.moves.collector.motion;

import java.io.Closeable;

/**
 * Common supertype for sinks that samples or collections of samples
 * are written to.
 */
public interface SampleSink<T> extends Closeable
{
}
