/*
 * Shows the alert's own message and removes it five seconds later through EphemeralRunnable, which
 * also marks the summary as pulled down.
 */
package com.allalix.moves.ui.prompt.actions;

import android.content.Context;
import android.view.View;

import com.allalix.moves.alert.Alert;
import com.allalix.moves.ui.prompt.PromptControllerFragment;
import com.allalix.moves.ui.prompt.PromptPart;
import com.allalix.moves.ui.prompt.view.PromptEphemeralView;

public class EphemeralPrompt extends PromptPart {
    @Override
    public View createView(Context context) {
        return createEphemeralView(context);
    }
    
    @Override
    public void bindView(PromptControllerFragment fragment, Alert prompt, View view) {
        // The cast selects the typed overload below rather than recursing into this method.
        bindView(fragment, prompt, (PromptEphemeralView)view);
    }
    
    public PromptEphemeralView createEphemeralView(Context context) {
        return new PromptEphemeralView(context);
    }
    
    public void bindView(final PromptControllerFragment fragment, final Alert prompt, PromptEphemeralView view) {
        // prompt must be non-null here, since its message is read directly.
        view.getMessageView().setText(prompt.message);
        
        // 5000 ms, longer than the 3000 ms used by the calendar and summary intro prompts.
        view.postDelayed(new EphemeralRunnable(this,fragment,prompt), 5000L);
    }
}
