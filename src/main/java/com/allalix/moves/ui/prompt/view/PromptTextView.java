/*
 * Shows a text prompt that can be dismissed by swiping down. Every touch event goes to a
 * GestureDetectorCompat driven by SwipeDismissGestureListener, which reads this view's
 * swipeDismissListener field. The listener is called when a fling passes distance and velocity
 * thresholds taken from dimension resources.
 */
package com.allalix.moves.ui.prompt.view;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allalix.moves.R;

public class PromptTextView extends LinearLayout {

    private TextView messageView;
    private GestureDetectorCompat gestureDetector;

    /**
     * Package-private so SwipeDismissGestureListener can read it. When it is null, a qualifying
     * swipe is consumed but nobody is notified.
     */
    SwipeDismissListener swipeDismissListener;

    public PromptTextView(Context context) {
        super(context);
        initViews();
    }

    public PromptTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PromptTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        Context context = getContext();
        Resources resources = getResources();

        // Both thresholds are dimension resources converted to whole pixels, so they scale with
        // screen density.
        int minYDistance = resources.getDimensionPixelSize(R.dimen.m_swipe_min_y_distance);
        int minYVelocity = resources.getDimensionPixelSize(R.dimen.m_swipe_threshold_y_velocity);

        inflate(context, R.layout.m_view_prompt_text, this);

        setOrientation(LinearLayout.VERTICAL);

        messageView = (TextView)findViewById(R.id.m_text_message);

        gestureDetector = new GestureDetectorCompat(context, new SwipeDismissGestureListener(this, minYDistance, minYVelocity));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Since the listener's onDown returns true, every gesture is claimed from its first touch,
        // and the later fling reaches the detector.
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Registers a callback to be invoked when the user swipes to dismiss the view.
     */
    public void setOnSwipeDismissListener(@Nullable SwipeDismissListener swipeDismissListener) {
        this.swipeDismissListener = swipeDismissListener;
    }

    public TextView getMessageView() {
        return messageView;
    }

}
