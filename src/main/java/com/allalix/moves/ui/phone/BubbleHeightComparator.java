/*
 * Orders bubble views by their current height, tallest first. compareHeights returns 1 when the
 * left view is shorter, -1 when it is taller and 0 when they are equal, so a sort puts the largest
 * bubble at index 0.
 */
package com.allalix.moves.ui.phone;

import com.allalix.moves.ui.summary.BubbleView;

import java.util.Comparator;

class BubbleHeightComparator implements Comparator {
	
	final MiniTutorialLayoutListener layoutListener;
	
	BubbleHeightComparator(MiniTutorialLayoutListener layoutListener) {
		this.layoutListener = layoutListener;
	}

	@Override
	public int compare(Object it, Object that) {
		return compareHeights((BubbleView)it, (BubbleView)that);
	}
	
	public int compareHeights(BubbleView left, BubbleView right){
		
		int heightLeft = left.getHeight();
		int heightRight = right.getHeight();
		return heightLeft < heightRight ? 1 : heightLeft > heightRight ? -1 : 0;
	}
}
