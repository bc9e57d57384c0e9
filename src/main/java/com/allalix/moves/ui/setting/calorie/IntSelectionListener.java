/*
 * Callback receiving the number chosen in a numeric choice dialog.
 */
package com.allalix.moves.ui.setting.calorie;

interface IntSelectionListener {
    void onValuePicked(int value);
}
