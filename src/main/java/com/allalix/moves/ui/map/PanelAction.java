/*
 * Work that waits until the info label's slide-out animation has finished.
 */
package com.allalix.moves.ui.map;

interface PanelAction {
    void perform();
}
