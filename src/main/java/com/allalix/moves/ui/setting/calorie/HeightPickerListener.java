/*
 * Saves the feet and inches chosen in the imperial height dialog when OK is pressed, then
 * refreshes the height summary.
 */
package com.allalix.moves.ui.setting.calorie;

import android.content.DialogInterface;
import android.widget.NumberPicker;

class HeightPickerListener implements DialogInterface.OnClickListener {

    final CaloriePersonalDetailsFragment owner;
    final NumberPicker feetPicker, inchesPicker;

    HeightPickerListener(CaloriePersonalDetailsFragment owner, NumberPicker feetPicker,
                         NumberPicker inchesPicker) {
        this.owner = owner;
        this.feetPicker = feetPicker;
        this.inchesPicker = inchesPicker;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The pickers are read at click time, giving their current values; which is ignored
        // because only the OK button uses this listener.
        final HeightValue height = new HeightValue(feetPicker.getValue(), inchesPicker.getValue());
        owner.profile.setHeight(height);
        owner.refreshSummary("height");
    }
}
