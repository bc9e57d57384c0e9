/*
 * Inflates the ephemeral prompt layout, with its check image and message, into a vertical
 * LinearLayout and hands both views to the caller through getters.
 */
package com.allalix.moves.ui.prompt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allalix.moves.R;

public class PromptEphemeralView extends LinearLayout {

    private ImageView checkImageView;
    private TextView messageView;

    public PromptEphemeralView(Context context) {
        super(context);
        initViews();
    }

    public PromptEphemeralView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PromptEphemeralView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Every constructor calls this. Inflation with this as root must come before the lookups,
     * which search this view's children for the two ids.
     */
    private void initViews() {
        inflate(getContext(), R.layout.m_view_prompt_ephemeral, this);

        setOrientation(LinearLayout.VERTICAL);

        checkImageView = (ImageView)findViewById(R.id.m_ephemeral_check);
        messageView = (TextView)findViewById(R.id.m_ephemeral_message);
    }

    public ImageView getCheckImageView() {
        return checkImageView;
    }

    public TextView getMessageView() {
        return messageView;
    }
}
