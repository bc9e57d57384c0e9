/*
 * Shows a loading prompt: a vertical LinearLayout filled from its layout, exposing the progress
 * bar and message text so the caller can set the message and control the indicator.
 */
package com.allalix.moves.ui.prompt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allalix.moves.R;

public class PromptLoadingView extends LinearLayout {

    private ProgressBar progressBar;
    private TextView messageView;

    public PromptLoadingView(Context context) {
        super(context);
        initViews();
    }

    public PromptLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PromptLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Every constructor runs the same sequence: inflate into this view, set vertical orientation,
     * then look up the two children by id.
     */
    private void initViews() {
        inflate(getContext(), R.layout.m_view_prompt_loading, this);

        setOrientation(LinearLayout.VERTICAL);

        progressBar = (ProgressBar)findViewById(R.id.m_prompt_loading_indicator);
        messageView = (TextView)findViewById(R.id.m_prompt_loading_message);
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public TextView getMessageView() {
        return messageView;
    }
}
