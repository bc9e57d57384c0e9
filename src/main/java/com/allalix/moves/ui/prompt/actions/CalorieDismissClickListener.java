/*
 * Handles the dismiss button of the calorie upsell prompt. It logs a notNow click, records the
 * dismissal through the owner's UserAttributes store, and removes the alert.
 */
package com.allalix.moves.ui.prompt.actions;

import android.view.View;

import com.allalix.moves.alert.Alert;
import com.allalix.moves.log.TimingTracker;
import com.allalix.moves.ui.prompt.PromptControllerFragment;

class CalorieDismissClickListener implements View.OnClickListener {
    final CalorieUpsellPrompt owner;
    final PromptControllerFragment fragment;
    final Alert item;

    CalorieDismissClickListener(CalorieUpsellPrompt owner,PromptControllerFragment fragment, Alert item) {
        this.owner = owner;
        this.fragment = fragment;
        this.item = item;

    }

    @Override
    public void onClick(View view) {
        TimingTracker.recordStep("calorieNux", "click", "notNow");

        // The setup button makes the same store call, so either choice marks the upsell as
        // dismissed.
        owner.store.dismissCalorieUpsell();
        fragment.dismissPrompt(item);
    }
}
