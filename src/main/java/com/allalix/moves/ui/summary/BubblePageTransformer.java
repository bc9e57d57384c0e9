/*
 * Fades and shrinks ViewPager pages by their distance from the centre, and plays a half bounce on
 * each page's bubbles the first time they appear on screen. Per-page bubble state lives in the
 * BubbleTag stored on the page view. The transformer itself only remembers whether the first page
 * since the last reset has been handled. So reset must run after each page switch for the next
 * settled page to show its bubbles at once, without animating.
 */
package com.allalix.moves.ui.summary;

import android.content.res.Resources;
import android.graphics.Rect;
import android.support.v4.view.ViewPager.PageTransformer;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

class BubblePageTransformer implements PageTransformer {
    
    private Interpolator interpolator = new DecelerateInterpolator(0.9f);
    private int[] location = new int[2];
    private Rect visibleRect;
    private int screenWidth;
    /**
     * Set by reset; the first in-range page seen after it gets all its bubbles marked shown, with
     * no animation.
     */
    private boolean firstPage = true;
    private boolean active = true;
    
    public BubblePageTransformer(Resources res) {
        visibleRect = new Rect();
        screenWidth = res.getDisplayMetrics().widthPixels;
    }
    
    public void reset() {
        firstPage = true;
        active = true;
    }
    
    @Override
    public void transformPage(View page, float position) {
        if (active) {
            BubbleTag bubbleTag = BubbleTag.fromView(page);
            // Pages fully off to either side are hidden and their bubble tags cleared, so their
            // bubbles bounce again when the page comes back.
            if (position <= -1 || position >= 1) {
                page.setAlpha(0);
                page.setScaleX(1);
                page.setScaleY(1);
                bubbleTag.clearTags();
            } else {
                if (firstPage) {
                    bubbleTag.showAll();
                    firstPage = false;
                } else {
                    if (!bubbleTag.isAllShown()) {
                        for (int i = 0; i < bubbleTag.bubbleCount; i++) {
                            BubbleView bubble = bubbleTag.bubbles[i];
                            // The identity check works because setTag(true) boxes to the cached
                            // Boolean.TRUE instance.
                            if (bubble.getTag() != Boolean.TRUE) {
                                if (bubble.getVisibility() != View.VISIBLE) {
                                    // Hidden bubbles are counted without animating, so isAllShown
                                    // can still become true.
                                    bubble.setTag(true);
                                    bubbleTag.visibleCount++;
                                } else {
                                    // for visible bubbles, only animate if they're onscreen
                                    if (bubble.getGlobalVisibleRect(visibleRect)) {
                                        bubble.playHalfBounce();
                                        bubble.setTag(true);
                                        bubbleTag.visibleCount++;
                                    }
                                }
                            }
                        }
                    }
                }
                // Example: position 0.5 gives p 0.5 and an interpolation of 1 - 0.5^1.8, about
                // 0.71, so scale is about 0.91 and alpha 0.65; at position 0 both are 1.
                float p = 1 - Math.abs(position);
                float scale = Math.min(1f, interpolator.getInterpolation(p)) * 0.3f + 0.7f;
                page.setScaleX(scale);
                page.setScaleY(scale);
                page.setAlpha(0.3f + p * 0.7f);
            }
        }
    }
    
}
