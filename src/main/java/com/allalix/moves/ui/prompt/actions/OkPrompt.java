/*
 * Shows a single-button dialog with the alert's message. It attaches a MapNuxOkClickListener to
 * the OK button, passing it this prompt, the button, the controller and the alert.
 */
package com.allalix.moves.ui.prompt.actions;

import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import com.allalix.moves.alert.Alert;
import com.allalix.moves.ui.prompt.PromptControllerFragment;
import com.allalix.moves.ui.prompt.PromptPart;
import com.allalix.moves.ui.prompt.view.PromptOkDialogView;

public class OkPrompt extends PromptPart<PromptOkDialogView> {

    @Override
    public PromptOkDialogView createView(Context context) {
        return new PromptOkDialogView(context);
    }

    @Override
    public void bindView(PromptControllerFragment fragment, Alert item, PromptOkDialogView view) {
        TextView messageView = view.getMessageView();
        Button okButton = view.getOkButton();

        messageView.setText(item.message);

        okButton.setOnClickListener(new MapNuxOkClickListener(this, okButton, fragment, item));
    }
}
