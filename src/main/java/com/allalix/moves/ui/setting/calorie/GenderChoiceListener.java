/*
 * Saves the gender picked in the dialog as a one-letter code, refreshes its summary and closes the
 * dialog.
 */
package com.allalix.moves.ui.setting.calorie;

import android.content.DialogInterface;

class GenderChoiceListener implements DialogInterface.OnClickListener {

    final CaloriePersonalDetailsFragment owner;

    GenderChoiceListener(CaloriePersonalDetailsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 0 = female; 1 = male
        owner.profile.setGender(which == 0 ? "f" : "m");
        // The stored codes "f" and "m" are what showGenderDialog reads back to check a row.
        owner.refreshSummary("gender");
        dialog.dismiss();
    }
}
