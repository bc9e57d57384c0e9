/*
 * Builds and wires the use-of-time nux prompt on a PromptBetaDialogView. createView supplies that
 * view, and bindView casts back to it, so a view from any other source fails the cast. Binding
 * starts the useOfTimeNux timing session and logs an impression. It then shows the clock icon, the
 * alert's message and the turn-on and not-now labels, and attaches the two listeners, which record
 * their clicks in that same session.
 */
package com.allalix.moves.ui.prompt.actions;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.allalix.moves.R;
import com.allalix.moves.alert.Alert;
import com.allalix.moves.log.TimingTracker;
import com.allalix.moves.ui.prompt.PromptControllerFragment;
import com.allalix.moves.ui.prompt.PromptPart;
import com.allalix.moves.ui.prompt.view.PromptBetaDialogView;

public class UseOfTimeNuxPrompt extends PromptPart {
    @Override
    public View createView(Context ctx) {
        return createBetaDialogView(ctx);
    }

    @Override
    public void bindView(PromptControllerFragment prompter, Alert prompt, View view) {
        bindBetaDialog(prompter, prompt, (PromptBetaDialogView) view);
    }

    public PromptBetaDialogView createBetaDialogView(Context ctx) {
        return new PromptBetaDialogView(ctx);
    }

    public void bindBetaDialog(
            PromptControllerFragment controller, Alert prompt, PromptBetaDialogView dialog) {
        TextView message = dialog.getMessageView();
        ImageView icon = dialog.getIconView();
        Button primary = dialog.getPrimaryButton();
        Button secondary = dialog.getSecondaryButton();

        // This runs on every bind, so binding the same alert again calls startSession again and
        // logs another impression.
        TimingTracker.startSession("useOfTimeNux");
        TimingTracker.recordStep("useOfTimeNux", "impression", "prompt");

        icon.setVisibility(View.VISIBLE);
        icon.setImageResource(R.drawable.m_clock);

        message.setText(prompt.message);
        primary.setText(R.string.m_use_of_time_upsell_turn_on);
        secondary.setText(R.string.m_use_of_time_upsell_not_now);

        primary.setOnClickListener(new UseOfTimeTurnOnListener(this, controller, prompt));
        secondary.setOnClickListener(new UseOfTimeNuxNotNowListener(this, controller, prompt));
    }
}
