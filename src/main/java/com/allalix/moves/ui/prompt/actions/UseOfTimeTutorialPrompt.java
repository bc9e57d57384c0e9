/*
 * Builds and wires the use-of-time tutorial prompt on a PromptOkDialogView. Binding shows the
 * alert's message and attaches UseOfTimeTutorialOkClickListener to the single OK button, passing
 * that button in so the listener can disable it.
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

public class UseOfTimeTutorialPrompt extends PromptPart {
    @Override
    public View createView(Context ctx) {
        return createOkDialogView(ctx);
    }

    @Override
    public void bindView(PromptControllerFragment fragment, Alert alert, View view) {
        // bindView expects the view made by createView; any other view type makes the cast throw.
        bindOkDialog(fragment, alert, (PromptOkDialogView) view);
    }

    public PromptOkDialogView createOkDialogView(Context ctx) {
        return new PromptOkDialogView(ctx);
    }

    public void bindOkDialog(PromptControllerFragment controller, Alert prompt, PromptOkDialogView dialog) {
        TextView text = dialog.getMessageView();
        Button okButton = dialog.getOkButton();

        text.setText(prompt.message);
        okButton.setOnClickListener(new UseOfTimeTutorialOkClickListener(this, okButton, controller, prompt));
    }
}
