/*
 * Uses list scroll callbacks to wait until the first item sits flush at the top, then removes
 * itself and calls prepareLayout on the task. If the task's scrolled flag is set, it only removes
 * itself.
 */
package com.allalix.moves.util;

import android.widget.AbsListView;

class ScrollWaitListener implements AbsListView.OnScrollListener {

    final StorylineShareTask owner;

    ScrollWaitListener(StorylineShareTask owner) {
        this.owner = owner;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        if (owner.scrolled) {
            owner.listView.setOnScrollListener(null);
        } else if (firstVisibleItem == 0 && view.getChildAt(0).getTop() == 0) {
            // The listener is removed before prepareLayout so that later scroll events cannot
            // start the capture, and thus execute, a second time.
            owner.listView.setOnScrollListener(null);
            owner.prepareLayout();
        }
    }
}
