/*
 * Single-method callback through which a chosen day is passed on as a Date.
 */
package com.allalix.moves.ui.summary;

import java.util.Date;

public interface DateSelectionListener {
    public void onDateSelected(Date date);
}
