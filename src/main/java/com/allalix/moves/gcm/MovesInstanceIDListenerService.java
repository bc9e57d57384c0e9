/*
 * When the instance ID token is refreshed, it first clears the stored GCM token in the shared
 * ProfileStore and then requests a new one.
 */
package com.allalix.moves.gcm;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.allalix.moves.ProfileStore;

public class MovesInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        ProfileStore store = ProfileStore.getInstance();
        store.clearGcmToken();
        store.requestGcmToken();
    }
}
