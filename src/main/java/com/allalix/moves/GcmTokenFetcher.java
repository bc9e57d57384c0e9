/*
 * Fetches a GCM token for the sender id in the resources when ProfileStore.requestGcmToken finds
 * none stored, then saves it with its fetch time and flags the profile for sync.
 */
package com.allalix.moves;

import android.content.Context;

import com.google.android.gms.iid.InstanceID;
import com.allalix.moves.log.Event;
import com.allalix.moves.log.EventSender;

import java.io.IOException;

class GcmTokenFetcher implements Runnable {
    final ProfileStore profile;

    GcmTokenFetcher(ProfileStore profile) {
        this.profile = profile;
    }

    @Override
    public void run() {
        Context context = MovesApplication.getContext();
        InstanceID instanceId = InstanceID.getInstance(context);
        try {
            String token = instanceId.getToken(context.getString(R.string.gcm_sender_id), "GCM");
            profile.prefs.edit()
                    .putString("gcm.token", token)
                    .putLong("gcm.registered", System.currentTimeMillis())
                    .apply();
            // Only stages the flag on the store's shared editor; it is saved on that editor's next
            // commit or apply.
            profile.markProfileDirty();
        } catch (IOException e) {
            EventSender.send(Event.errorMessage("service", "Unable to get GCM token"));
        }
    }
}
