package com.allalix.moves.ui.summary;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Scales the text size relative to the paint's current size and shifts the baseline to match.
 */
class RelativeScaleSpan extends MetricAffectingSpan {
    final BubbleView bubble;
	public float scale;
	
	public RelativeScaleSpan(final BubbleView bubble, float scale) {
        this.bubble = bubble;
		this.scale = scale;
	}
	
    @Override
    public void updateDrawState(TextPaint ds) {
        final float size = ds.getTextSize();
        // For example, size 40 and scale 0.5 give 20. The baseline then moves by 20 minus the new
        // descent.
        final float newSize = scale * size;
        ds.setTextSize(newSize);
        // shift the baseline by the size difference
        float shift = (int)(size - newSize) - ds.descent();
        ds.baselineShift = (int)(ds.baselineShift - shift);
    }

    @Override
    public void updateMeasureState(TextPaint ds) {
        // ensure draw and measure calculations are equal
        updateDrawState(ds);
    }
}
