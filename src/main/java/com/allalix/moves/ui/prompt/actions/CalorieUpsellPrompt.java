/*
 * Shows a two-button dialog that invites the user to set up calorie tracking. bindView starts the
 * calorieNux timing session, logs an impression, and sets the message and both button labels. It
 * then attaches the setup and dismiss listeners. Both listeners reach the UserAttributes singleton
 * through the store field to record that the upsell was dismissed.
 */
package com.allalix.moves.ui.prompt.actions;

import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import com.allalix.moves.R;
import com.allalix.moves.UserAttributes;
import com.allalix.moves.alert.Alert;
import com.allalix.moves.log.TimingTracker;
import com.allalix.moves.ui.prompt.PromptControllerFragment;
import com.allalix.moves.ui.prompt.PromptPart;
import com.allalix.moves.ui.prompt.view.PromptDialogView;

public class CalorieUpsellPrompt extends PromptPart<PromptDialogView> {
    /**
     * Read once from the singleton when the prompt is constructed, then shared with both click
     * listeners through their owner reference.
     */
    final UserAttributes store = UserAttributes.getInstance();

    @Override
    public PromptDialogView createView(Context context) {
        return new PromptDialogView(context);
    }

    @Override
    public void bindView(PromptControllerFragment owner, Alert item, PromptDialogView view) {
        TextView messageView = view.getMessageView();
        Button positiveButton = view.getPrimaryButton();
        Button negativeButton = view.getSecondaryButton();

        TimingTracker.startSession("calorieNux");
        TimingTracker.recordStep("calorieNux", "impression", "prompt");

        messageView.setText(item.message);

        positiveButton.setText(R.string.m_calories_upsell_setup_button_text);
        negativeButton.setText(R.string.m_calories_upsell_dismiss_button_text);

        positiveButton.setOnClickListener(new CalorieSetupClickListener(this, owner, item));

        negativeButton.setOnClickListener(new CalorieDismissClickListener(this, owner, item));
    }
}
