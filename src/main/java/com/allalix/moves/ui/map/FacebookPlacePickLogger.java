package com.allalix.moves.ui.map;

import com.allalix.moves.log.Event;
import com.allalix.moves.log.EventSender;

import java.util.Date;

/**
 * Deferred operation for logging Facebook place picks of {@link PlaceEditingFragment}.
 */
class FacebookPlacePickLogger implements Runnable {
    final PlaceEditingFragment owner;
    /**
     * Key under which owner.pendingLogs stores the message for this pick.
     */
    final Date date;
    final String message;

    FacebookPlacePickLogger(PlaceEditingFragment owner, Date date, String message) {
        this.owner = owner;
        this.date = date;
        this.message = message;
    }

    @Override
    public void run() {
        // Drop the event when the identifier does not match anymore (indicating different selection)
        String selectedMessage = owner.pendingLogs.get(date);
        if (selectedMessage != null && selectedMessage.equals(message)) {
            // The pendingLogs entry is not removed here.
            EventSender.send(Event.categorized("fbplaces", "fbPlacePick", message));
        }
    }
}
