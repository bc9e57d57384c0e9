package com.allalix.moves.ui.summary;

import android.view.View;

import com.allalix.moves.R;

/**
 * Holds Moves bubble view data objects on a parent view.
 */
class BubbleTag {
    
    BubbleView[] bubbles;
    int visibleCount;
    int bubbleCount;
    
    private BubbleTag() {}
    
    public static BubbleTag fromView(View view) {
        // The tag is cached on the page view, so the child scan runs once per view; views without
        // the bubble layout get zero bubbles.
        BubbleTag bubbleTag = (BubbleTag) view.getTag();
        if (bubbleTag == null) {
            bubbleTag = new BubbleTag();
            final BubbleLayout bubblesLayout = (BubbleLayout) view
                    .findViewById(R.id.m_summary_bubble_layout);
            if (bubblesLayout != null) {
                final int children = bubblesLayout.getChildCount();
                bubbleTag.bubbles = new BubbleView[children];
                for (int i = 0; i < children; i++) {
                    // Every child of the bubble layout must be a BubbleView, or this cast throws.
                    bubbleTag.bubbles[i] = (BubbleView) bubblesLayout.getChildAt(i);
                }
                bubbleTag.bubbleCount = bubbleTag.bubbles.length;
            }
            view.setTag(bubbleTag);
        }
        return bubbleTag;
    }
    
    public void showAll() {
        visibleCount = bubbleCount;
    }
    
    /** @return {@code true} if the bubbles for this pager position are already displaying. */
    public boolean isAllShown() {
        // Also true for zero bubbles, so empty pages count as fully shown.
        return (visibleCount >= bubbleCount);
    }
    
    /**
     * Clear the visibility tags for each bubble in this pager. Used when transitioning to neighboring
     * pages to reset the bubbles so they can animate when the user returns.
     */
    public void clearTags() {
        // Skipped when nothing was counted, so repeated calls for offscreen pages do no work.
        if (visibleCount > 0) {
            for (int i = 0; i < bubbleCount; i++) {
                bubbles[i].setTag(null);
            }
            visibleCount = 0;
        }
    }
    
}
