/*
 * Action run by a confirm dialog's button; it takes no arguments and returns nothing.
 */
package com.allalix.moves.ui.dialog;

public interface ConfirmCallback {
    void onConfirm();
}
