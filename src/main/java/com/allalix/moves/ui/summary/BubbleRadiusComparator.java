/*
 * Orders bubbles by descending radius, then by ascending bubble id when the radii are equal.
 */
package com.allalix.moves.ui.summary;

import java.util.Comparator;

final class BubbleRadiusComparator implements Comparator<BubbleView> {
    @Override
    public int compare(BubbleView c1, BubbleView c2) {
        int radius1 = c1.getCircleRadiusPx();
        int radius2 = c2.getCircleRadiusPx();
        int result;
        if(radius1 != radius2) {
            // The operands are swapped to give descending order, so a radius of 80 sorts before
            // 60.
            result = ((Integer)radius2).compareTo(radius1);
        }
        else {
            result = ((Integer)c1.getBubbleId()).compareTo(c2.getBubbleId());
        }
        return result;
    }
};
