/*
 * Not-now handler for the use-of-time survey prompt. It disables both buttons through the owner,
 * dismisses the prompt, and marks the campaign surveyId as seen in the shared ProfileStore with an
 * asynchronous save. It matches the answer listener except that no survey opens, so declining and
 * answering both leave the campaign marked as seen.
 */
package com.allalix.moves.ui.prompt.actions;

import android.view.View;
import android.widget.Button;

import com.allalix.moves.ui.prompt.PromptControllerFragment;
import com.allalix.moves.alert.Alert;

class UseOfTimeSurveyNotNowListener implements View.OnClickListener {
    final UseOfTimeSurveyPrompt owner;
    final Button answer;
    final Button notNow;
    final PromptControllerFragment fragment;
    final Alert prompt;
    final String surveyId;

    UseOfTimeSurveyNotNowListener(
            UseOfTimeSurveyPrompt owner, Button answer, Button notNow,
            PromptControllerFragment controller, Alert prompt, String id) {
        this.owner = owner;
        this.answer = answer;
        this.notNow = notNow;
        this.fragment = controller;
        this.prompt = prompt;
        this.surveyId = id;
    }

    @Override
    public void onClick(View v) {
        owner.disableButtons(answer, notNow);
        fragment.dismissPrompt(prompt);
        UseOfTimeSurveyPrompt.profileStore.markCampaignSeen(surveyId).saveAsync();
    }
}
