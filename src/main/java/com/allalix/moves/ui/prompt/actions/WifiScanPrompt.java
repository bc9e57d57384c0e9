/*
 * Builds and wires the Wi-Fi scan prompt on a PromptMessageView, laid out like the email
 * verification prompt: the alert's message, a settings action and an optional close button. Both
 * listeners receive the same action and close buttons, so either click disables the pair before
 * the prompt is dismissed.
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

public class WifiScanPrompt extends PromptPart {
    @Override
    public View createView(Context ctx) {
        return createWifiMessageView(ctx);
    }

    @Override
    public void bindView(PromptControllerFragment controller, Alert prompt, View view) {
        bindWifiMessage(controller, prompt, (PromptMessageView) view);
    }

    public PromptMessageView createWifiMessageView(Context ctx) {
        return new PromptMessageView(ctx);
    }

    public void bindWifiMessage(
            PromptControllerFragment controller, final Alert prompt, PromptMessageView view) {
        TextView message = view.getMessageText();
        TextView close = view.getCloseButton();
        TextView action = view.getActionButton();

        message.setText(prompt.message);
        // The close button appears only for a dismissable alert, so a non-dismissable prompt can
        // be left only through its settings action.
        view.setButtonsVisibility(View.VISIBLE, prompt.dismissable ? View.VISIBLE : View.GONE);
        action.setText(R.string.m_alert_bar_action_settings);
        action.setOnClickListener(new WifiScanClickListener(this, action, close, controller, prompt));
        close.setOnClickListener(new WifiCloseListener(this, action, close, controller, prompt));
    }
}
