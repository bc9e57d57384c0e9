package com.allalix.moves.c;

/**
 * Receives notification of changes in the connected apps list.
 */
public interface ConnectedAppsListener {

    /**
     * Called after the stored list is replaced or removed, on the thread that saved it.
     */
    void onChanged();

}
