/*
 * Shows the bottom info label for MapActivity's current segment and sends all navigation input
 * (the previous and next menu items, marker taps and info-window taps) through a slide-out of that
 * label. onResume reads the segment, puts duration and distance in the title and speed in the
 * label, refreshes markers, resets the camera, installs both click handlers and slides the label
 * in. Each input passes a PanelAction to hideInfoLabel, and HideAnimationListener performs it when
 * the 250 ms animation ends. In this file panelBusy is cleared only in onResume, so input stays
 * blocked from the start of a hide until the next resume.
 */
package com.allalix.moves.ui.map;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allalix.moves.ProfileStore;
import com.allalix.moves.R;
import com.allalix.moves.ui.model.StorylineItemModel;

/**
 * This fragment handles the Info Label display and the segment navigation.
 */
public class MapInfoFragment extends Fragment {

    /**
     * Set in onResume; showInfoLabel and both formatters read it and are only called after that
     * assignment.
     */
    private Resources resources;
    private final ProfileStore settings = ProfileStore.getInstance();
    /**
     * Package-visible so HideAnimationListener can set it to GONE when the slide-out ends.
     */
    TextView infoLabel;
    private StorylineItemModel storylineItem;

    /**
     * True from the start of a hide animation onward; the menu handler and both map click handlers
     * check it and drop input while it is set.
     */
    boolean panelBusy = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.m_fragment_map_activity, container, false);
        this.infoLabel = (TextView) view.findViewById(R.id.m_info_label);
        return view;
    }


    @Override
    public void onResume() {
        super.onResume();

        // A hide leaves this flag set, so resuming is what turns input back on.
        panelBusy = false;
        this.resources = getResources();

        this.setHasOptionsMenu(true);

        final MapActivity activity = (MapActivity) getActivity();

        // Both formatters read this segment, so it has to be assigned before setTitle and setText
        // below.
        this.storylineItem = activity.getCurrentSegment();
        activity.setTitle(formatDurationAndDistance());

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(resources.getColor(R.color.m_actionbar_background_map_color)));
        }

        activity.refreshMarkers();

        activity.resetCamera();

        // register the marker and infowindow listeners
        activity.setMarkerClickListener(new InfoFragmentMarkerClickHandler(this, activity));
        activity.setInfoWindowClickListener(new InfoFragmentInfoWindowClickHandler(this, activity));

        this.infoLabel.setText(formatSpeed());

        showInfoLabel();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.m_map_navigation, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While busy, every item is reported as handled, so neither the superclass nor anything
        // else reacts to it.
        if (!panelBusy) {
            final int menuId = item.getItemId();
            final MapActivity activity = (MapActivity) getActivity();

            if (menuId == R.id.m_menu_item_previous) {
                hideInfoLabel(new PreviousStepAction(this, activity));
                return true;
            }

            if (menuId == R.id.m_menu_item_next) {
                hideInfoLabel(new NextStepAction(this, activity));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void showInfoLabel() {
        this.infoLabel.clearAnimation();
        this.infoLabel.setVisibility(View.VISIBLE);
        // The label starts one label height below its resting place and moves up to translation 0,
        // so it rises into view over 250 ms.
        Animator slideIn = ObjectAnimator.ofFloat(this.infoLabel, View.TRANSLATION_Y, resources.getDimensionPixelSize(R.dimen.m_map_info_label_height), 0);
        slideIn.setDuration(250);
        slideIn.start();
    }

    /**
     * Blocks input, then slides the label down by its own current height. The action runs only
     * from HideAnimationListener at the end of the animation, after the label is GONE.
     */
    final void hideInfoLabel(PanelAction action) {
        this.panelBusy = true;
        this.infoLabel.clearAnimation();
        this.infoLabel.setPivotY(this.infoLabel.getHeight());
        Animator slideOut = ObjectAnimator.ofFloat(this.infoLabel, View.TRANSLATION_Y, 0, this.infoLabel.getHeight());
        slideOut.setDuration(250);
        slideOut.addListener(new HideAnimationListener(this, action));
        slideOut.start();
    }

    private String formatDurationAndDistance() {
        // Uses the span between start and end when both times exist; otherwise it falls back to
        // totalSeconds converted to milliseconds.
        long duration = this.storylineItem.startTime != null && this.storylineItem.endTime != null
                ? this.storylineItem.endTime.getTime() - this.storylineItem.startTime.getTime()
                : this.storylineItem.totalSeconds * 1000;

        final long hours = duration / 1000 / 3600;
        // Example: 5,430,000 ms is 5430 s, which gives hours = 1 and minutes = (5430 − 3600) / 60
        // = 30; leftover seconds are dropped.
        final long minutes = (duration / 1000 - hours * 3600) / 60;

        String durationLabel;
        if (hours > 0) {
            durationLabel = String.format(resources.getString(R.string.m_general_duration_hours_and_minutes),
                    hours, minutes);
        } else {
            durationLabel = String.format(resources.getString(R.string.m_general_duration_minutes), minutes);
        }

        double unitDivider;
        String unitLabel;

        if (settings.isMetricSystem()) {
            unitDivider = 1000.0;
            unitLabel = resources.getString(R.string.m_activity_unit_distance_km);
        } else {
            // Metres per international mile; totalDistance is divided by this or by 1000, so it is
            // treated as metres.
            unitDivider = 1609.344;
            unitLabel = resources.getString(R.string.m_activity_unit_distance_mile);
        }

        double distance = this.storylineItem.totalDistance / unitDivider;

        // Values below 100 use a %g significant-digit format. From 100 up the value is rounded to
        // a whole number, so 152.6 shows as 153.
        if (distance < 100) {
            return String.format("%s / %.02g %s", durationLabel, distance, unitLabel);
        } else {
            return String.format("%s / %d %s", durationLabel, (int) Math.round(distance), unitLabel);
        }
    }

    private String formatSpeed() {
        long dur = this.storylineItem.startTime != null && this.storylineItem.endTime != null
                ? this.storylineItem.endTime.getTime() - this.storylineItem.startTime.getTime()
                : this.storylineItem.totalSeconds * 1000;

        // Milliseconds become seconds here; the next step divides by 3600 to get hours.
        double duration = (float) dur / 1000.0f;

        duration = duration / 3600.0; // duration in hours

        double unitDivider;
        double speed;

        String unitLabel;

        if (settings.isMetricSystem()) {
            unitDivider = 1000.0;
            unitLabel = resources.getString(R.string.m_activity_speed_kmh);
        } else {
            unitDivider = 1609.344;
            unitLabel = resources.getString(R.string.m_activity_speed_mph);
        }

        speed = this.storylineItem.totalDistance / unitDivider;

        // A zero or negative duration gives a speed of 0 instead of a division by zero. Example:
        // 5000 m over 0.5 h in metric gives 5 / 0.5 = 10.0 km/h.
        speed = duration > 0 ? speed / duration : 0;

        String stepsLabel = "";
        String speedLabel;

        // walking and running also show the step count
        if (this.storylineItem.activityType == null) {
            // Any other activity type also keeps the empty label.
            stepsLabel = "";
        } else if ("wlk".equals(this.storylineItem.activityType) ||
                "run".equals(this.storylineItem.activityType)) {
            stepsLabel = String.format(" \u2022 %s",
                    resources.getString(R.string.m_activity_title_steps_format, this.storylineItem.steps));
        }

        // Speeds below 100 are shown with one decimal; from 100 up they are rounded to an integer.
        if (speed < 100) {
            speedLabel = String.format("%.1f %s%s", speed, unitLabel, stepsLabel);
        } else {
            speedLabel = String.format("%d %s%s", (int) Math.round(speed), unitLabel, stepsLabel);
        }

        return speedLabel;
    }

}
