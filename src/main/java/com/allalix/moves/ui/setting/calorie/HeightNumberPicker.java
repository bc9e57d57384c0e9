/*
 * Applies a dimension-resource text size to the text field that NumberPicker creates internally.
 */
package com.allalix.moves.ui.setting.calorie;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.allalix.moves.R;

/**
 * NumberPicker whose text field takes its text size from a dimension resource
 */
public class HeightNumberPicker extends NumberPicker {

    public HeightNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addView(View child) {
        // NumberPicker adds its child views during its own constructor, so overriding each addView
        // overload catches the text field whichever overload is used.
        super.addView(child);
        styleEditText(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        styleEditText(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        styleEditText(child);
    }

    /**
     * Only EditText children change; the pixel size from getDimensionPixelSize is applied with
     * COMPLEX_UNIT_PX so it is not scaled a second time.
     */
    private void styleEditText(View child) {
        if (child instanceof EditText) {
            ((EditText) child).setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.m_height_picker_text_size));
        }
    }
}
