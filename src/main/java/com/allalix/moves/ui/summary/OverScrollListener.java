/*
 * Callbacks for a pull past the top and for its release, each given as a positive pixel distance.
 */
package com.allalix.moves.ui.summary;

public interface OverScrollListener {
    void onOverScroll(int diff);
    void onPullRelease(int diff);
}
