package com.allalix.moves.log;

import com.allalix.moves.collector.CollectionManager;

import java.util.ArrayList;

public class EventSender {
	
	/** log */
	private static final String logTag
            = LogHelper.withPrefix(EventSender.class.getSimpleName()); 
	
	/** non http exception */
	public static void logException(Throwable t) {
		CrashReporter.logException(t);
	}

    /**
     * Dispatch all events to the collection manager.
     * @param events to send, may be null or empty
     */
    public static void sendAll(ArrayList<Event> events) {

        if (events != null && !events.isEmpty()) {
            // Copied to an array so that both entry points share send.
            send(events.toArray(new Event[events.size()]));
        }
    }
	
	/**
	 *  background send through the collection manager.
	 */
	public static void send(Event... events) {
		// Null or empty input sends nothing.
		if (events != null && events.length != 0)   {
            // Events are queued with the collection manager, and schedule is given 20 * 1000 =
            // 20000.
            CollectionManager.getInstance()
                .withEvents(events)
                .schedule(20*1000);
        }
	}
	
	
}
