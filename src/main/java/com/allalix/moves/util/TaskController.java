/*
 * Lets a caller stop a share task. cancelAll marks the task scrolled, stops any xerox animation,
 * and cancels the task unless it has finished. It then calls adjustLayoutHeight in every case.
 */
package com.allalix.moves.util;

import android.os.AsyncTask;

public final class TaskController {

    final StorylineShareTask task;

    public TaskController(StorylineShareTask task) {
        this.task = task;
    }

    public void cancelAll() {
        // keeps the layout listener from starting another capture
        task.scrolled = true;

        if (task.xeroxView != null) {
            task.xeroxView.cancelAnimation();
        }

        // probably still running
        if (task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
        }

        task.adjustLayoutHeight();
    }

}
