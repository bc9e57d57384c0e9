package com.allalix.moves.step;

/**
 * Receives events from either StepSource, whose timestamps differ in unit.
 */
public interface StepListener {

	/**
	 * Called whenever a step is detected.
	 *
	 * @param stepsDetected number of steps in this event
	 * @param steps         steps of a confirmed sequence reported with this
	 *                      event, or 0
	 * @param timestamp     time of the event
	 */
	void onStepsDetected(int stepsDetected, int steps, long timestamp);
}
