/*
 * Holds the generic prompt dialog: a vertical LinearLayout filled from its own layout, with an
 * image, a message and primary and secondary buttons exposed through getters for the caller to
 * populate and handle.
 */
package com.allalix.moves.ui.prompt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allalix.moves.R;

public class PromptDialogView extends LinearLayout {

    private ImageView imageView;
    private TextView messageView;
    private Button primaryButton;
    private Button secondaryButton;

    /**
     * All constructors funnel into initViews, so the getters return the inflated children no
     * matter how the view was created.
     */
    public PromptDialogView(Context context) {
        super(context);
        initViews();
    }

    public PromptDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PromptDialogView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.m_view_prompt_dialog, this);

        setOrientation(LinearLayout.VERTICAL);

        // The lookups run after inflation; if run earlier they would find nothing and leave the
        // fields null.
        imageView = (ImageView)findViewById(R.id.m_prompt_dialog_icon);

        messageView = (TextView)findViewById(R.id.m_prompt_dialog_message);

        primaryButton = (Button)findViewById(R.id.m_prompt_dialog_primary_button);
        secondaryButton = (Button)findViewById(R.id.m_prompt_dialog_secondary_button);
    }

    public ImageView getImageView() {
        return imageView;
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
