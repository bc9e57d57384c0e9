/*
 * Wraps a single-button OK dialog: a vertical LinearLayout inflated from its layout, exposing the
 * message text and the OK button for the caller to fill and handle.
 */
package com.allalix.moves.ui.prompt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allalix.moves.R;

public class PromptOkDialogView extends LinearLayout {

    private TextView messageView;
    private Button okButton;

    public PromptOkDialogView(Context context) {
        super(context);
        initViews();
    }

    public PromptOkDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PromptOkDialogView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Orientation is set before inflating here, the reverse of most sibling views. Either order
     * gives the same result because both run before the view is laid out.
     */
    private void initViews() {
        setOrientation(LinearLayout.VERTICAL);

        inflate(getContext(), R.layout.m_view_prompt_ok_dialog, this);

        messageView = (TextView)findViewById(R.id.m_prompt_ok_dialog_message);

        okButton = (Button)findViewById(R.id.m_prompt_ok_dialog_button);
    }

    public TextView getMessageView() {
        return messageView;
    }

    public Button getOkButton() {
        return okButton;
    }
}
