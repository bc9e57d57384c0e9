/*
 * Inflates the message prompt layout, exposing its text, action and close controls, and arranges
 * the dividers in the actions row to match which buttons are visible.
 */
package com.allalix.moves.ui.prompt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allalix.moves.R;

public class PromptMessageView extends LinearLayout {

    private TextView messageText;
    private TextView closeButton;
    private TextView actionButton;
    private LinearLayout actionsLayout;

    public PromptMessageView(Context context) {
        super(context);
        initViews();
    }

    public PromptMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PromptMessageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * The action and close controls are TextViews, not Buttons. actionsLayout stays private, so
     * dividers change only through setButtonsVisibility.
     */
    private void initViews() {
        inflate(getContext(), R.layout.m_view_prompt_message, this);

        messageText = (TextView)findViewById(R.id.m_prompt_text);
        actionButton = (TextView)findViewById(R.id.m_prompt_action);
        closeButton = (TextView)findViewById(R.id.m_prompt_close);

        actionsLayout = (LinearLayout)findViewById(R.id.m_prompt_actions);
    }

    public TextView getMessageText() {
        return messageText;
    }

    public TextView getCloseButton() {
        return closeButton;
    }

    public TextView getActionButton() {
        return actionButton;
    }

    /**
     * Takes View visibility constants and applies them before choosing dividers. The beginning
     * divider is used only when the action is VISIBLE and close is GONE or INVISIBLE. Any other
     * pair, such as both VISIBLE or the action hidden, falls to the middle setting.
     */
    public void setButtonsVisibility(int actionButtonVisibility, int closeButtonVisibility) {
        actionButton.setVisibility(actionButtonVisibility);
        closeButton.setVisibility(closeButtonVisibility);

        if ((actionButtonVisibility != View.VISIBLE) || (closeButtonVisibility == View.VISIBLE)) {
            // dividers between the buttons
            actionsLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        } else {
            // only the action button is shown: divider before it
            actionsLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_BEGINNING);
        }
    }

}
