/*
 * Converts whole-number weights between grams and pounds, and heights between centimetres and feet
 * plus inches, rounding each result to the nearest integer.
 */
package com.allalix.moves.util;

import com.allalix.moves.ui.setting.calorie.HeightValue;

public class UnitConverter {

    private static final float POUNDS_TO_GRAMS = 453.59238F;

    public static int gramsToPounds(int grams) {
        return Math.round(grams / POUNDS_TO_GRAMS);
    }

    public static int poundsToGrams(int pounds) {
        return Math.round(pounds * POUNDS_TO_GRAMS);
    }

    private static final float INCHES_TO_CM = 2.54F;
    private static final float FEET_TO_CM = 30.48F;

    public static int heightToCentimeters(HeightValue value) {
        return Math.round(FEET_TO_CM * value.getFeet() + INCHES_TO_CM * value.getInches());
    }

    /**
     * Rounds to whole inches before splitting into feet and inches. For example, 180 cm is 70.87
     * inches, rounded to 71, which gives 5 feet 11 inches.
     */
    public static HeightValue centimetersToHeight(int centimeters) {
        int inches = Math.round(centimeters / INCHES_TO_CM);
        return new HeightValue(inches / 12, inches % 12);
    }

}
