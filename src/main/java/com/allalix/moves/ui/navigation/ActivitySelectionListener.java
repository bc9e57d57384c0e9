/*
 * Selection fires when the touched code changes; confirmation fires on every finger lift.
 */
package com.allalix.moves.ui.navigation;

public interface ActivitySelectionListener {
	public void onActivitySelected(String activityType);
	public void onActivityConfirmed(String activityType);
}
