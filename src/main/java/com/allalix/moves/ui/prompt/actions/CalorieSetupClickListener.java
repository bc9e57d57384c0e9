/*
 * Handles the setup button of the calorie upsell prompt. It logs a setup click, marks the upsell
 * dismissed in the shared UserAttributes store, opens the calorie personal details screen and
 * removes the alert.
 */
package com.allalix.moves.ui.prompt.actions;

import android.content.Context;
import android.view.View;

import com.allalix.moves.alert.Alert;
import com.allalix.moves.log.TimingTracker;
import com.allalix.moves.ui.prompt.PromptControllerFragment;
import com.allalix.moves.ui.setting.calorie.CaloriePersonalDetailsActivity;

class CalorieSetupClickListener implements View.OnClickListener {
    final CalorieUpsellPrompt owner;
    final PromptControllerFragment fragment;
    final Alert item;

    CalorieSetupClickListener(CalorieUpsellPrompt owner,PromptControllerFragment fragment,Alert item) {
        this.owner = owner;
        this.fragment = fragment;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        TimingTracker.recordStep("calorieNux", "click", "setup");

        // The upsell is marked dismissed before the new screen opens, so taking the setup path
        // also counts as having handled the upsell.
        owner.store.dismissCalorieUpsell();
        Context context = fragment.getContext();
        context.startActivity(CaloriePersonalDetailsActivity.createIntent(context));
        fragment.dismissPrompt(item);
    }
}
