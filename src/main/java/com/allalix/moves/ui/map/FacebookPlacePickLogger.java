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
     * Key under which owner.pendingLogs stores the picked id for this pick.
     */
    final Date date;
    final String placeId;

    FacebookPlacePickLogger(PlaceEditingFragment owner, Date date, String placeId) {
        this.owner = owner;
        this.date = date;
        this.placeId = placeId;
    }

    @Override
    public void run() {
        // Drop the event when the identifier does not match anymore (indicating different selection)
        String selectedId = owner.pendingLogs.get(date);
        if (selectedId != null && selectedId.equals(placeId)) {
            // The pendingLogs entry is not removed here.
            EventSender.send(Event.categorized("fbplaces", "fbPlacePick", placeId));
        }
    }
}
