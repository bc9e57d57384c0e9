/*
 * Builds a static map image URL from a tile service. The map has a marker overlay at one
 * coordinate and is centred on another at zoom 15. Screen density picks the map variant, the
 * marker icon and a factor that scales the requested pixel size.
 */
package com.allalix.moves.util;

import android.util.DisplayMetrics;

import java.util.Locale;

public class MapUrlBuilder {

    /**
     * markerLon and markerLat fill the marker position; centerLon and centerLat fill the map
     * centre, at zoom 15.
     */
    public static String buildMapUrl(int density, double markerLon, double markerLat, double centerLon, double centerLat, int width, int height) {

        float multiplier;
        String variant;
        String icon;

        // Any density not listed, including ones in between, falls to the default: factor 1.0 and
        // the high-density variant and icon.
        switch (density) {
            case DisplayMetrics.DENSITY_LOW:
                variant = "map-odx5ihi3";
                multiplier = 0.75f;
                icon = "marker-mdpi.png";
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                variant = "map-odx5ihi3";
                multiplier = 1.0f;
                icon = "marker-mdpi.png";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                variant = "map-t3urrb42";
                multiplier = 0.75f;
                icon = "marker.png";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                variant = "map-t3urrb42";
                multiplier = 1.0f;
                icon = "marker.png";
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                variant = "map-t3urrb42";
                multiplier = 1.50f;
                icon = "marker.png";
                break;
            default:
                multiplier = 1.0f;
                variant = "map-t3urrb42";
                icon = "marker.png";
        }

        final String maps_api_url = "https://api.tiles.mapbox.com/v3";

        // Requested size is the view size divided by the factor: at XXHIGH a 300 px width asks for
        // 200, at LOW it asks for 400.
        int true_width = Math.round(width / multiplier);
        int true_height = Math.round(height / multiplier);

        // first we need the overlay (the url-encoded marker location, escaped for String.format)
        String overlay = "url-assets.example%%2F" + icon;

        // The doubled %% in the overlay collapses to a single % when String.format runs, leaving
        // the encoded slash intact.
        String overlay_with_params = overlay + "(%g,%g)";

        // make the url
        String make_url = maps_api_url + "/" + "example." + variant + "/" + overlay_with_params + "/" + "%g,%g,15" + "/" + "%dx%d" + ".png";

        // Locale.US keeps the decimal separator a dot. %g gives six significant digits, so 24.938
        // becomes "24.9380". Arguments fill the marker pair, then the centre pair, then width and
        // height.
        String to_return = String.format(Locale.US, make_url, markerLon, markerLat, centerLon, centerLat, true_width, true_height);

        return to_return;
    }
}
