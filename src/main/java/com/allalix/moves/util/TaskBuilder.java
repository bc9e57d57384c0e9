/*
 * Configures and creates a StorylineShareTask through chained setters, each of which returns the
 * builder. build copies the options onto a new task, whose constructor receives the activity's
 * cache directory. buildAndStart builds, then calls startShare and returns the TaskController it
 * gives back. Each build makes a fresh task from the current options, so one builder can produce
 * several tasks.
 */
package com.allalix.moves.util;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * Collects share options before building a StorylineShareTask. storyline defaults to true; the
 * other options default to null or false.
 */
public class TaskBuilder {

    private final FragmentActivity activity;
    private boolean storyline = true;
    private ViewGroup container;
    private ListView listView;
    private View anchorView;
    private LoadCallback listener;
    private boolean useXerox;

    public TaskBuilder(FragmentActivity activity) {
        this.activity = activity;
    }

    public TaskBuilder setStoryline(boolean storyline) {
        this.storyline = storyline;
        return this;
    }

    public TaskBuilder setContainer(ViewGroup container) {
        this.container = container;
        return this;
    }

    public TaskBuilder setListView(ListView listView) {
        this.listView = listView;
        return this;
    }

    public TaskBuilder setListener(LoadCallback loadListener) {
        this.listener = loadListener;
        return this;
    }

    public TaskBuilder setAnchorView(View anchorView) {
        this.anchorView = anchorView;
        return this;
    }

    public TaskBuilder setUseXerox(boolean useXerox) {
        this.useXerox = useXerox;
        return this;
    }

    public StorylineShareTask build() {
        StorylineShareTask task = new StorylineShareTask(activity.getCacheDir());

        task.activity = activity;
        task.callback = listener;
        task.storyline = storyline;
        task.listView = listView;
        task.container = container;

        // The view watched for layout is the anchor when one is set, otherwise the list view; with
        // neither set, layoutView is null.
        task.layoutView = (anchorView != null ? anchorView : listView);

        // The xerox animation only takes effect when a container is also set.
        task.useXerox = (useXerox && container != null);

        return task;
    }

    public TaskController buildAndStart() {
        return build().startShare();
    }

}
