/*
 * Bridges a single-choice dialog to an IntSelectionListener by mapping the clicked row to its
 * number.
 */
package com.allalix.moves.ui.setting.calorie;

import android.content.DialogInterface;

class ChoiceItemListener implements DialogInterface.OnClickListener {

    final CaloriePersonalDetailsFragment owner;
    final IntSelectionListener listener;
    final int[] values;

    ChoiceItemListener(CaloriePersonalDetailsFragment owner, IntSelectionListener listener, int[] values) {
        this.owner = owner;
        this.listener = listener;
        this.values = values;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which indexes values, which is built from the same range as the list labels.
        listener.onValuePicked(values[which]);
        dialog.dismiss();
    }
}
