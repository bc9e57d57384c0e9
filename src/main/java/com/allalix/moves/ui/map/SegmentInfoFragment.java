/*
 * Fragment that MapActivity shows for place segments. On each resume it reads the activity's
 * current segment, uses the segment's duration as the title and sets the map background color on
 * the action bar. It then asks the activity to refresh markers and reset the camera. Its menu
 * steps to the previous or next segment through the activity, which then shows the fragment for
 * the new segment.
 */
package com.allalix.moves.ui.map;

import android.app.Fragment;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.allalix.moves.R;
import com.allalix.moves.ui.model.StorylineItemModel;

/**
 * Information view for a segment, showing its duration as the title and navigation options.
 */
public class SegmentInfoFragment extends Fragment {
    private Resources resources;

    // The segment shown.
    private StorylineItemModel segment;

    @Override
    public void onResume() {
        super.onResume();
        resources = getResources();
        setHasOptionsMenu(true);

        // Retrieve the selected segment and set its duration as the title.
        MapActivity activity = (MapActivity) getActivity();
        // The segment is read again on every resume, so the title follows MapActivity.segmentIndex
        // after navigation.
        segment = activity.getCurrentSegment();

        activity.setTitle(formatDuration());
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(resources.getColor(R.color.m_actionbar_background_map_color)));
        }

        // Refresh the markers and reset the camera.
        activity.refreshMarkers();
        // This runs after refreshMarkers, which does nothing while pendingMode is 1.
        activity.resetCamera();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.m_map_navigation, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int selectedId = item.getItemId();
        MapActivity activity = (MapActivity) getActivity();
        boolean handled;

        // At the first or last segment the activity does nothing, but the item is still reported
        // as handled.
        if (selectedId == R.id.m_menu_item_previous) {
            activity.previousSegment();
            handled = true;
        } else if (selectedId == R.id.m_menu_item_next) {
            activity.nextSegment();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    // Uses both start and end time if possible, otherwise the total seconds.
    private String formatDuration() {
        // Uses end minus start when both exist. Otherwise it turns totalSeconds into milliseconds.
        long durationMs = segment.startTime != null && segment.endTime != null ? segment.endTime.getTime() - segment.startTime.getTime() : segment.totalSeconds * 1000;
        long seconds = durationMs / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        // For example, 6,120,000 ms gives 6120 s and 102 min, so hours is 1 and minutes is 42.
        // Spans under an hour use the minutes-only string, and leftover seconds are dropped.
        minutes %= 60;
        return hours > 0 ? String.format(resources.getString(R.string.m_general_duration_hours_and_minutes), hours, minutes) : String.format(resources.getString(R.string.m_general_duration_minutes), minutes);
    }
}
