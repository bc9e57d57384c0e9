/*
 * Plays a scanner-style copy effect on a tall overlay that adds itself to a given container when
 * constructed. A start runs a loaded animation set together with a sound clip and, for content
 * taller than the screen, a slide up and back. Completion is counted down from two: the overlay
 * animation's end detaches it and counts once, and the content slide's end or cancel, or its
 * absence, counts the other. At zero the listener is told the copy finished. A start requested
 * before the first layout waits for onLayout and is then posted.
 */
package com.allalix.moves.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.allalix.moves.AppFlags;
import com.allalix.moves.R;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.util.SimpleAnimationListener;

import java.util.concurrent.atomic.AtomicInteger;

public class XeroxView extends LinearLayout {

    private static final String TAG = LogHelper.tagFor(XeroxView.class);
    private static final boolean LOCAL_LOGD = AppFlags.debugMode;

    private static final AccelerateDecelerateInterpolator sContentInterpolator =
            new AccelerateDecelerateInterpolator();

    private MediaPlayer mMediaPlayer;
    private View mContent;
    private AnimatorSet mContentAnimator;

    public static interface OnXeroxMachineListener {
        public void onCopyFinished();
    }

    private final Object mMux = new Object();

    private OnXeroxMachineListener mListener;

    private AnimationSet mXeroxAnimation;

    /**
     * Two completions are expected: the scan animation's end and the content animator's end or
     * cancel (counted at start when there is no content animator). The listener fires when the
     * count reaches 0.
     */
    AtomicInteger mAnimationCount = new AtomicInteger(2);

    /**
     * Set when a start is requested before the first layout; onLayout consumes it once sizes are
     * known.
     */
    private boolean mShouldStartAnimation;
    private boolean mLayoutCompleted;
    private boolean mIsDone;

    ViewGroup mContainer;

    private int mDisplayHeight;

    public XeroxView(Context context, ViewGroup container) {
        super(context);
        mContainer = container;
        init(context);
    }

    private void init(Context context) {

        LayoutInflater.from(context).inflate(R.layout.m_snippet_scanner, this, true);

        Resources res = getResources();

        final View top = findViewById(R.id.m_top);
        final View bottom = findViewById(R.id.m_bottom);

        mXeroxAnimation = (AnimationSet)
                AnimationUtils.loadAnimation(getContext(), R.anim.m_xerox_machine);
        mXeroxAnimation.setAnimationListener(mAnimationListener);

        DisplayMetrics dm = res.getDisplayMetrics();
        mDisplayHeight = dm.heightPixels;
        
        ViewGroup.LayoutParams params = top.getLayoutParams();
        // Top and bottom blocks each take one display height, edited on their existing params so
        // the pending layout uses them.
        params.height = mDisplayHeight;
        
        params = bottom.getLayoutParams();
        params.height = mDisplayHeight;

        int barHeight = res.getDimensionPixelSize(R.dimen.m_x_scanner_bar_height);
        // Display height, bar, display height: with a 1920-pixel display and a 40-pixel bar this
        // is 3880 pixels.
        int sumHeight = mDisplayHeight + barHeight + mDisplayHeight;

        LayoutParams xeroxParams =
                new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, sumHeight);

        setLayoutParams(xeroxParams);

        // Adding itself here means callers must not add the view again; the layout that follows
        // sets mLayoutCompleted.
        mContainer.addView(XeroxView.this);

        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        mLayoutCompleted = true;
        if (mShouldStartAnimation) {
            // Cleared first so a later relayout does not start a second run.
            mShouldStartAnimation = false;
            startAnimation(true);
        }
    }

    public boolean isDone() {
        synchronized (mMux) {
            return mIsDone;
        }
    }

    private Animation.AnimationListener mAnimationListener = new SimpleAnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {

            // The null check makes detaching happen only once.
            if (mContainer != null) {
                mContainer.removeView(XeroxView.this);
                mContainer = null;
            }

            if (0 == mAnimationCount.decrementAndGet()) {
                fireOnDone();
            }
        }
    };

    public void setListener(OnXeroxMachineListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consuming every touch keeps views beneath the overlay from reacting while it is shown.
        return true;
    }

    public void startAnimation() {

        mIsDone = false;

        if (mLayoutCompleted) {
            startAnimation(false);
        } else {
            mShouldStartAnimation = true;
        }
    }

    private void startAnimation(boolean afterLayout) {
        if (afterLayout) {


            // Posted so the start runs after the current layout pass rather than inside onLayout.
            post(new Runnable() {
                @Override
                public void run() {

                    startInternal();

                }
            });
        } else {

            startInternal();

        }
    }

    final void startInternal() {
        startSound();

        startContentAnimation();

        // This is View's startAnimation taking an Animation, not one of this class's overloads.
        startAnimation(mXeroxAnimation);
    }

    private void startSound() {
        if (mMediaPlayer != null) {
            // Releasing the previous player means a restart leaves at most one player active.
            mMediaPlayer.release();
        }
        mMediaPlayer =  MediaPlayer.create(getContext(), R.raw.scanner_4s);
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
                // Clears the field only if it still holds this player, since a restart may have
                // replaced it.
                if (mMediaPlayer == mp) {
                    mMediaPlayer = null;
                }
            }
        });
        mMediaPlayer.start();
    }

    final void fireOnDone() {
        if (LOCAL_LOGD) {
            LogHelper.logDebug(TAG, "xerox animation completed");
        }
        mIsDone = true;
        if (mListener != null) {
            mListener.onCopyFinished();
        }
    }

    private void initContentAnimation() {

        // An existing animator is kept, so only the first content passed here gets a slide built
        // for it.
        if (mContent != null && mContentAnimator == null) {

            // Relies on the content being laid out already; a height that fits the screen leaves
            // no animator.
            final int contentHeight = mContent.getHeight();
            int deviceHeight = getResources().getDisplayMetrics().heightPixels;
            
            if (contentHeight > deviceHeight) {
                // Negative: content 2400 tall on a 1920 screen gives -480, sliding up to reveal
                // its bottom and then back to 0.
                int offset = deviceHeight - contentHeight;

                mContentAnimator = new AnimatorSet();

                // slide up
                ObjectAnimator slideUp = new ObjectAnimator();
                slideUp.setStartDelay(1300);
                slideUp.setPropertyName("translationY");
                slideUp.setFloatValues(0.f, offset);
                slideUp.setDuration(1500);
                slideUp.setInterpolator(sContentInterpolator);

                // slide back DOWN
                ObjectAnimator slideDown = new ObjectAnimator();
                slideDown.setPropertyName("translationY");
                slideDown.setFloatValues(offset, 0.f);
                slideDown.setStartDelay(500);
                slideDown.setDuration(1100);
                slideDown.setInterpolator(sContentInterpolator);

                mContentAnimator.playSequentially(slideUp, slideDown);

                mContentAnimator.setTarget(mContent);
                mContentAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (0 == mAnimationCount.decrementAndGet()) {
                            fireOnDone();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                        if (0 == mAnimationCount.decrementAndGet()) {
                            fireOnDone();
                        }
                    }

                });
            }
        }
    }

    private void startContentAnimation() {

        if (mContentAnimator != null) {
            mContentAnimator.start();
        } else {
            // With no content slide, its count is taken now so the overlay animation's end alone
            // reaches zero.
            mAnimationCount.decrementAndGet();
        }
    }

    public void startAnimation(View animatedContent) {
        mContent = animatedContent;
        initContentAnimation();
        startAnimation();
    }

    public void cancelAnimation() {

        if (mContentAnimator != null) {
            // Cancelling the content animator runs its cancel listener, which counts down like an
            // end.
            mContentAnimator.cancel();
        }

        clearAnimation();

        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
}
