/*
 * Runs on the given looper and maps each message's what code to a call or field update on the
 * owning CollectionManager, with msg.obj carrying a payload whose type depends on the code. The
 * location, hardware step and filtered step buffers are created lazily on the first message that
 * needs them, then appended to. Any code not listed throws IllegalArgumentException, so senders
 * must use only these codes.
 */
package com.allalix.moves.collector;

import android.os.Looper;
import android.os.Message;

import com.allalix.moves.base.SafeHandler;
import com.allalix.moves.collector.model.LocationSample;
import com.allalix.moves.collector.model.StepData;
import com.allalix.moves.collector.model.TimeZoneEvent;
import com.allalix.moves.collector.motion.MotionCollection;
import com.allalix.moves.database.DatabaseHelper;
import com.allalix.moves.log.Event;
import com.allalix.moves.log.LogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles messages on the collection thread.
 */
final class CollectionHandler extends SafeHandler {

    final CollectionManager owner;

    public CollectionHandler(CollectionManager m, Looper looper) {
        super(looper);
        owner = m;
    }

    @Override
    public void onMessage(Message msg) {
        if (CollectionManager.DEBUG) LogHelper.logDebug(CollectionManager.TAG, "handleMessage: " + msg);
        Object data = msg.obj;
        switch (msg.what) {
            // Code 1 clears buffered samples first, then recycles the collection named by arg1.
            case 1:
                owner.clearSamples();
                owner.recycleCollection(msg.arg1);
                break;
            case 2:
                owner.clearSamples();
                break;
            case 3:
                owner.finishCollection();
                break;
            // Code 5 wipes the database and also drops the in-memory current collection reference.
            case 5:
                DatabaseHelper.clearAll();
                owner.currentCollection = null;
                break;
            // Code 10 accepts one Event or an Event array and always hands logEvents an array.
            case 10:
                if (msg.obj instanceof Event[]) {
                    owner.logEvents((Event[]) data);
                } else {
                    owner.logEvents(new Event[]{(Event) data});
                }
                break;
            case 11:
                if (owner.locationSamples == null) {
                    owner.locationSamples = new ArrayList<>();
                }
                owner.locationSamples.add((LocationSample) data);
                break;
            case 12:
                if (owner.hardwareSteps == null) {
                    owner.hardwareSteps = new ArrayList<>();
                }
                // a single step sample or a list of them
                if (msg.obj instanceof StepData) {
                    owner.hardwareSteps.add((StepData) data);
                } else {
                    // Any payload that is not a StepData is cast to List<StepData>; another type
                    // fails with ClassCastException.
                    owner.hardwareSteps.addAll((List<StepData>) data);
                }
                break;
            case 13:
                owner.addMotionCollection((MotionCollection) data);
                break;
            case 14:
                // Code 14 has the same shape as code 12 but fills filteredSteps.
                if (owner.filteredSteps == null) {
                    owner.filteredSteps = new ArrayList<>();
                }
                if (msg.obj instanceof StepData) {
                    owner.filteredSteps.add((StepData) data);
                } else {
                    owner.filteredSteps.addAll((List<StepData>) data);
                }
                break;
            case 15:
                owner.addTimeZoneEvent((TimeZoneEvent) data);
                break;
            default:
                throw new IllegalArgumentException("unknown message what: " + msg.what);
        }
    }

}
