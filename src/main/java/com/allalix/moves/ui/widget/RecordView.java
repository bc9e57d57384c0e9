/*
 * Banner showing whether a record is all-time or monthly. Its content is clipped to a rounded
 * rectangle, and a reflection image can be swept across it by an animation. The text child is
 * found only after inflation, and the clip path is rebuilt on every size change. On each draw,
 * onDraw either clips or, the first time, switches the view to a software layer, depending on the
 * canvas and platform level.
 */
package com.allalix.moves.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.allalix.moves.AppFlags;
import com.allalix.moves.R;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.ui.model.RecordsModel;
import com.allalix.moves.util.SimpleAnimationListener;

/**
 * Displays an all-time or monthly record for an activity type.
 */
public class RecordView extends FrameLayout {
    
    private static final String TAG = LogHelper.tagFor(RecordView.class);
    private static final boolean LOCAL_LOGD = AppFlags.debugMode;
    private static final Paint NO_PAINT = null;
    
    private TextView mText;
    private Animation mAnimation;
    /**
     * Set once the view has moved to a software layer, so later draws take the clipping branch.
     */
    private boolean mIsHardwareAccelerationDisabled;
    private Path mClipPath;
    private float mCornerRadius;
    
    /**
     * Created lazily by animateReflection, and removed from this view each time its animation
     * ends.
     */
    ImageView mReflectionImage;
    
    public RecordView(Context context) {
        super(context);
        init();
    }
    
    public RecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public RecordView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    private void init() {
        mClipPath = new Path();
        mCornerRadius = getResources().getDimensionPixelSize(R.dimen.m_record_corner_radius);
    }
    
    public void setText(String text) {
        mText.setText(text);
    }
    
    /**
     * Sets the text for this record based on {@link RecordsModel.ActivityRecord#type}.
     * 
     * @param record the activity record for which to display the record of
     */
    public void setRecord(RecordsModel.ActivityRecord record) {
        // -1 means no reflection animation is scheduled.
        setRecord(record, -1);
    }
    
    /**
     * Sets the text for this record based on {@link RecordsModel.ActivityRecord#type}.
     * 
     * @param record the activity record for which to display the record of
     */
    public void setRecord(RecordsModel.ActivityRecord record, long animationDelayMillis) {
        if (LOCAL_LOGD) LogHelper.logDebug(TAG, "setRecords: " + record);
        final int resId;
        // type 1 is an all-time record, type 2 a monthly one
        if (record.type == RecordsModel.RECORD_TYPE_ALL_TIME) {
            resId = R.string.m_record_text_all_time;
            mText.setText(resId);
        } else if (record.type == RecordsModel.RECORD_TYPE_MONTHLY) {
            resId = R.string.m_record_text_monthly;
            mText.setText(resId);
        } else {
            // Unknown types hide the view and leave the text as it was; the delayed reflection
            // below is still posted if a delay was given.
            setVisibility(GONE);
        }
        if (animationDelayMillis != -1) {
            this.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateReflection();
                }
            }, animationDelayMillis);
        }
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // mText is set only here, so setText and setRecord need the view inflated from a layout
        // holding a child with id m_text.
        mText = (TextView) this.findViewById(R.id.m_text);
    }
    
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Each resize rebuilds the path from 0,0 to the new width and height, with mCornerRadius
        // on every corner.
        mClipPath.reset();
        mClipPath.addRoundRect(new RectF(0, 0, width, height), mCornerRadius, mCornerRadius,
                Path.Direction.CW);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        if (LOCAL_LOGD) LogHelper.logDebug(TAG, "onDraw, canvas is hw accel: "
                + canvas.isHardwareAccelerated() + ", mIsHardwareAccelerationDisabled: "
                + mIsHardwareAccelerationDisabled);
        // Clips on software canvases and from API 18 on, where canvas.clipPath also works with
        // hardware acceleration.
        if (mIsHardwareAccelerationDisabled || !canvas.isHardwareAccelerated()
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (LOCAL_LOGD) LogHelper.logDebug(TAG, "clipping, canvas is hardware accel: "
                    + canvas.isHardwareAccelerated());
            // Intersects the rounded path with the current clip, keeping the view bounds.
            canvas.clipPath(mClipPath);
            super.onDraw(canvas);
            return;
        }
        if (LOCAL_LOGD) LogHelper.logDebug(TAG,
                "disabling hardware acceleration and drawing without clipping");
        // On an older hardware canvas, this frame is drawn without clipping and the view then
        // moves to a software layer, so the next draw clips.
        super.onDraw(canvas);
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, NO_PAINT);
        mIsHardwareAccelerationDisabled = true;
        return;
    }
    
    public void animateReflection() {
        final Context c = getContext();
        // The image and animation are built once; the image takes the view's size at that first
        // call and keeps it.
        if (mAnimation == null) {
            mReflectionImage = new ImageView(c);
            mReflectionImage.setImageResource(R.drawable.m_record_banner_reflection);
            mReflectionImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getWidth(), getHeight());
            mReflectionImage.setLayoutParams(params);
            mAnimation = AnimationUtils.loadAnimation(c, R.anim.m_record_animation);
            mAnimation.setAnimationListener(new SimpleAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Detaching the image here is why the parent check below re-adds it on the
                    // next call.
                    RecordView.this.removeView(mReflectionImage);
                };
            });
        }
        if (mReflectionImage.getParent() == null) {
            this.addView(mReflectionImage);
        }
        mReflectionImage.setVisibility(View.VISIBLE);
        mReflectionImage.startAnimation(mAnimation);
    }
    
}
