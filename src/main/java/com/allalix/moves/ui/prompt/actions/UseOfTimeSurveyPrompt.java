/*
 * Builds and wires the use-of-time survey prompt on a PromptDialogView. Binding reads the campaign
 * id and action URL from the alert's payload and picks the image and text by the id's prefix. It
 * then attaches answer and not-now listeners that carry those values. Both listeners disable the
 * two buttons through disableButtons and mark the campaign seen through the shared profileStore.
 */
package com.allalix.moves.ui.prompt.actions;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.allalix.moves.R;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.alert.Alert;
import com.allalix.moves.ui.prompt.PromptControllerFragment;
import com.allalix.moves.ui.prompt.PromptPart;
import com.allalix.moves.ui.prompt.view.PromptDialogView;

public class UseOfTimeSurveyPrompt extends PromptPart {
    /**
     * Fetched once when the class is initialized and shared by both survey listeners.
     */
    static final ProfileStore profileStore = ProfileStore.getInstance();

    @Override
    public View createView(Context ctx) {
        return createDialogView(ctx);
    }

    @Override
    public void bindView(PromptControllerFragment fragment, Alert alert, View view) {
        // The view must be the PromptDialogView from createView, or the cast throws.
        bindDialog(fragment, alert, (PromptDialogView) view);
    }

    public PromptDialogView createDialogView(Context ctx) {
        return new PromptDialogView(ctx);
    }

    public void bindDialog(PromptControllerFragment controller, Alert prompt, PromptDialogView dialog) {
        ImageView image = dialog.getImageView();
        TextView text = dialog.getMessageView();
        Button answerButton = dialog.getPrimaryButton();
        Button notNowButton = dialog.getSecondaryButton();

        // Each value is null when the alert has no payload or the payload lacks it, and the
        // listeners receive them unchanged.
        String campaignID = optExtra(prompt, "id");
        String actionURL = optExtra(prompt, "actionURL");

        // For example, an id of useOfTimeSurveyBeta2 takes this branch and shows the clock image.
        // An id of useOfTimeSurveyHoldout7 takes the next branch and hides the image. A null or
        // any other id shows the alert's own message and leaves the image as it was.
        if (campaignID != null && campaignID.startsWith("useOfTimeSurveyBeta")) {
            image.setImageResource(R.drawable.m_clock);
            image.setVisibility(View.VISIBLE);
            text.setText(R.string.m_use_of_time_survey);
        } else if (campaignID != null && campaignID.startsWith("useOfTimeSurveyHoldout")) {
            image.setVisibility(View.GONE);
            text.setText(R.string.m_use_of_time_survey_holdout);
        } else {
            text.setText(prompt.message);
        }

        answerButton.setText(R.string.m_use_of_time_upsell_answer);
        answerButton.setOnClickListener(new UseOfTimeSurveyAnswerListener(
                this, answerButton, notNowButton, controller, prompt, actionURL, campaignID));
        notNowButton.setText(R.string.m_use_of_time_upsell_not_now);
        notNowButton.setOnClickListener(new UseOfTimeSurveyNotNowListener(
                this, answerButton, notNowButton, controller, prompt, campaignID));
    }

    @Nullable
    private static String optExtra(Alert alert, String key) {
        // A missing payload and a missing key both give null.
        return alert.payload != null ? alert.payload.optString(key, null) : null;
    }

    void disableButtons(Button answer, Button notNow) {
        answer.setEnabled(false);
        notNow.setEnabled(false);
    }
}
