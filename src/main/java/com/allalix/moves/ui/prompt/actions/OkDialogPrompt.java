/*
 * Shows the alert message above an OK button whose handler, OkDialogClickListener, disables it and
 * dismisses the prompt. The dismissable flag of the alert is not consulted here.
 */
package com.allalix.moves.ui.prompt.actions;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.allalix.moves.alert.Alert;
import com.allalix.moves.ui.prompt.PromptControllerFragment;
import com.allalix.moves.ui.prompt.PromptPart;
import com.allalix.moves.ui.prompt.view.PromptOkDialogView;

public class OkDialogPrompt extends PromptPart {
    @Override
    public View createView(Context context) {
        return createOkDialogView(context);
    }
    
    @Override
    public void bindView(PromptControllerFragment fragment, Alert prompt, View view) {
        // The cast selects the typed overload below rather than recursing into this method.
        bindView(fragment, prompt, (PromptOkDialogView)view);
    }
    
    public PromptOkDialogView createOkDialogView(Context context) {
        return new PromptOkDialogView(context);
    }
    
    public void bindView(final PromptControllerFragment fragment, final Alert prompt, PromptOkDialogView view) {
        TextView messageView = view.getMessageView();
        Button okButton = view.getOkButton();
        
        // prompt must be non-null here, since its message is read directly.
        messageView.setText(prompt.message);
        
        // Handler gets the button so it can disable it on the first tap.
        okButton.setOnClickListener(new OkDialogClickListener(this,okButton,fragment,prompt));
    }
}
