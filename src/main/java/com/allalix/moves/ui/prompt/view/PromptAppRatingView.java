/*
 * Inflates the app-rating prompt layout into a vertical LinearLayout and exposes its close button
 * and three rating buttons. It attaches no listeners, so the owner wires up clicks through the
 * getters.
 */
package com.allalix.moves.ui.prompt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.allalix.moves.R;

public class PromptAppRatingView extends LinearLayout {

    private ImageButton closeButton;
    private ImageButton angryButton;
    private ImageButton mehButton;
    private ImageButton happyButton;

    /**
     * Each of the three constructors ends in initViews, so the child views exist whether the view
     * is built in code or inflated from XML.
     */
    public PromptAppRatingView(Context context) {
        super(context);
        initViews();
    }

    public PromptAppRatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PromptAppRatingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        setOrientation(LinearLayout.VERTICAL);

        inflate(getContext(), R.layout.m_view_prompt_app_rating, this);

        // findViewById searches the just-inflated children. An id absent from the layout would
        // leave the field, and its getter, null.
        closeButton = (ImageButton)findViewById(R.id.m_app_rating_close);
        angryButton = (ImageButton)findViewById(R.id.m_app_rating_bad);
        mehButton = (ImageButton)findViewById(R.id.m_app_rating_soso);
        happyButton = (ImageButton)findViewById(R.id.m_app_rating_good);
    }

    public ImageButton getCloseButton() {
        return closeButton;
    }

    public ImageButton getAngryButton() {
        return angryButton;
    }

    public ImageButton getMehButton() {
        return mehButton;
    }

    public ImageButton getHappyButton() {
        return happyButton;
    }
}
