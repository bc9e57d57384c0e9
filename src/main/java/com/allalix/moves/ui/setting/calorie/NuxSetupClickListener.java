/*
 * Handles the introduction page's setup button by asking the host activity, cast to
 * FragmentHostActivity, to show the personal details page.
 */
package com.allalix.moves.ui.setting.calorie;

import android.view.View;

import com.allalix.moves.base.FragmentHostActivity;

class NuxSetupClickListener implements View.OnClickListener {

    final CalorieNuxFragment owner;

    NuxSetupClickListener(CalorieNuxFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        ((FragmentHostActivity) owner.getActivity()).showFragment("personal_details");
    }
}
