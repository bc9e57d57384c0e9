/*
 * Rewrites a background image URL so that its trailing size suffix matches the screen density,
 * using one of four fixed sizes.
 */
package com.allalix.moves.util;

import android.util.DisplayMetrics;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackgroundUrlSizer {

    private static final Pattern BG_PNG_SUFFIX_PATTERN = Pattern
            .compile("(bg_)?[0-9]+\\.png$");

    /* map to existing backend image sizes */
    public static String resizeBackgroundUrl(String url, int density) {
        String toAppend;

        // Low, medium and high density map to 32, 44 and 64, and every other density, including
        // xhigh and above, gets 88.
        switch (density) {
        case DisplayMetrics.DENSITY_LOW:
            toAppend = "32.png";
            break;
        case DisplayMetrics.DENSITY_MEDIUM:
            toAppend = "44.png";
            break;
        case DisplayMetrics.DENSITY_HIGH:
            toAppend = "64.png";
            break;
        default:
            toAppend = "88.png";
            break;
        }

        // The pattern also swallows an optional bg_ prefix, so .../bg_64.png becomes .../88.png. A
        // URL without a trailing number.png comes back unchanged.
        Matcher matcher = BG_PNG_SUFFIX_PATTERN.matcher(url);
        return matcher.replaceAll(toAppend);
    }

}
