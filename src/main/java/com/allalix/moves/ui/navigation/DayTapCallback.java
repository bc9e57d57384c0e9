/*
 * Callback that receives the date of a tapped day cell.
 */
package com.allalix.moves.ui.navigation;

import org.joda.time.DateTime;

public interface DayTapCallback {

    void onDayTapped(DateTime day);
}
