/*
 * Shows a plain text alert with an optional close button handled by MessageCloseListener; the
 * action button is always hidden.
 */
package com.allalix.moves.ui.prompt.actions;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.allalix.moves.alert.Alert;
import com.allalix.moves.ui.prompt.PromptControllerFragment;
import com.allalix.moves.ui.prompt.PromptPart;
import com.allalix.moves.ui.prompt.view.PromptMessageView;

public class MessagePrompt extends PromptPart {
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
        
        messageText.setText(prompt.message);
        // Action button hidden; close button shown only when the alert is dismissable, while its
        // listener below is attached either way.
        view.setButtonsVisibility(View.GONE, prompt.dismissable ? View.VISIBLE : View.GONE);
        
        // Handler gets the close button so it can disable it on the first tap.
        closeButton.setOnClickListener(new MessageCloseListener(this,closeButton,fragment,prompt));
    }
}
