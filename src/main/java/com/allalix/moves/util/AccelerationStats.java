/*
 * Reduces a motion collection's accelerometer readings to the mean and population standard
 * deviation of their vector magnitudes, in units of g. Both results are written back onto the
 * collection, and an empty collection gets 0 for both.
 */
package com.allalix.moves.util;

import com.allalix.moves.collector.motion.MotionCollection;
import com.allalix.moves.collector.motion.SensorReading;

public class AccelerationStats {

    public static void computeAccelerationStats (MotionCollection motion) {

        double deviation = 0, mean = 0;

        // standard gravity, converts the readings to g
        final float g_to_a = 9.80665f;

        int count = motion.events.size();

        double[] y = new double[count];

        if(count > 0) {

            double total = 0;

            for (int iterator = 0; iterator < count; iterator++) {
                SensorReading read = motion.events.get(iterator);

                double this_x = read.valueX / g_to_a;
                double this_y = read.valueY / g_to_a;
                double this_z = read.valueZ / g_to_a;


                // Magnitude of the scaled vector, so a device at rest reading (0, 0, 9.80665)
                // gives 1.0.
                y[iterator] = Math.sqrt(this_x * this_x + this_y * this_y + this_z * this_z);

                total += y[iterator];
            }


            mean = total / count;

            total = 0;

            for (int i = 0; i < count; i++) {
                total += (y[i] - mean) * (y[i] - mean);
            }

            // Divides by count, not count - 1: magnitudes 1 and 3 give mean 2, variance (1 + 1) /
            // 2 = 1 and deviation 1.
            double variance = total / count;

            deviation = Math.sqrt(variance);

        }

        motion.deviation = deviation;
        motion.mean = mean;
    }
}
