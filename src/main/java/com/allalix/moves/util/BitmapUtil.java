package com.allalix.moves.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.allalix.moves.AppFlags;
import com.allalix.moves.log.LogHelper;

public class BitmapUtil {

    private static final String logTag = LogHelper.tagFor(BitmapUtil.class);

    private static final boolean debugEnabled = AppFlags.debugMode;

    /**
     * Copies the bitmap pixel by pixel, keeping alpha and flipping each color channel, so red 200
     * becomes 55. The original is left unchanged. Exceptions are logged and give null.
     */
    public static Bitmap invertColors(Bitmap original) {
        try {
            Bitmap inverted = Bitmap.createBitmap(original.getWidth(), original.getHeight(),
                    original.getConfig());

            for (int y = 0, height = original.getHeight(); y < height; y++) {
                for (int x = 0, width = original.getWidth(); x < width; x++) {
                    int pixel = original.getPixel(x, y);
                    inverted.setPixel(x, y, Color.argb(Color.alpha(pixel), 255 - Color.red(pixel),
                            255 - Color.green(pixel), 255 - Color.blue(pixel)));
                }
            }

            return inverted;
        } catch (Exception e) {
            LogHelper.logError(logTag, "inverting bitmap failed, returning null", e);
        }
        return null;
    }

    /**
    * Copies the center of the original bitmap into a bitmap of the given size with
    * rounded corners. If an exception happens, null is returned.
    *
    * @param original The bitmap to copy from.
    * @param dstWidth The width of the resulting bitmap.
    * @param dstHeight The height of the resulting bitmap.
    * @param radius The corner radius, at most half of the width and height.
    * @return The rounded bitmap or null if the conversion failed.
    */
   public static Bitmap createRoundedBitmap(Bitmap original, int dstWidth, int dstHeight, int radius) {
       try {
           Bitmap output = Bitmap.createBitmap(dstWidth, dstHeight, original.getConfig());

           if (original != null && output != null) {
               Canvas canvas = new Canvas(output);

               // The radius is clamped to half of each side. A 100x60 output with radius 40 ends
               // up with radius 30.
               if (radius > dstWidth / 2) {
                   radius = dstWidth / 2;
               }

               if (radius > dstHeight / 2) {
                   radius = dstHeight / 2;
               }

               final int color = 0xff424242;
               final Paint paint = new Paint();
               final Rect rect = new Rect(0, 0, dstWidth, dstHeight);
               final RectF rectF = new RectF(rect);

               // take the centered part of the original that fits the output size
               int x = (original.getWidth() - dstWidth) / 2;
               int y = (original.getHeight() - dstHeight) / 2;
               final Rect srcRect = new Rect(x, y, x + dstWidth, y + dstHeight);

               paint.setAntiAlias(true);

               // The canvas starts fully transparent, so the corners outside the rounded shape
               // stay clear.
               canvas.drawARGB(0, 0, 0, 0);
               // This fill color is replaced by the bitmap in the next draw. Only its coverage
               // acts as the mask.
               paint.setColor(color);
               canvas.drawRoundRect(rectF, radius, radius, paint);

               // draw the original only where the rounded rectangle was painted
               paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
               canvas.drawBitmap(original, srcRect, rect, paint);
           }

           return output;
       } catch (Exception e) {
           LogHelper.logError(logTag, "createRoundedBitmap failed", e);
       }
       return null;
   }

    /**
     * Scales the bitmap to the given size in dips on xxhdpi and denser screens.
     *
     * @param bitmap The bitmap to scale.
     * @param width The width to scale to, in dips (dp).
     * @param height The height to scale to, in dips (dp).
     * @param metrics The display metrics used for the conversion.
     * @return The scaled bitmap or the original bitmap provided if no scaling was done
     */
    public static Bitmap scaleForDensity(Bitmap bitmap, int width, int height,
            DisplayMetrics metrics) {
        // Below xxhdpi, or for a null bitmap, the input is returned as is. Otherwise dips become
        // pixels and any fraction is truncated: 48 dp at density 3.0 gives 144 px.
        if (bitmap != null && metrics.densityDpi >= DisplayMetrics.DENSITY_XXHIGH) {
            width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, metrics);
            height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, metrics);

            if (debugEnabled) {
                LogHelper.logDebug(logTag, "scaling from " + bitmap.getWidth() + " to " + width);
            }

            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }

        return bitmap;
    }

    /**
     * The output has the base's size and config. The base fills it, then the overlay is scaled
     * into the inset rectangle on top, and anything outside the output is clipped. Exceptions are
     * logged and give null.
     */
    public static Bitmap createOverlaidBitmap(Resources res, Bitmap base, Bitmap overlay,
            int inset_x, int inset_y, int overlay_width, int overlay_height) {
        try {
            Bitmap output = Bitmap.createBitmap(base.getWidth(), base.getHeight(),
                    base.getConfig());

            if (output != null) {
                BitmapDrawable mapDrawable = new BitmapDrawable(res, base);
                BitmapDrawable mapWithButtonDrawable = new BitmapDrawable(res, overlay);
                Canvas canvas = new Canvas(output);

                mapDrawable.setBounds(0, 0, base.getWidth(), base.getHeight());

                mapWithButtonDrawable.setBounds(inset_x, inset_y, inset_x + overlay_width,
                        inset_y + overlay_height);

                // Drawing order matters: the overlay must come after the base to stay visible.
                mapDrawable.draw(canvas);
                mapWithButtonDrawable.draw(canvas);
            }

            return output;
        } catch (Exception e) {
            LogHelper.logError(logTag, "createRoundedBitmap failed", e);
        }
        return null;
    }

}
