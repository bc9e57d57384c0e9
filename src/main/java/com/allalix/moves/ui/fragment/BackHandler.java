package com.allalix.moves.ui.fragment;

/**
 * A fragment that MovesFragmentActivity asks first when back is pressed.
 */
public interface BackHandler {

    /**
     * @return {@code true} if the back press was consumed; {@code false} lets the activity handle it
     */
    boolean handleBackPressed();

    /**
     * Only asks; consumes nothing.
     * @return {@code true} if a back press would be consumed by handleBackPressed()
     */
    boolean canHandleBack();
}
