package com.allalix.moves.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * Network image view that draws the icons it loads at a given size in dips. Images set from
 * resources keep their own size.
 */
public class VolleyImageView extends NetworkImageView {

    /** Size in dips of loaded icons; 0 leaves them as they come. */
    private int iconsSizeDip;

    public VolleyImageView(Context context) {
        super(context);
    }

    public VolleyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VolleyImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setIconsSizeDip(int sizeDip) {
        iconsSizeDip = sizeDip;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        if (bitmap != null && iconsSizeDip > 0) {
            int size = Math.round(iconsSizeDip * getResources().getDisplayMetrics().density);
            if (bitmap.getWidth() != size || bitmap.getHeight() != size) {
                bitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
            }
        }
        super.setImageBitmap(bitmap);
    }
}
