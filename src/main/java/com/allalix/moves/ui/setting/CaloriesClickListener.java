/*
 * Click listener that opens CaloriePersonalDetailsActivity from the settings fragment's context
 * and reports the click as handled.
 */
package com.allalix.moves.ui.setting;

import android.content.Intent;
import android.support.v7.preference.Preference;

import com.allalix.moves.ui.setting.calorie.CaloriePersonalDetailsActivity;

class CaloriesClickListener implements Preference.OnPreferenceClickListener {

    final NormalPreferenceFragment fragment;

    CaloriesClickListener(NormalPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // fragment.context is only set in the fragment's onCreate, so this relies on the click
        // arriving after that.
        Intent caloriesIntent = new Intent(fragment.context, CaloriePersonalDetailsActivity.class);
        fragment.context.startActivity(caloriesIntent);
        return true;
    }
}
