/*
 * Draws a round icon filled with stacked colour bands for cycling, running and walking, each
 * band's height a fraction of the diameter. drawRingSegment relies on the static bounds that
 * drawActivityIcon prepares, and moves it upward after each band.
 */
package com.allalix.moves.ui.navigation;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.allalix.moves.R;

public class ActivityIconRenderer {

	private static final RectF bounds = new RectF();
	private static final Path path = new Path();
	private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public static void drawActivityIcon(Canvas canvas, Resources resources,
	                                    int dx, int dy, int radius,
			                                   float wf, float rf, float cf) {
		// With both the run and cycle fractions at zero, only a walk-coloured circle is drawn and
		// wf is ignored.
		if (rf != 0 || cf != 0) {
			path.rewind();
			path.addCircle(dx, dy, radius, Path.Direction.CW);
			int diameter = radius << 1;
			// The oval is six radii wide and four tall, with its bottom on the circle's bottom;
			// the circle clip shows only its upper arc. Radius 10 at (50, 50) gives left 20, right
			// 80, bottom 60 and top 20.
			bounds.left = dx - radius * 3;
			bounds.right = dx + radius * 3;
			bounds.bottom = dy + radius;
			bounds.top = bounds.bottom - (radius << 2);

			canvas.save();
			canvas.clipPath(path);

			// Cycle draws lowest, and each band lifts the oval by its height for the next colour.
			// Radius 10 with 0.34 gives (int) 6.8 = 6 px.
			drawRingSegment(canvas, (int) (diameter * cf),
					resources.getColor(R.color.m_global_color_cycle));
			drawRingSegment(canvas, (int) (diameter * rf),
					resources.getColor(R.color.m_global_color_run));
			drawRingSegment(canvas, (int) (diameter * wf),
					resources.getColor(R.color.m_global_color_walk));

			canvas.restore();
		} else {
			paint.setColor(resources.getColor(R.color.m_global_color_walk));
			canvas.drawCircle(dx, dy, radius, paint);
		}
	}

	private static void drawRingSegment(Canvas canvas, int h, int c) {
		// A zero height draws nothing and leaves the oval where it is.
		if (h == 0) {
			return;
		}
		paint.setColor(c);
		canvas.drawOval(bounds, paint);
		bounds.top -= h;
		bounds.bottom -= h;
	}

}
