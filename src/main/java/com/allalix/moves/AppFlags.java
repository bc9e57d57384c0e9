package com.allalix.moves;

import java.util.regex.Pattern;

/** Build-wide flags. */
public final class AppFlags {

    /** debug logging and developer checks */
    public static final boolean debugMode = false;

    /** in-app links such as moves://app/terms; group 1 is the target */
    public static final Pattern DEEP_LINK_PATTERN = Pattern.compile("moves://app/([\\w-]+)/?");

    private AppFlags() {
    }
}
