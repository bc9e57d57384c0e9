package com.allalix.moves.ui.summary;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.allalix.moves.R;

/**
 * A circle view for use in the Label Bubble widget
 */
public class BubbleCircleView extends FrameLayout {

    private ShapeDrawable background;
    private ImageView spinner;
    private AnimatorSet spinnerAnimation;
    /**
     * Last laid-out width in pixels. It is 0 until the first layout, which picks the small
     * spinner.
     */
    private int width;

    /**
     * Constructors
     */
    
    public BubbleCircleView(Context context) {
        super(context);
        init(context);
    }

    public BubbleCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BubbleCircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Initialize
     * 
     * @param context  - the context to load resources from
     */
    private void init(Context context){
        background = new ShapeDrawable(new OvalShape());
        this.setBackgroundDrawable(background);

        spinner = new ImageView(context);
        spinner.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Starts fully transparent. startSpinner fades it in and stopSpinner fades it back out.
        spinner.setAlpha(0.0f);
        this.addView(spinner);
    }

    /**
     * onLayout override
     * 
     * When the layout is calculated, set the height of the circle equal to its 
     * width, so as to keep the ratio 1:1, and pick the spinner image for that width
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        width = this.getWidth();
        // Runs on every layout pass, so the drawable's intrinsic size follows each new width.
        background.setIntrinsicHeight(width);
        background.setIntrinsicWidth(width);

        // Picked again on each layout, so the spinner image follows width changes.
        spinner.setImageResource(getSpinnerImageResource());
    }

    /**
     * Set the color of the circle to the given color
     * 
     * @param color  - the color to set the circle to
     */
    public void setColor(int color){
        // Only the paint color changes. invalidate() makes the circle redraw in the new color.
        background.getPaint().setColor(color);
        this.invalidate();
    }

    /**
     * Start the spinner animation
     */
    public void startSpinner(){
        //STOP (if running)
        spinner.clearAnimation();
        if (spinnerAnimation != null) {
            spinnerAnimation.cancel();
        }

    	//SHOW
    	ObjectAnimator showAnimation = ObjectAnimator.ofFloat(spinner, View.ALPHA, 0.0f, 1.0f);
    	// Fades in over 100 ms while the rotation below starts at the same moment.
    	showAnimation.setDuration(100);
    	
    	//SPIN
        ObjectAnimator rotateAnimation = ObjectAnimator.ofFloat(spinner, View.ROTATION, 0.0f, 360.0f);
        // One full turn per second, repeated without end.
        rotateAnimation.setDuration(1000);
        rotateAnimation.setRepeatCount(ObjectAnimator.INFINITE);
        rotateAnimation.setRepeatMode(ObjectAnimator.RESTART);

        //SHOW AND SPIN
        AnimatorSet set = new AnimatorSet();
        set.playTogether(showAnimation, rotateAnimation);
        set.start();
        spinnerAnimation = set;
    }

    /**
     * Stop the spinner animation
     */
    public void stopSpinner(){
        //STOP (if running)
        spinner.clearAnimation();
        if (spinnerAnimation != null) {
            spinnerAnimation.cancel();
            spinnerAnimation = null;
        }

        //HIDE
        ObjectAnimator hideAnimation = ObjectAnimator.ofFloat(spinner, View.ALPHA, 1.0f, 0.0f);
        // Fades out over 300 ms, slower than the 100 ms fade-in.
        hideAnimation.setDuration(300);
        AnimatorSet hideSet = new AnimatorSet();
        hideSet.play(hideAnimation);
        hideSet.start();
        spinnerAnimation = hideSet;
    }

    /**
     * Get the spinner image resource that matches the width of the circle view
     * 
     * @return  Integer - the image resource
     */
    private int getSpinnerImageResource(){
        // Width in pixels picks the image: up to 310 small, 311–420 medium, 421–530 large, above
        // that huge. A 400 px circle gets medium.
        return width <= 310 ? R.drawable.m_loading_indicator_small
                : width <= 420 ? R.drawable.m_loading_indicator_medium
                : width <= 530 ? R.drawable.m_loading_indicator_large 
                : R.drawable.m_loading_indicator_huge;
    }
}
