/*
 * Holds one raw ArrayList and one raw HashSet, created empty, as public static fields shared by
 * every caller.
 */
package com.allalix.moves.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SharedCollections {

    @SuppressWarnings("rawtypes")
    public static final ArrayList sharedList = new ArrayList(0);

    @SuppressWarnings("rawtypes")
    public static final Set sharedSet = new HashSet(0);

}
