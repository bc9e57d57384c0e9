package com.allalix.moves.util;

import java.util.Random;

public class RandomUtils {

	/**
	 * globally shared random number generator
	 */
	public final static Random random = new Random(System.currentTimeMillis());

	/**
	 * returns random double between <code>min</code> and <code>max</code>
	 * @param min min value
	 * @param max max value
	 * @return random double
	 */
	public static double randomBetween(double min, double max) {
		// The result lies in [min, max) because nextDouble is below 1. For example, min 2 and max
		// 5 give 2 + r * 3.
		return min + random.nextDouble() * (max - min);
	}
}
