package com.allalix.moves;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.allalix.moves.ui.setting.calorie.HeightValue;
import com.allalix.moves.util.UnitConverter;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores gender, birth year, weight and height in their own preferences file, together with a
 * dirty flag for server sync. Unset numbers read as -1 and an unset gender reads as null.
 */
public class UserAttributes {
    private static volatile UserAttributes instance;

    private final Context context = MovesApplication.getContext();
    private final SharedPreferences prefs =
            context.getSharedPreferences("moves_user_attributes", 0);
    /**
     * One editor is shared by every setter. Each apply() writes whatever has been put on it so
     * far.
     */
    private final SharedPreferences.Editor editor = prefs.edit();

    /**
     * Get the singleton instance of this user attribute manager.
     * @return the manager instance
     */
    public static UserAttributes getInstance() {
        // Same double-checked creation as the other managers: the lock is taken only while no
        // instance exists.
        if (instance == null) {
            synchronized (UserAttributes.class) {
                if (instance == null) {
                    instance = new UserAttributes();
                }
            }
        }
        return instance;
    }

    private UserAttributes() {}

    /**
     * Remove all user attribute data from the device.
     */
    public void clear() {
        // Also clears the dirty flag, the NUX flag and the upsell flag.
        editor.clear().apply();
    }

    /**
     * Tell whether or not the user has viewed the calorie attributes NUX.
     * @return {@code true} if it has been seen; {@code false} otherwise
     * @see #markCalorieNuxCompleted()
     */
    public boolean isCalorieNuxCompleted() {
        return prefs.getBoolean("attributes.completedCalorieNux", false);
    }

    /**
     * Mark that the calorie attributes NUX has been viewed.
     * @see #isCalorieNuxCompleted()
     */
    public void markCalorieNuxCompleted() {
        editor.putBoolean("attributes.completedCalorieNux", true).apply();
    }

    /**
     * Determine whether an upsell should be shown to the user regarding the calorie information
     * feature.
     * @return whether it should be shown
     * @see #dismissCalorieUpsell()
     */
    public boolean shouldShowCalorieUpsell() {
        ProfileStore profile = ProfileStore.getInstance();
        // Shown from day 3 of use, while calories are off, until dismissed. A missing flag counts
        // as not dismissed.
        return profile.getDaysSinceFirstUse() >= 3 && !profile.isCalorieEnabled()
                && prefs.getBoolean("attributes.showCalorieUpsell", true);
    }

    /**
     * Dismisses the calorie information feature upsell.
     * <p>After this method is called, it is guaranteed that {@link #shouldShowCalorieUpsell()}
     * will return {@code false} for all time.
     * @see #shouldShowCalorieUpsell()
     */
    public void dismissCalorieUpsell() {
        editor.putBoolean("attributes.showCalorieUpsell", false).apply();
    }

    /**
     * Gets whether or not calories should be displayed before steps in segment details.
     * @return true if calories should be displayed before steps, false if they should be displayed
     * after steps.
     * @see #setDisplayCalorieFirst(boolean)
     */
    public boolean isDisplayCalorieFirst() {
        return prefs.getBoolean("attributes.displayCalorieFirst", false);
    }

    /**
     * @param displayCalorieFirst true if calories should be displayed before steps in segment
     *                            details.
     * @see #isDisplayCalorieFirst()
     */
    public void setDisplayCalorieFirst(boolean displayCalorieFirst) {
        editor.putBoolean("attributes.displayCalorieFirst", displayCalorieFirst).apply();
    }


    /**
     * Set the year of the user's birth.
     * @param year the year to set
     * @see #getBirthYear()
     */
    public void setBirthYear(int year) {
        editor.putInt("attributes.birthYear", year).apply();
        // Each attribute setter marks the data dirty. updateFromJson clears the flag after
        // applying server values.
        markDirty();
    }

    /**
     * Get the birth year of the user.
     * @return the user's birth year, or {@code -1} if the year has not been set
     */
    public int getBirthYear() {
        return prefs.getInt("attributes.birthYear", -1);
    }

    /**
     * Set the gender of the user.
     * @param gender the gender value to set
     * @see #getGender()
     */
    public void setGender(String gender) {
        editor.putString("attributes.gender", gender).apply();
        markDirty();
    }

    /**
     * Get the user's gender.
     * @return the gender, or {@code null} if the gender has not been set
     */
    @Nullable
    public String getGender() {
        return prefs.getString("attributes.gender", null);
    }

    @Nullable
    public String getGenderLabel() {
        String gender = getGender();
        // Only "f" gives the female label; any other non-null value gives the male label.
        return gender == null ? null : gender.equals("f") ?
                context.getString(R.string.m_preferences_calories_gender_option_female) :
                context.getString(R.string.m_preferences_calories_gender_option_male);
    }

    /**
     * Set the user's weight.
     * @param weight the user's weight, in grams (not milligrams)
     * @see #getWeightGrams()
     */
    public void setWeightGrams(int weight) {
        editor.putInt("attributes.weightGrams", weight).apply();
        markDirty();
    }

    /**
     * Get the user's weight.
     * @return the user's weight in grams, or {@code -1} if it has not been set
     */
    public int getWeightGrams() {
        return prefs.getInt("attributes.weightGrams", -1);
    }

    /**
     * Set the user's weight.
     * @param weight the user's weight, in kilograms
     * @see #getWeightKg()
     * @see #setWeightGrams(int)
     * @see #getWeightGrams()
     */
    public void setWeightKg(int weight) {
        // Stored in grams, so 70 kg becomes 70000.
        setWeightGrams(weight * 1000);
        markDirty();
    }

    /**
     * Get the user's weight.
     * @return the user's weight in kilograms, or {@code -1} if it has not been set
     */
    public int getWeightKg() {
        int grams = getWeightGrams();
        // Integer division truncates: 70999 g reads back as 70 kg.
        return grams == -1 ? -1 : grams / 1000;
    }

    /**
     * Set the user's weight using the preferred units.
     * @param weight the user's weight value in lbs.
     * @see #getWeightInPreferredUnits()
     */
    public void setWeightInPreferredUnits(int weight) {
        // The argument is always converted from pounds, whatever the unit setting; storage stays
        // in grams.
        editor.putInt("attributes.weightGrams", UnitConverter.poundsToGrams(weight)).apply();
        markDirty();
    }

    /**
     * Get the user's weight using the preferred units.
     * @return the weight value or {@code -1} if not set
     */
    public int getWeightInPreferredUnits() {
        int weightGrams = prefs.getInt("attributes.weightGrams", -1);
        // -1 is passed through unconverted so it still means "not set".
        return weightGrams == -1 ? weightGrams : UnitConverter.gramsToPounds(weightGrams);
    }

    /**
     * Set the user's height in centimeters.
     * @param height height in cm
     * @see #getHeightCm()
     * @see #setHeight(HeightValue)
     * @see #getHeight()
     */
    public void setHeightCm(int height) {
        editor.putInt("attributes.heightCm", height).apply();
        markDirty();
    }

    /**
     * Get the user's height in centimeters.
     * @return the user's height in centimeters, or {@code -1} if it has not been set
     */
    public int getHeightCm() {
        return prefs.getInt("attributes.heightCm", -1);
    }

    /**
     * Set the user's height using a {@link HeightValue}.
     * @param height the height value
     * @see #getHeightCm()
     */
    public void setHeight(HeightValue height) {
        editor.putInt("attributes.heightCm", UnitConverter.heightToCentimeters(height)).apply();
        markDirty();
    }

    /**
     * Get the user's height as a {@link HeightValue}.
     * @return the height value, or {@code null} if it has not been set
     */
    public HeightValue getHeight() {
        int cm = prefs.getInt("attributes.heightCm", -1);
        // An unset height gives null rather than converting -1.
        return cm == -1 ? null : UnitConverter.centimetersToHeight(cm);
    }

    /**
     * Determines whether the attribute data has changed since last communicated with the server.
     * @return {@code true} if it is; {@code false} otherwise
     */
    public boolean isDirty() {
        return prefs.getBoolean("attributes.areDirty", false);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // With a null gender the key is left out, because JSONObject.put with a null value removes
        // the mapping. Unset numbers are sent as -1.
        json.put("gender", getGender());
        json.put("birthYear", getBirthYear());
        json.put("weight", getWeightGrams());
        json.put("height", getHeightCm());
        return json;
    }

    public void updateFromJson(JSONObject json) throws JSONException {
        // An empty object changes nothing and leaves the dirty flag as it was. Otherwise each key
        // present overwrites the local value and missing keys keep theirs.
        if (json.length() != 0) {
            if (json.has("gender")) {
                setGender(json.getString("gender"));
            }
            if (json.has("birthYear")) {
                setBirthYear(json.getInt("birthYear"));
            }
            if (json.has("weight")) {
                setWeightGrams(json.getInt("weight"));
            }
            if (json.has("height")) {
                setHeightCm(json.getInt("height"));
            }
            // Must run after the setters, since each setter marks the data dirty again.
            clearDirty();
        }
    }

    public boolean isComplete() {
        // All four fields must be set; 0 counts as a set value.
        return getWeightGrams() != -1 && getHeightCm() != -1
                && getGender() != null && getBirthYear() != -1;
    }

    public String getSummary() {
        boolean metric = ProfileStore.getInstance().isMetricSystem();
        Context c = MovesApplication.getContext();
        if (metric) {
            return c.getString(R.string.m_preferences_calories_metric_summary_format,
                    getGenderLabel(), getBirthYear(), getHeightCm(), getWeightKg());
        }
        // Without a height, the imperial summary shows 0 feet 0 inches.
        HeightValue height = getHeight();
        return c.getString(R.string.m_preferences_calories_imperial_summary_format,
                getGenderLabel(), getBirthYear(), height != null ? height.getFeet() : 0,
                height != null ? height.getInches() : 0, getWeightInPreferredUnits());
    }

    /**
     * Get the estimated calories burned per second.
     * <p>This is based on Mifflin's formula for calorie burden.
     * @return the calories per second
     */
    public double getCaloriesPerSecond() {
        String gender = getGender();
        if (gender == null) {
            // Only a missing gender returns -1. Callers that need every field present can check
            // isComplete() first.
            return -1;
        }
        // based on kg and cm
        double weight = 0.001 * getWeightGrams();
        double height = getHeightCm();
        double age = getAge();
        // Daily calories are 10·kg + 6.25·cm − 5·age, plus 5 for "m" or minus 161 for any other
        // value. Example: male, 70 kg, 175 cm, age 30 gives 700 + 1093.75 − 150 + 5 = 1648.75.
        double cpd = weight * 10 + height * 6.25 - age * 5 + (gender.equals("m") ? 5 : -161);
        // 86400 seconds per day, so 1648.75 gives about 0.0191 per second.
        return cpd / 86400;
    }

    /**
     * Fractional age is the year difference plus the elapsed share of the current year; the
     * birthday itself is not used. Example: a difference of 30 on day 73 of a 365-day year gives
     * 30.2. getActualMaximum returns 366 in leap years.
     */
    private double getAge() {
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - getBirthYear();
        int day = now.get(Calendar.DAY_OF_YEAR);
        int days = now.getActualMaximum(Calendar.DAY_OF_YEAR);
        return age + (double) day / days;
    }

    private void markDirty() {
        editor.putBoolean("attributes.areDirty", true).apply();
    }

    private void clearDirty() {
        editor.putBoolean("attributes.areDirty", false).apply();
    }
}
