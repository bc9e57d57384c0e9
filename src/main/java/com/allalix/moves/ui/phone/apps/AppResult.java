/*
 * Lists three result values: success, cancellation and error.
 */
package com.allalix.moves.ui.phone.apps;

public enum AppResult {
    SUCCESS, CANCEL, ERROR
}
