/*
 * Unchecked error thrown when the accelerometer source finds no accelerometer.
 */
package com.allalix.moves.step;

public class SensorUnavailableException extends RuntimeException {
}
