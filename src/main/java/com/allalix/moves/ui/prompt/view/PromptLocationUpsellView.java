/*
 * Builds the location upsell prompt from its layout inside a FrameLayout and exposes the message
 * text, close button and action button. Clicks and text are left to the caller.
 */
package com.allalix.moves.ui.prompt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.allalix.moves.R;

public class PromptLocationUpsellView extends FrameLayout {

    private TextView messageView;
    private ImageButton closeButton;
    private Button actionButton;

    public PromptLocationUpsellView(Context context) {
        super(context);
        initViews();
    }

    public PromptLocationUpsellView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PromptLocationUpsellView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * A FrameLayout has no orientation, so unlike the LinearLayout prompt views nothing is set
     * here, and the inflated children keep the positions the layout gives them.
     */
    private void initViews() {
        inflate(getContext(), R.layout.m_view_prompt_location_upsell, this);

        messageView = (TextView)findViewById(R.id.m_location_upsell_text);
        closeButton = (ImageButton)findViewById(R.id.m_location_upsell_close);
        actionButton = (Button)findViewById(R.id.m_location_upsell_button);
    }

    public TextView getMessageView() {
        return messageView;
    }

    public ImageButton getCloseButton() {
        return closeButton;
    }

    public Button getActionButton() {
        return actionButton;
    }
}
