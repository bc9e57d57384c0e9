package com.allalix.moves.ui.phone;

import com.allalix.moves.log.Event;
import com.allalix.moves.log.EventSender;

import java.util.Date;

class FbPlacePickRunnable implements Runnable {
    final MapActivity activity;
    final Date date;
    final String placeName;

    FbPlacePickRunnable(MapActivity activity, Date date, String placeName) {
        this.activity = activity;
        this.date = date;
        this.placeName = placeName;
    }

    @Override
    public void run() {
        String place = this.activity.mPendingPlaceRequests.get(date);
        // Reported only if the pending request for this date still holds the same name. A changed
        // or removed request sends nothing.
        if (place != null && place.equals(this.placeName)) {
            EventSender.send(Event.categorized("fbplaces", "fbPlacePick", this.placeName));
        }
    }
}
