/*
 * Shows an alert whose message is HTML with tappable links, an accept button that
 * HtmlActionClickListener handles, and a close button shown only for dismissable alerts.
 */
package com.allalix.moves.ui.prompt.actions;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.allalix.moves.R;
import com.allalix.moves.alert.Alert;
import com.allalix.moves.ui.prompt.PromptControllerFragment;
import com.allalix.moves.ui.prompt.PromptPart;
import com.allalix.moves.ui.prompt.view.PromptMessageView;
import com.allalix.moves.util.TextLinkMovement;

public class HtmlMessagePrompt extends PromptPart {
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
        TextView actionButton = view.getActionButton();
        
        // Html.fromHtml turns the markup into styled Spanned text; the links only respond to taps
        // because of the movement method set next.
        Spanned htmlMessage = Html.fromHtml(prompt.message);
        messageText.setText(htmlMessage);
        // The movement method is built for the hosting activity, so fragment must be attached when
        // binding.
        messageText.setMovementMethod(TextLinkMovement.forActivity(fragment.getActivity()));
        // The first argument always shows the action button; the second shows the close button
        // only when the alert is dismissable.
        view.setButtonsVisibility(View.VISIBLE, prompt.dismissable ? View.VISIBLE : View.GONE);
        
        actionButton.setText(R.string.m_alert_bar_action_accept);
        // Handler gets the button itself so it can disable it on the first tap.
        actionButton.setOnClickListener(new HtmlActionClickListener(this,actionButton,fragment,prompt));
    }
}
