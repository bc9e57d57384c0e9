/*
 * SensorRateTask subclass that shows its result to DeveloperSettingsActivity as a short "delay:
 * <value>" toast.
 */
package com.allalix.moves.ui.setting;

import android.widget.Toast;

import com.allalix.moves.collector.motion.SensorRateTask;

class SensorDelayTask extends SensorRateTask {
	
	final DeveloperSettingsActivity activity;
	
	/**
	 * sensorType is passed unchanged to SensorRateTask; the activity is kept only as the toast
	 * context.
	 */
	SensorDelayTask(DeveloperSettingsActivity activity, int sensorType) {
		super(sensorType);
		this.activity = activity;
	}
	
	@Override
	protected void onPostExecute(Long result) {
		// A null result shows "delay: null".
		showDelay(result);
	}
	
	protected void showDelay(Long delay) {
		Toast.makeText(activity, "delay: " + delay, Toast.LENGTH_SHORT).show();
	}

}
