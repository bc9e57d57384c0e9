package com.allalix.moves.ui.phone;

import com.allalix.moves.log.Event;
import com.allalix.moves.log.EventSender;

import java.util.Date;

class FbPlacePickRunnable implements Runnable {
    final MapActivity activity;
    final Date date;
    final String message;

    FbPlacePickRunnable(MapActivity activity, Date date, String message) {
        this.activity = activity;
        this.date = date;
        this.message = message;
    }

    @Override
    public void run() {
        String pending = this.activity.mPendingPlaceRequests.get(date);
        // Reported only if the pending request for this date still holds the same message. A changed
        // or removed request sends nothing.
        if (pending != null && pending.equals(this.message)) {
            EventSender.send(Event.categorized("fbplaces", "fbPlacePick", this.message));
        }
    }
}
