/*
 * A closed two-value unit type with a private constructor, so METRIC and IMPERIAL are the only
 * instances. fromLocale picks IMPERIAL for the United States country code and METRIC for every
 * other locale. current() applies that to the default locale. The conversion helpers turn a metric
 * distance into the chosen unit.
 */
package com.allalix.moves.util;

import java.util.Locale;

import com.allalix.moves.AppFlags;
import com.allalix.moves.log.LogHelper;

/**
* an object to signify and determine the type of measure unit that the use wants
*/
public final class MeasureUnit {

    private static final String tag = LogHelper.tagFor(MeasureUnit.class);
    private static final boolean debug = AppFlags.debugMode;

    private final String name;

    public static final MeasureUnit METRIC = new MeasureUnit("metric");
    public static final MeasureUnit IMPERIAL = new MeasureUnit("imperial");

    private MeasureUnit(String name) {
        this.name = name;
    }

    public static MeasureUnit fromLocale(Locale locale) {

        if(locale != null) {

            MeasureUnit toReturn;

            // Only the country is compared, so en_US and es_US map to imperial while en_GB or a
            // locale without a country maps to metric.
            if (Locale.US.getCountry().equals(locale.getCountry())) {
                  toReturn = MeasureUnit.IMPERIAL;
            } else {
                  toReturn = MeasureUnit.METRIC;
            }

            if(debug) {
                  LogHelper.logDebug(tag,"resolved locale " + locale
                              + " to system: " + toReturn.name);
            }

            return toReturn;

        } else {
            // A null locale is rejected rather than defaulted.
            throw new IllegalArgumentException("locale to MeasureUnit must be non null");
        }
    }

    public static MeasureUnit current() {
        return MeasureUnit.fromLocale(Locale.getDefault());
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == null || !(obj instanceof MeasureUnit)) {
            return false;
        } else {
            // Equal by name, consistent with hashCode below, which also derives from the name.
            return ((MeasureUnit)obj).name.equals(this.name);
        }
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result += 553;
        return result;
    }

    public static double convertFromMetric(MeasureUnit unit, double distance) {

        // Identity check: every unit other than METRIC, including null, is converted to miles.
        if(unit == MeasureUnit.METRIC) {
            return distance;
        } else {
            return kilometersToMiles(distance);
        }

    }

    public static double kilometersToMiles(double input) {
        final double miles_conversion = 1.609340f;
        // Divides kilometres by the miles factor, e.g. 10 km gives about 6.21 miles.
        return input / miles_conversion;
    }

}
