/*
 * Rewrites a thumbnail URL's trailing number.png suffix to a size picked from the screen density.
 */
package com.allalix.moves.util;

import android.util.DisplayMetrics;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ThumbnailUrlSizer {

    private static final Pattern PNG_SUFFIX_PATTERN = Pattern.compile("[0-9]+\\.png$");

    public static String resizeUrl(String url, int density) {
        String toAppend;

        // Low and high map to 36, medium and xhigh to 48, and xxhigh, xxxhigh and any other
        // density to 72. For example, .../48.png on an xxhigh screen becomes .../72.png.
        switch (density) {
        case DisplayMetrics.DENSITY_LOW:
        case DisplayMetrics.DENSITY_HIGH:
            toAppend = "36.png";
            break;
        case DisplayMetrics.DENSITY_MEDIUM:
        case DisplayMetrics.DENSITY_XHIGH:
            toAppend = "48.png";
            break;
        case DisplayMetrics.DENSITY_XXHIGH:
        case DisplayMetrics.DENSITY_XXXHIGH:
            toAppend = "72.png";
            break;
        default:
            toAppend = "72.png";
            break;
        }

        // There is no bg_ prefix handling here. A URL without digits right before a final .png is
        // returned unchanged.
        Matcher matcher = PNG_SUFFIX_PATTERN.matcher(url);
        return matcher.replaceAll(toAppend);
    }

}
