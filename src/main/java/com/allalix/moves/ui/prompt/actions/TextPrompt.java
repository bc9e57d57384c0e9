/*
 * Shows the alert's message as plain text with no buttons, timers or listeners; nothing here
 * removes the prompt.
 */
package com.allalix.moves.ui.prompt.actions;

import android.content.Context;
import android.view.View;

import com.allalix.moves.alert.Alert;
import com.allalix.moves.ui.prompt.PromptControllerFragment;
import com.allalix.moves.ui.prompt.PromptPart;
import com.allalix.moves.ui.prompt.view.PromptTextView;

public class TextPrompt extends PromptPart {
    @Override
    public View createView(Context context) {
        return createTextView(context);
    }
    
    @Override
    public void bindView(PromptControllerFragment fragment, Alert prompt, View view) {
        // The cast selects the typed overload below rather than recursing into this method.
        bindView(fragment, prompt, (PromptTextView)view);
    }
    
    public PromptTextView createTextView(Context context) {
        return new PromptTextView(context);
    }
    
    public void bindView(final PromptControllerFragment fragment, final Alert prompt, PromptTextView view) {
        // prompt must be non-null here, since its message is read directly.
        view.getMessageView().setText(prompt.message);
    }
}
