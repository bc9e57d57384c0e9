package com.allalix.moves.ui.common;

/**
 * Lets an implementer report whether it is interactive and whether it is active.
 */
public interface BackHandler {

    public boolean isInteractive();
    public boolean isActive();

}
