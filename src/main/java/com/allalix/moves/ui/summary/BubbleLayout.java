/*
 * Positions a sorted set of bubble views by computing each child's top-left offset during
 * measurement and storing it as that child's left and top margins, which the inherited FrameLayout
 * layout then applies. onMeasure measures the children unconstrained and then picks an arrangement
 * by child count: one bubble at the origin, two side by side or diagonal, and three or more as a
 * top, right and left triangle followed by a zigzag. When the two-bubble or multi-bubble
 * arrangement is wider than the available width, its helper returns false and a centered vertical
 * stack is used instead. The helpers write measuredWidth and measuredHeight, which onMeasure
 * reports straight after.
 */
package com.allalix.moves.ui.summary;

import static java.lang.Math.PI;
import static java.lang.Math.acos;
import static java.lang.Math.cos;
import static java.lang.Math.sin;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.allalix.moves.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A ViewGroup which lays out multiple BubbleViews
 * <p>
 * The bubbles are sorted before they are added.
 * <p>
 * If 1, the bubble is placed at the top left
 * <p>
 * If 2, arranges the bubbles side by side, or diagonally if they don't fit
 * <p>
 * If 3 or more, arranges the bubbles in an zippy triangle wave pattern
 * <p>
 * If 2 or more and the bubbles are too large relative to how wide the layout is set to be, arranges
 * the bubbles in a line vertically
 * 
 */
public class BubbleLayout extends FrameLayout {

    /**
     * Cosine of 45 degrees, about 0.7071. The two-bubble diagonal scales the center distance by it
     * for both offsets before the horizontal clearance floor is applied.
     */
    private final static double DIAGONAL_COS = cos(PI / 4);
    private final static double COS_ANGLE_SCALE = DIAGONAL_COS;
    /**
     * Sorts the children in setBubbleViews, and every arrangement depends on that index order,
     * treating child 0 as the top bubble.
     */
    private static final Comparator<BubbleView> COMPARATOR = new BubbleRadiusComparator();

    private int bubbleMargin;
    private int labelMargin;
    private int verticalMargin;
    private int bubbleToLabelMargin;
    /**
     * Written by the layout helpers and passed to setMeasuredDimension right after they return.
     */
    private int measuredWidth, measuredHeight;

    public BubbleLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadDimensions();
    }

    public BubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadDimensions();
    }

    public BubbleLayout(Context context) {
        super(context);
        loadDimensions();
    }

    private void loadDimensions() {
        Resources res = getResources();
        bubbleMargin = res.getDimensionPixelSize(R.dimen.m_bubble_layout_bubble_margin);
        bubbleToLabelMargin = res.getDimensionPixelSize(R.dimen.m_bubble_layout_bubble_to_label_margin);
        labelMargin = res.getDimensionPixelSize(R.dimen.m_bubble_layout_label_margin);
        verticalMargin = res.getDimensionPixelSize(R.dimen.m_bubble_layout_vertical_margin);
    }

    /**
     * Sorts the caller's list in place, so the list passed in is reordered. Children are added in
     * sorted order, which fixes which bubble becomes the top, right and left bubble.
     */
    public void setBubbleViews(List<BubbleView> bubbleViews) {
        removeAllViews();
        Collections.sort(bubbleViews, COMPARATOR);
        for (BubbleView bv : bubbleViews) {
            addView(bv);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Make sure we have space to work with...
        int maxWidth;
        // An unspecified width gives no usable size, so the screen width serves as the limit for
        // the horizontal arrangements.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            maxWidth = getResources().getDisplayMetrics().widthPixels;
        } else {
            maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        }

        // Count how many bubbles we get and measure each of them
        int children = getChildCount();
        // Each child gets an unconstrained spec so it reports its natural size, and all the
        // measured sizes read below depend on this having run first.
        measureChildren(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

        // If 0, no-op
        if (children == 0) {
            setMeasuredDimension(0, 0);
        }

        // If 1, then fly with it
        else if (children == 1) {
            BubbleView only = (BubbleView) getChildAt(0);
            // The single bubble's width is clamped to the available width, but its height is not.
            measuredWidth = Math.min(only.getMeasuredWidth(), maxWidth);
            measuredHeight = only.getMeasuredHeight();
            placeView(only, 0, 0);
            setMeasuredDimension(measuredWidth, measuredHeight);
        }

        // Otherwise layout the bubbles and then we're done
        else {
            if (children == 2) {
                // A false return means nothing was placed, so the vertical stack then places every
                // child.
                if (!layoutTwoBubbles(maxWidth)) {
                    layoutVertically();
                }
            } else if (!layoutThreeOrMore(maxWidth)) {
                layoutVertically();
            }
            setMeasuredDimension(measuredWidth, measuredHeight);
        }
    }

    /**
     * Places child 0 at the origin and child 1 to its right: level with it when twice the center
     * distance fits maxWidth, otherwise 45 degrees down. Example: circle radii 40 and 30 with
     * bubbleMargin 10 give dist 80. With maxWidth 200, 160 fits, so dx is 80 and dy is 0, and
     * measured widths of 100 and 80 give a total width of 50 + 80 + 40 = 170.
     */
    private boolean layoutTwoBubbles(int maxWidth) {
        BubbleView top = (BubbleView) getChildAt(0);
        BubbleView bottom = (BubbleView) getChildAt(1);

        // Half the measured width is the offset from a bubble's left edge to its center x, as
        // every placement below assumes.
        final int topRadius = top.getMeasuredWidth() >> 1;
        final int bottomRadius = bottom.getMeasuredWidth() >> 1;

        final int dist = centerDistance(top, bottom);

        final int dx;
        final int dy;
        if (2 * dist <= maxWidth) {
            dx = dist;
            dy = 0;
        } else {
            final int diagDx = (int) (dist * DIAGONAL_COS);
            final int horiClear = horizontalClearance(top, bottom);
            dx = Math.max(diagDx, horiClear);
            dy = (int) (dist * COS_ANGLE_SCALE);
        }

        int totalWidth = topRadius + dx + bottomRadius;

        // Checked before any placement, so a failed attempt leaves the children's positions
        // untouched.
        if (totalWidth > maxWidth) {
            return false;
        }

        // Center y of the second bubble: the top bubble sits at y 0, so its center lies at its top
        // half height, and dy is added to that.
        int baseY = top.getMeasuredTopHalfHeight() + dy;

        placeView(top, 0, 0);
        // The left edge is chosen so the second center lies dx to the right of the first center at
        // topRadius.
        placeView(bottom, dx + topRadius - bottomRadius,
                baseY - bottom.getMeasuredTopHalfHeight());

        // The height reaches whichever is lower: the bottom of the top bubble's box or the second
        // bubble's bottom below its center.
        int gravityHeight = Math.max(top.getMeasuredHeight(), bottom.getMeasuredBottomHalfHeight() + baseY);

        measuredWidth = totalWidth;
        measuredHeight = gravityHeight;
        return true;
    }

    /**
     * Places children 0, 1 and 2 as top, right and left around the top bubble's center. It splits
     * the angle that the triangle of center distances makes at the top bubble: one third goes
     * above the horizontal for the right bubble and two thirds below it for the left. With equal
     * radii the angle is 60 degrees, so the right bubble sits 20 degrees up and the left one 40
     * degrees down. That leaves those two exactly rl apart, before the clearance floors apply.
     */
    private boolean layoutThreeOrMore(int maxWidth) {
        BubbleView top = (BubbleView) getChildAt(0);
        BubbleView right = (BubbleView) getChildAt(1);
        BubbleView left = (BubbleView) getChildAt(2);

        final int topRadius = top.getMeasuredWidth() >> 1;
        final int rightRadius = right.getMeasuredWidth() >> 1;
        final int leftRadius = left.getMeasuredWidth() >> 1;

        final int tr = centerDistance(top, right);
        final int rl = centerDistance(right, left);
        final int tl = centerDistance(top, left);

        final double sharedAngle = angleFromSides(rl, tr, tl);
        final double topRightAngle = sharedAngle / 3;
        final double rightLeftAngle = sharedAngle - topRightAngle;

        // Clearance floors can only push bubbles further out than the angle gives. ry is negative,
        // which raises the right bubble above the top bubble's center.
        final int rx = Math.max((int) (tr * cos(topRightAngle)), horizontalClearance(right, top));
        final int ry = -(int) (tr * sin(topRightAngle));

        final int lx = Math.max((int) (tl * cos(rightLeftAngle)), horizontalClearance(top, left));
        // The left bubble is also kept at least one vertical clearance below the right bubble.
        final int ly = Math.max((int) (tl * sin(rightLeftAngle)),
                ry + verticalClearance(right, left));

        // Shift all the views down so that none of them sticks out above the top
        final int gravityOffset = -Math.min(-top.getMeasuredTopHalfHeight(), ry - right.getMeasuredTopHalfHeight());

        // This is the larger of the top bubble's top half height and the right bubble's top half
        // height minus ry. It is therefore the top bubble's center y at which neither bubble
        // starts above y 0, and all center ys below are offsets from it.
        final int baseY = gravityOffset;

        final int rightBubbleCenterX = topRadius + rx;
        final int rightBubbleCenterY = baseY + ry;
        final int leftBubbleCenterX = topRadius + lx;
        final int leftBubbleCenterY2 = baseY + ly;

        final int right2 = rightBubbleCenterX + rightRadius;
        final int left2 = leftBubbleCenterX + leftRadius;
        // The width is the rightmost edge of the right and left bubbles, measured from the top
        // bubble's left edge at x 0. Later children are clamped inside this width rather than
        // widening it.
        final int width = Math.max(right2, left2);

        if (width > maxWidth) {
            return false;
        }

        placeView(top, 0, gravityOffset - top.getMeasuredTopHalfHeight());
        placeView(right, rightBubbleCenterX - rightRadius, rightBubbleCenterY
                - right.getMeasuredTopHalfHeight());
        placeView(left, leftBubbleCenterX - leftRadius, leftBubbleCenterY2
                - left.getMeasuredTopHalfHeight());

        // The low bit of a2aColumn alternates the side each extra bubble goes to. minY starts at
        // the left bubble's bottom edge and grows as further bubbles are placed.
        int a2aColumn = 0;
        int minY = left.getMeasuredBottomHalfHeight() + leftBubbleCenterY2;
        for (int i = 3, n = getChildCount(); i < n; i++) {
            BubbleView newChild = (BubbleView) getChildAt(i);
            BubbleView child1 = (BubbleView) getChildAt(i - 1);
            // Each new bubble hangs below its predecessor and clears the child before that. For
            // the first extra bubble, that child is the top bubble rather than the right one.
            BubbleView child2 = (BubbleView) getChildAt(i == 3 ? 0 : (i - 2));

            final int dist = centerDistance(newChild, child1);
            final int horiClear = horizontalClearance(child1, newChild);
            final int separation = Math.max(dist, horiClear);
            // The mean of the two circle radii is the smallest drop of the new center below the
            // previous center.
            final int radius = (newChild.getCircleRadiusPx() + child1.getCircleRadiusPx()) >> 1;

            // Alternate between placing the new bubble left and right of the previous one
            int polarity = a2aColumn & 1;
            boolean left1 = polarity == 0;

            // The previous child's center is read back from the margins placeView stored earlier,
            // so children must be placed in index order.
            final int polar = getLeftMargin(child1) + (child1.getMeasuredWidth() >> 1);
            final int polarY = getTopMargin(child1) + child1.getMeasuredTopHalfHeight();

            final int child2Y = getTopMargin(child2) + child2.getMeasuredTopHalfHeight();
            final int y = Math.max(polarY + radius, verticalClearance(child2, newChild) + child2Y);
            final int minX = newChild.getMeasuredWidth() >> 1;
            final int maxX = width - minX;
            // Clamping keeps the new box within the width. Example: width 300 and a bubble 80 wide
            // allow centers from 40 to 260, so a left-side center of 100 minus 90, which is 10, is
            // raised to 40, giving a left margin of 0.
            final int x = Math.min(maxX, Math.max(minX, left1 ? (polar - separation) : (polar + separation)));

            placeView(newChild, x - minX, y - newChild.getMeasuredTopHalfHeight());

            // The layout height reaches the lowest bubble placed so far.
            minY = Math.max(minY, y + newChild.getMeasuredBottomHalfHeight());
            a2aColumn++;
        }

        measuredWidth = width;
        measuredHeight = minY;
        return true;
    }

    /**
     * Stacks every child in index order, centered on child 0's center column, with verticalMargin
     * between boxes, and takes child 0's width as the layout width. Example: heights 100 and 80
     * with a margin of 10 leave y at 200, and removing the trailing margin gives a height of 190.
     */
    private void layoutVertically() {
        measuredWidth = getChildAt(0).getMeasuredWidth();
        int leftRight = measuredWidth >> 1;
        int y = 0;

        for (int i = 0; i < getChildCount(); i++) {
            BubbleView child = (BubbleView) getChildAt(i);
            placeView(child, leftRight - (child.getMeasuredWidth() >> 1), y);
            y += child.getMeasuredHeight() + verticalMargin;
        }
        measuredHeight = y - verticalMargin;
    }

    /**
     * This is the center distance at which two circles are bubbleMargin apart edge to edge.
     */
    private int centerDistance(BubbleView bv1, BubbleView bv2) {
        return bv1.getCircleRadiusPx() + bv2.getCircleRadiusPx() + bubbleMargin;
    }

    /**
     * The smallest horizontal center offset between two bubbles: the largest of three sums, each
     * pairing a circle radius or measured half width of one with the other's, plus a margin. It
     * serves as a floor on the computed offsets.
     */
    private int horizontalClearance(BubbleView child1, BubbleView child2) {
        return Math.max(child2.getMeasuredTopHalfWidth() + child1.getCircleRadiusPx()
                + bubbleToLabelMargin, Math.max(child1.getMeasuredBottomHalfWidth()
                + child2.getCircleRadiusPx() + bubbleToLabelMargin, child1.getMeasuredBottomHalfWidth()
                + child2.getMeasuredTopHalfWidth() + labelMargin));
    }

    /**
     * This vertical center offset puts the second box bubbleToLabelMargin below the first, since
     * each box spans its top half height above its center and its bottom half height below it.
     */
    private int verticalClearance(BubbleView bubbleView1, BubbleView bubbleView2) {
        return bubbleView1.getMeasuredBottomHalfHeight() + bubbleToLabelMargin
                + bubbleView2.getMeasuredTopHalfHeight();
    }

    /**
     * Stores the position as left and top margins on fresh WRAP_CONTENT params, which replace
     * whatever params the child had.
     */
    private static void placeView(View view, int x, int y) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(x, y, 0, 0);
        view.setLayoutParams(lp);
    }

    /**
     * Returns the left margin that placeView stored for this child.
     */
    private static int getLeftMargin(View view) {
        FrameLayout.LayoutParams llp = (FrameLayout.LayoutParams) view.getLayoutParams();
        return llp.leftMargin;
    }

    private static int getTopMargin(View view) {
        FrameLayout.LayoutParams llp = (FrameLayout.LayoutParams) view.getLayoutParams();
        return llp.topMargin;
    }

    // Law of cosines: the angle opposite side a
    private static double angleFromSides(double a, double b, double c) {
        // The result is in radians, and three equal sides give acos(0.5), which is PI / 3.
        return acos((b * b + c * c - a * a) / (2 * b * c));
    }
}
