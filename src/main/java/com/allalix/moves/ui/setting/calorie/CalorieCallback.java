/*
 * Callback interface whose single method signals that a calorie value has been updated, for any
 * listener that must refresh afterwards.
 */
package com.allalix.moves.ui.setting.calorie;

public interface CalorieCallback {

	public void onCalorieUpdated();
	
}
