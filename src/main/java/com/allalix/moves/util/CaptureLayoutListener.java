package com.allalix.moves.util;

import android.view.View;

import com.allalix.moves.R;

/**
 * Runs one capture per attach. The first layout pass tags the view and starts the animation. The
 * next pass removes the listener and clears the tag.
 */
class CaptureLayoutListener implements View.OnLayoutChangeListener {

    final StorylineShareTask task;

    CaptureLayoutListener(StorylineShareTask task) {
        this.task = task;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom,
              int oldLeft, int oldTop, int oldRight, int oldBottom) {
      // This is checked before the tag, so a cancelled task never starts a new animation.
      if (task.scrolled) {
          // capturing was cancelled, so clear the flag and stop listening
          task.layoutView.setTag(R.id.m_capturing, null);
          task.layoutView.removeOnLayoutChangeListener(this);
      } else if (task.layoutView.getTag(R.id.m_capturing) == null) {
          // tag the view so that the next layout pass knows the capture has begun
          task.layoutView.setTag(R.id.m_capturing, true);
          task.runAnimation();
      } else {
          // one go-around is all you get
          task.layoutView.removeOnLayoutChangeListener(this);
          task.layoutView.setTag(R.id.m_capturing, null);
      }
    }

}
