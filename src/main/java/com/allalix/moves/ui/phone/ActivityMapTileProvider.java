/*
 * Supplies map tile URLs for one activity type. For each tile the map asks for, the provider
 * builds a remote tile request carrying the tile's x, y and zoom plus the type fixed at
 * construction.
 */
package com.allalix.moves.ui.phone;

import com.google.android.gms.maps.model.UrlTileProvider;
import com.allalix.moves.log.LogHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

class ActivityMapTileProvider extends UrlTileProvider {
    final PopularRoutesMapActivity activity;
    final String activityType;

    ActivityMapTileProvider(PopularRoutesMapActivity activity, int width, int height, String activityType) {
        super(width, height);
        this.activity = activity;
        this.activityType = activityType;
    }

    @Override
    public synchronized URL getTileUrl(int x, int y, int zoom) {
        URL url = null;
        try {
            // Locale.US keeps the numbers in ASCII digits under any device locale; for example,
            // x=3, y=5, zoom=12 gives x=3&y=5&z=12. A malformed result is logged and null is
            // returned.
            url = new URL(String.format(Locale.US,
                    "https://www.facebook.com/moves/activity_map_tile?x=%d&y=%d&z=%d&activity=%s",
                    x, y, zoom, activityType));
        } catch (MalformedURLException e) {
            LogHelper.logErrorMessage(PopularRoutesMapActivity.logTag, "MalformedURLException");
        }

        return url;
    }
}
