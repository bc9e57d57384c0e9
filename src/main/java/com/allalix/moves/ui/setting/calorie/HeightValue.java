package com.allalix.moves.ui.setting.calorie;

/**
 * An imperial height in whole feet and inches. UnitConverter converts it to and from centimeters.
 */
public final class HeightValue {

    private final int feet;
    private final int inches;

    public HeightValue(int feet, int inches) {
        this.feet = feet;
        this.inches = inches;
    }

    public int getFeet() {
        return feet;
    }

    public int getInches() {
        return inches;
    }
}
