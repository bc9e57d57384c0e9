package com.allalix.moves.collector.motion;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.SensorManager;

import com.allalix.moves.AppFlags;
import com.allalix.moves.database.DataTable;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.util.HeaderDataOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Writes motion sample batches to local SQLite database.
 * All access should occur from the same thread.
 */
public class MotionCollectionWriter implements SampleSink<MotionCollection>
{
    private static final boolean DEBUG = AppFlags.debugMode;
    private static final String TAG = LogHelper.tagFor(MotionCollectionWriter.class);
    
    // database for table insertion
    private final SQLiteDatabase database;
    /**
     * Reused across writes: holds collection_id and data_type from the first write after a flush
     * until flush or reset clears it.
     */
    private final ContentValues values;

    // in memory sample stream for current collection
    private HeaderDataOutputStream dataWriter;
    
    // in memory binary buffer holding chunk of data delivered as BLOB
    private ByteArrayOutputStream buffer;
    
    public MotionCollectionWriter(SQLiteDatabase database)
    {
        this.database = database;
        this.values = new ContentValues();
    }
    
    @Override
    public void close()
    {
        // Closing only flushes, and with no buffer it just logs a warning; the database is left
        // open.
        flush();
    }
    
    /** 
     * Resets state such that this instance can be reused for next collection.
     */
    public void reset()
    {
        if (values != null) {
            values.clear();
        }
        
        dataWriter = null;
        buffer = null;
    }
    
    /** 
     * Indicates that no samples have been recorded to buffer
     */
    public boolean isBufferEmpty()
    {
        return buffer == null;
    }
    
    /**
     * Flushes the content to disk
     */
    public void flush()
    {
        // Nothing written since the last flush or reset, so no row is inserted.
        if (buffer == null) {
            LogHelper.logWarning(TAG, "buffer is empty, nothing to flush");
            return;
        }
        
        try {
            // NOTE: this is not recommended for large values as sqlite boundary checks
            // might fail with quota error. from the docs: "The maximum size of any 
            // string or BLOB is "length" bytes".
            
            values.put("data", buffer.toByteArray());
            // The finally block clears state even if the insert throws, so buffered samples are
            // dropped, not kept for another flush.
            DataTable.insertRow(database, values);
        }
        finally
        {
            // reset variables
            values.clear();
            dataWriter = null;
            buffer = null;
        }
    }
    
    /**
     * Writes data from incoming acceleration data set to underlying cache file.
     */
    public void write(MotionCollection data) throws IOException
    {
        // Null or empty input is rejected before any state changes.
        final int dataSize = data == null ? 0 : data.events.size();
        if (dataSize == 0) {
            throw new IllegalArgumentException("no motion data to write");
        }
        
        if (DEBUG) LogHelper.logDebug(TAG, "writing " + dataSize + " motion records");
        
        // create in memory data writer for chunk of events
        if (dataWriter == null)
        {
            values.clear();
            // 6000 is an initial capacity only; the buffer grows as needed.
            buffer = new ByteArrayOutputStream(6000);
            dataWriter = new HeaderDataOutputStream(buffer);
            values.put("collection_id", data.collectionId);
            values.put("data_type", "MOV");
        }

        // need to make sure sample offset is positive
        final long collectionStartTime = data.collectionStartTime;
        // Both times must be on the same clock. Example: sampleStartTime 5000, collectionStartTime
        // 2000 gives an offset of 3000 ms.
        final long sampleBaseOffset = data.sampleStartTime - collectionStartTime;
        LogHelper.logDebug(TAG, "samples offset millis to collection: " + sampleBaseOffset);
        
        if (sampleBaseOffset < 0) {
            LogHelper.logDebug(TAG, "sample base offset cannot be negative:, "
                    + "data.sampleStartTime: " + data.sampleStartTime
                    + ", collectionStartTime: " + collectionStartTime);
            // The collection is skipped without error, but a buffer opened above is kept for later
            // writes.
            return;
        }
        
        // when no significant deviation found, only write the end point as
        // placeholder for no movement
        if (data.deviation <= 0.007f)
        {
            LogHelper.logDebug(TAG, "adding placeholder (no movement)");
            
            // With a single event, start equals end and the placeholder offset is just the base
            // offset. Example: base 3000, start 10000, end 13000 gives 6000 ms, written as 6.0
            // seconds.
            final SensorReading start = data.events.get(0);
            final SensorReading end = data.events.get(data.events.size() - 1);
            
            final long diff = sampleBaseOffset + (end.uptimeMillis - start.uptimeMillis);
            final double diffSeconds = (double)diff / 1000;
            
            LogHelper.logDebug(TAG, "placeholder's end offset seconds: " + diffSeconds);
            dataWriter.writeSample(diffSeconds);
        }
        
        // otherwise, write all sample events
        else
        {
            // -1 marks that no event has been seen; the first event gets offset 0 and later ones
            // are relative to it.
            long sampleStartMillis = -1; 
    
            SensorReading event;
            ArrayList<SensorReading> events = data.events;
            
            for (int i = 0; i < dataSize; ++i)
            {
                // values come in as m/sec. need to convert to gravity.
                event = events.get(i);
                // Standard gravity is about 9.81 m/s², so a reading of 9.81 becomes 1.0.
                final float valX = event.valueX / SensorManager.GRAVITY_EARTH;
                final float valY = event.valueY / SensorManager.GRAVITY_EARTH;
                final float valZ = event.valueZ / SensorManager.GRAVITY_EARTH;
    
                final long sampleDataOffset = sampleStartMillis == -1 ? 0 : event.uptimeMillis - sampleStartMillis;
                
                // need to flip the offset start time if first entry
                if (sampleStartMillis == -1) {
                    sampleStartMillis = event.uptimeMillis;
                }
    
                // elapsed seconds are relative to sample buffer uptime start plus local offset in buffer
                final double diffSeconds = (double)(sampleBaseOffset + sampleDataOffset) / 1000;
                // Example: base 3000 ms and an event 250 ms after the first gives 3.25 seconds.
                dataWriter.writePoint(diffSeconds, valX, valY, valZ);
                
                if (DEBUG && i == 0) LogHelper.logDebug(TAG, "wrote event: " + event + 
                        ", offset seconds: " + diffSeconds + ", sample: " + data);
            }
        }        
    }
}
