/*
 * Shows a message with a resume action button and an optional close button. bindView sets one
 * listener on each, and both listeners get both buttons so either tap disables the pair before
 * dismissing. Only the resume listener starts ResumeTask.
 */
package com.allalix.moves.ui.prompt.actions;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.allalix.moves.R;
import com.allalix.moves.alert.Alert;
import com.allalix.moves.ui.prompt.PromptControllerFragment;
import com.allalix.moves.ui.prompt.PromptPart;
import com.allalix.moves.ui.prompt.view.PromptMessageView;

public class ResumePrompt extends PromptPart {
    @Override
    public View createView(Context context) {
        return createMessageView(context);
    }
    
    @Override
    public void bindView(PromptControllerFragment fragment, Alert prompt, View view) {
        // The cast selects the typed overload below rather than recursing into this method.
        bindView(fragment, prompt, (PromptMessageView)view);
    }
    
    public PromptMessageView createMessageView(Context context) {
        return new PromptMessageView(context);
    }
    
    public void bindView(final PromptControllerFragment fragment, final Alert prompt, PromptMessageView view) {
        TextView messageText = view.getMessageText();
        TextView closeButton = view.getCloseButton();
        TextView actionButton = view.getActionButton();
        
        messageText.setText(prompt.message);
        // Action button always shown; close button shown only when the alert is dismissable, while
        // its listener is attached either way.
        view.setButtonsVisibility(View.VISIBLE, prompt.dismissable ? View.VISIBLE : View.GONE);
        
        // Label is set here, so the shared message view gets a resume caption for this prompt.
        actionButton.setText(R.string.m_alert_bar_action_resume);
        actionButton.setOnClickListener(new ResumeActionClickListener(this,actionButton,closeButton,fragment,prompt));
        closeButton.setOnClickListener(new ResumeCloseClickListener(this,actionButton,closeButton,fragment,prompt));
    }
}
