/*
 * Answer handler for the use-of-time survey prompt. It disables both buttons through the owner,
 * dismisses the prompt and opens SurveyActivity for actionUrl. It also marks the campaign surveyId
 * as seen in the shared ProfileStore, saving asynchronously.
 */
package com.allalix.moves.ui.prompt.actions;

import android.view.View;
import android.widget.Button;

import com.allalix.moves.ui.phone.SurveyActivity;
import com.allalix.moves.ui.prompt.PromptControllerFragment;
import com.allalix.moves.alert.Alert;

class UseOfTimeSurveyAnswerListener implements View.OnClickListener {
    final UseOfTimeSurveyPrompt owner;
    final Button answer;
    final Button notNow;
    final PromptControllerFragment fragment;
    final Alert prompt;
    final String actionUrl;
    final String surveyId;

    UseOfTimeSurveyAnswerListener(
            UseOfTimeSurveyPrompt owner, Button answer, Button notNow,
            PromptControllerFragment controller, Alert prompt,
            String action, String id) {
        this.owner = owner;
        this.answer = answer;
        this.notNow = notNow;
        this.fragment = controller;
        this.prompt = prompt;
        this.actionUrl = action;
        this.surveyId = id;
    }

    @Override
    public void onClick(View v) {
        owner.disableButtons(answer, notNow);
        fragment.dismissPrompt(prompt);
        fragment.startActivity(SurveyActivity.surveyIntent(actionUrl));
        // The seen mark is written right after the survey is launched, so it is stored even if the
        // user leaves the survey unanswered.
        UseOfTimeSurveyPrompt.profileStore.markCampaignSeen(surveyId).saveAsync();
    }
}
