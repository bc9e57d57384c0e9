/*
 * Single-method contract for objects that can be told to refresh.
 */
package com.allalix.moves.ui.summary;

public interface Refreshable {
    void refresh();
}
