package com.allalix.moves.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

import com.allalix.moves.R;

/**
 * Text view that auto adjusts text size to fit within the view.
 */
public class AutofitTextView extends TextView {
    // Minimum text size for this text view
    private float mMinTextSizePx;
    
    /**
     * Scaled by scaledDensity, so the minimum follows the user's font size setting; e.g. 8 at 2.0
     * gives 16 px.
     */
    private static final int DEFAULT_MIN_TEXT_DP = 8;
    
    // Maximum text size for this text view
    private float mMaxTextSizePx;
    
    // Minimum ratio at which to measure difference
    private static final float DEFAULT_PRECISION = 0.5f;
    
    // Precision to measure difference
    private float mPrecision;
    
    private final TextPaint mPaint = new TextPaint();
    private OnTextSizeChangeListener mOnTextSizeChangeListener;
    private Resources mResources;
    private DisplayMetrics mDisplayMetrics;
    private TextPaint mTextPaint;
    
    public AutofitTextView(Context context) {
        super(context);
        init(context, null, 0);
    }
    
    public AutofitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }
    
    public AutofitTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }
    
    private void init(Context context, AttributeSet set, int defStyle) {
        mResources = getResources();
        mDisplayMetrics = mResources.getDisplayMetrics();
        mTextPaint = getPaint();
        final float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        
        // Use standard 8 dp min text size
        mMinTextSizePx = DEFAULT_MIN_TEXT_DP * scaledDensity;
        // Max text size is initially set to the current size
        mMaxTextSizePx = getTextSize();
        // Use default precision
        mPrecision = DEFAULT_PRECISION;
        
        // Load attributes: index 0 is the minimum text size, index 1 the precision
        if (set != null) {
            TypedArray a = context.obtainStyledAttributes(set, R.styleable.AutofitTextView,
                    defStyle, 0);
            // The dimension is rounded to whole pixels; the 8 dp default applies when the
            // attribute is absent.
            mMinTextSizePx = a.getDimensionPixelSize(0, (int) mMinTextSizePx);
            mPrecision = a.getFloat(1, mPrecision);
            a.recycle();
        }
    }
    
    /**
     * @return the mMinTextSizePx
     */
    public float getMinTextSizePx() {
        return mMinTextSizePx;
    }
    
    /**
     * @param minTextSizePx the mMinTextSizePx to set
     */
    public void setMinTextSizePx(int minTextSizePx) {
        mMinTextSizePx = minTextSizePx;
    }
    
    /**
     * @return the mMaxTextSizePx
     */
    public float getMaxTextSizePx() {
        return mMaxTextSizePx;
    }
    
    /**
     * @param mMaxTextSizePx the mMaxTextSizePx to set
     */
    public void setMaxTextSizePx(float mMaxTextSizePx) {
        // Setters take effect on the next refit; they do not resize the current text.
        this.mMaxTextSizePx = mMaxTextSizePx;
    }
    
    /**
     * @return the mPrecision
     */
    public float getPrecision() {
        return mPrecision;
    }
    
    /**
     * @param mPrecision the mPrecision to set
     */
    public void setPrecision(float mPrecision) {
        this.mPrecision = mPrecision;
    }
    
    /**
     * @param mOnTextSizeChangeListener the mOnTextSizeChangeListener to set
     */
    public void setOnTextSizeChangeListener(OnTextSizeChangeListener mOnTextSizeChangeListener) {
        this.mOnTextSizeChangeListener = mOnTextSizeChangeListener;
    }
    
    /**
     * Resize the text size to fit the given width
     */
    private void refitText(int width) {
        // Skips views not yet laid out, where the width is still 0.
        if (width <= 0) return;
        // Fits the content width only; e.g. 300 px wide with 16 px padding each side targets 268.
        int targetWidth = width - getPaddingLeft() - getPaddingRight();
        float hi = mMaxTextSizePx;
        float lo = mMinTextSizePx;
        // Update mPaint reference
        mPaint.set(this.getPaint());
        // Tries the maximum first and searches only when it does not fit, so short text keeps the
        // maximum size.
        mPaint.setTextSize(hi);
        if (measureTextWidth() > targetWidth) {
            hi = computeBestTextSize(targetWidth, lo, hi);
        }
        final float currentSize = this.getTextSize();
        // Changes smaller than mPrecision are ignored, so the measure passes triggered by
        // setTextSize settle instead of resizing again.
        if (Math.abs(currentSize - hi) >= mPrecision) {
            this.setTextSize(TypedValue.COMPLEX_UNIT_PX, hi);
            if (mOnTextSizeChangeListener != null) mOnTextSizeChangeListener.onTextSizeChanged(
                    currentSize, hi);
        }
    }
    
    /*
     * Binary search to find the best size for the text
     */
    private float computeBestTextSize(float targetWidth, float lo, float hi) {
        // Halves the range until it is narrower than mPrecision; e.g. 16 to 48 px at 0.5 takes 7
        // steps.
        while ((hi - lo) >= mPrecision) {
            float size = (hi + lo) / 2;
            // With pixel units applyDimension returns size unchanged.
            mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, size,
                    mDisplayMetrics));
            float w = measureTextWidth();
            // An exact fit moves both bounds to size, which ends the search.
            if (w >= targetWidth) {
                hi = size;
            }
            if (w <= targetWidth) {
                lo = size;
            }
        }
        // Use lo so that we undershoot rather than overshoot
        return lo;
    }
    
    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before,
            final int after) {
        super.onTextChanged(text, start, before, after);
        // The width is 0 before first layout, so text set earlier is fitted later in
        // onSizeChanged.
        refitText(this.getWidth());
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            refitText(w);
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // An UNSPECIFIED spec can give size 0, in which case refitting is skipped.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int parentWidth = widthSize;
        refitText(parentWidth);
    }
    
    /**
     * Measures the width of the current text with the fitting paint; spanned text is measured as
     * the sum of its laid-out line widths.
     */
    public float measureTextWidth() {
        float text_width;
        CharSequence spanned = getText();
        if ((spanned instanceof SpannableString) || (spanned instanceof SpannedString)) {
            StaticLayout layout = new StaticLayout(spanned, mPaint, mDisplayMetrics.widthPixels,
                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            int linecount = layout.getLineCount();
            text_width = 0;
            for (int i = 0; i < linecount; i++) {
                text_width += layout.getLineWidth(i);
            }
        } else {
            text_width = mPaint.measureText(spanned.toString());
        }
        return text_width;
    }
    
    /**
     * For binding with {@link AutofitTextView}.
     */
    public interface OnTextSizeChangeListener {
        public void onTextSizeChanged(float oldSize, float newSize);
    }
    
}
