/*
 * Wraps the beta dialog layout as a vertical LinearLayout, holding its icon, message text and two
 * buttons for the caller to fill in and wire up. The view sets no content or listeners itself.
 */
package com.allalix.moves.ui.prompt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allalix.moves.R;

public class PromptBetaDialogView extends LinearLayout {

    private ImageView iconView;
    private TextView messageView;
    private Button primaryButton;
    private Button secondaryButton;

    public PromptBetaDialogView(Context context) {
        super(context);
        initViews();
    }

    public PromptBetaDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PromptBetaDialogView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Passing this as the root attaches the layout's children directly to this view, which the
        // findViewById calls below rely on.
        inflate(getContext(), R.layout.m_view_prompt_beta_dialog, this);

        setOrientation(LinearLayout.VERTICAL);

        iconView = (ImageView)findViewById(R.id.m_prompt_icon);

        messageView = (TextView)findViewById(R.id.m_prompt_dialog_description);

        // These button ids are shared with PromptDialogView's layout, and each lookup is scoped to
        // this view's own children.
        primaryButton = (Button)findViewById(R.id.m_prompt_dialog_primary_button);
        secondaryButton = (Button)findViewById(R.id.m_prompt_dialog_secondary_button);
    }

    public ImageView getIconView() {
        return iconView;
    }

    public TextView getMessageView() {
        return messageView;
    }

    public Button getPrimaryButton() {
        return primaryButton;
    }

    public Button getSecondaryButton() {
        return secondaryButton;
    }
}
