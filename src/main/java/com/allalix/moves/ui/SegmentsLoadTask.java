/*
 * Parses one day's stored segments off the UI thread and hands them to the owning fragment. The
 * fragment passes in a cursor already moved to its row. doInBackground reads the segments JSON
 * from column 1, builds storyline items, may start a sync, derives an inferred summary through the
 * fragment's pipeline, and closes the cursor on every exit path. onPostExecute then pushes the
 * list to the adapter and the inferred model to the summary view on the UI thread. A null result
 * leaves the UI unchanged; it comes from a closed or stale cursor, a detached fragment, or bad
 * JSON.
 */
package com.allalix.moves.ui;

import android.app.Activity;
import android.database.Cursor;
import android.database.StaleDataException;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.view.View;

import com.allalix.moves.log.LogHelper;
import com.allalix.moves.ui.model.InferredSummaryModel;
import com.allalix.moves.ui.model.StorylineItemModel;
import com.allalix.moves.util.DatabaseFiles;
import com.allalix.moves.util.JsonUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

class SegmentsLoadTask extends AsyncTask<Void, Void, Pair<ArrayList<StorylineItemModel>, InferredSummaryModel>> {

    final SummaryFragment fragment;
    final Cursor cursor;
    final Activity activity;
    /**
     * Last-update time read from the segments row. It is handed to syncBySegments, which compares
     * it with wall-clock milliseconds.
     */
    final long startTime;

    SegmentsLoadTask(SummaryFragment fragment, Cursor cursor, Activity activity, long startTime) {
        this.fragment = fragment;
        this.cursor = cursor;
        this.activity = activity;
        this.startTime = startTime;
    }

    @Override
    protected void onPostExecute(Pair<ArrayList<StorylineItemModel>, InferredSummaryModel> result) {
        showResult(result);
    }

    protected void showResult(Pair<ArrayList<StorylineItemModel>, InferredSummaryModel> result) {
        if (result == null) {
            return;
        }
        // During the initial NUX window the first-time reminder stays and the list is not filled;
        // only the inferred summary is updated.
        if (!fragment.mSyncManager.isInitialNuxWindow()) {
            fragment.mFirstTimeReminder.setVisibility(View.GONE);
            fragment.mAdapter.setSegments(result.first);
        }
        fragment.mSummaryView.updateInferred(result.second);
    }

    @Nullable
    @Override
    protected Pair<ArrayList<StorylineItemModel>, InferredSummaryModel> doInBackground(Void... params) {
        try {
            if (cursor.isClosed() || fragment.getActivity() == null) {
                return null; //cursor closed or fragment detached
            }
            // Reads the row where reloadSegments left the cursor after moveToFirst.
            String segmentsJson = cursor.getString(1);
            JSONArray array = new JSONArray(segmentsJson);
            ArrayList<StorylineItemModel> segments = StorylineItemModel.parseSegments(activity,
                    array, fragment.mDate, true);
            // Runs on the worker thread; it starts an upload only for a past day whose segments
            // row is older than 24 hours.
            fragment.syncBySegments(segments, startTime);
            String justSegments = JsonUtils.jsonField("segments", segmentsJson);
            InferredSummaryModel model = InferredSummaryModel.parse(
                    fragment.mPipeline.inferredSummaries(justSegments, fragment.mDate.getTime()/1000));
            return new Pair<>(segments, model);
        } catch (StaleDataException e) {
            //cursor went stale
        } catch (JSONException e) {
            LogHelper.logError(SummaryFragment.LOG_TAG,
                    "failed to create json array from segments data", e);
        } finally {
            // The task owns the cursor, so it is closed whether parsing succeeded, failed or
            // returned early.
            DatabaseFiles.closeQuietly(cursor);
        }
        return null;
    }
}
