package com.allalix.moves.ui.map;

import android.app.Fragment;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.allalix.moves.AppEnvironment;
import com.allalix.moves.R;
import com.allalix.moves.base.FragmentHostActivity;
import com.allalix.moves.database.DatabaseHelper;
import com.allalix.moves.database.SegmentTable;
import com.allalix.moves.database.SummaryTable;
import com.allalix.moves.log.Event;
import com.allalix.moves.log.EventSender;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.ui.model.StorylineItemModel;
import com.allalix.moves.ui.phone.StorylineMapItem;
import com.allalix.moves.ui.prompt.PromptControllerFragment;
import com.allalix.moves.util.BitmapUtil;
import com.allalix.moves.util.DatabaseFiles;
import com.allalix.moves.util.ImageFetcher;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Activity showing a map of all the day's segments.
 * Also displays information for each segment in a fragment on top of the map.
 */
public class MapActivity extends FragmentHostActivity {

    static final String TAG = LogHelper.tagFor(MapActivity.class);

    // Intent action for showing a segment.
    private static final String ACTION_SHOW_SEGMENT = AppEnvironment.intentAction("ACTION_SHOW_SEGMENT");

    // Loads the venue icons of place markers.
    private ImageFetcher imageLoader;

    // Fragment hosting the map.
    private SupportMapFragment mapFragment;

    private Resources resources;
    private DisplayMetrics displayMetrics;

    /**
     * Day shown, taken from the "date" intent extra; dateKey is its SummaryTable form and is the
     * key loadSegments queries by.
     */
    private Date date;
    private String dateKey;
    /**
     * Height in pixels of the options header; centerOnSelectedMarker offsets the camera by half of
     * it.
     */
    private int topPadding;
    /**
     * Camera position to go back to on back press; CameraPositionRestorer clears it after use, so
     * it is applied once.
     */
    @Nullable
    CameraPosition cameraPosition;

    private PromptControllerFragment promptFragment;
    private SQLiteDatabase database;

    // Segments of the displayed day.
    private ArrayList<StorylineItemModel> segments;

    // Optional overrides for marker and info window clicks.
    @Nullable
    GoogleMap.OnMarkerClickListener markerClickListener;
    @Nullable
    GoogleMap.OnInfoWindowClickListener infoWindowClickListener;

    /**
     * While this is 1, refreshMarkers leaves the current markers in place.
     */
    int pendingMode = -1;

    // Keep track of which segment should be shown and which one was used during the last map update.
    int segmentIndex = 0;
    /**
     * Starts at -1 so the first moveToSegment call always goes ahead, even for index 0.
     */
    private int shownSegmentIndex = -1;

    // Map items of the segments, in segment order.
    final ArrayList<StorylineMapItem> segmentMarkers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Without extras, date and dateKey stay null and segmentIndex stays 0.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            date = (Date) extras.get("date");
            dateKey = SummaryTable.formatDate(date);
            // getInt gives 0 when the extra is absent, so the first segment is shown.
            segmentIndex = extras.getInt("segment_index");
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }
        setContentView(R.layout.m_activity_map_map);
        setContainerId(R.id.m_map_scene_container);
        // Both fragments come from the layout set just above, so setContentView must run first.
        FragmentManager manager = getSupportFragmentManager();
        mapFragment = (SupportMapFragment) manager.findFragmentById(R.id.m_map);
        promptFragment = (PromptControllerFragment) manager.findFragmentById(R.id.m_map_prompt);
        resources = getResources();
        topPadding = resources.getDimensionPixelSize(R.dimen.m_map_options_top_padding);

        // Save a reference to display metrics for accessing display density later on.
        displayMetrics = resources.getDisplayMetrics();

        // Grab a reference to the database.
        database = DatabaseHelper.getInstance().getWritableDatabase();

        // Keep a reference to the image loading wrapper.
        imageLoader = ImageFetcher.getInstance();
        // loadSegments, below, must run before getMapAsync and showSegmentFragment, which both
        // read segments.
        imageLoader.setCacheDir(getCacheDir());

        // Parse storyline JSON to create a list of segment objects.
        loadSegments();
        // With no stored row, or JSON that does not parse, there is nothing to show.
        if (segments == null) {
            finish();
            return;
        }

        // Start the map initialization process which continues when the map is ready.
        mapFragment.getMapAsync(new MapReadyCallback(this));

        // Show the fragment for the initial segment.
        showSegmentFragment(segments.get(segmentIndex), true);
    }

    /**
     * Maps the tags used by showSegmentFragment to fragments; any other tag logs an error and
     * yields null.
     */
    @Override
    protected Fragment createFragment(String tag) {
        Fragment fragment = null;
        switch (tag) {
            case "place":
                fragment = new SegmentInfoFragment();
                break;
            case "activity":
                fragment = new MapInfoFragment();
                break;
            default:
                LogHelper.logErrorMessage(TAG, "Unknown fragment for map activity");
                break;
        }
        return fragment;
    }

    /**
     * Click overrides are dropped on every fragment switch so one fragment's listeners never apply
     * under the next; the new fragment may set its own.
     */
    @Override
    public void showFragment(String tag, boolean animated) {
        markerClickListener = null;
        infoWindowClickListener = null;
        super.showFragment(tag, animated);
    }

    /**
     * The camera is restored only after the back navigation has run.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Restore the saved camera position, if any.
        if (cameraPosition != null) {
            mapFragment.getMapAsync(new CameraPositionRestorer(this));
        }
    }

    // Lets fragments override the default marker click behavior.
    public void setMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    // Default marker click handling: selects the segment of the clicked marker.
    public boolean onMarkerSelected(Marker marker) {
        int markerIndex = indexOfMarker(marker);
        if (markerIndex >= 0) {
            selectSegment(markerIndex);
        }
        // Returning false lets the map also run its default click behavior of centering on the
        // marker and opening its info window.
        return false;
    }

    // Lets fragments override the default info window click behavior.
    public void setInfoWindowClickListener(@Nullable GoogleMap.OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    // Called when an info window is clicked and no other handler has been configured.
    public void onInfoWindowClicked(Marker marker) {
        getCurrentSegment();
    }

    /**
     * segmentIndex must be a valid index into segments.
     */
    public StorylineItemModel getCurrentSegment() {
        return segments.get(segmentIndex);
    }

    // Redraws the marker of the selected segment on the map.
    public void updateSelectedMarker() {
        mapFragment.getMapAsync(new SelectedMarkerUpdater(this));
    }

    public String getDateKey() {
        return dateKey;
    }

    // Rebuilds the segment markers unless the pending mode is 1.
    public void refreshMarkers() {
        if (pendingMode != 1) {
            clearMarkers();
            mapFragment.getMapAsync(new MapReadyFlagSetter(this));
        }
    }

    public void resetCamera() {
        mapFragment.getMapAsync(new MapReadyRecenterCallback(this));
    }

    // Called when the map needs to snap to the selected marker's position.
    public void centerOnSelectedMarker() {
        int mapWidthHalf = displayMetrics.widthPixels / 2;
        int headerHeightHalf = topPadding / 2;
        int actionbarHeight = getSupportActionBar().getHeight();
        // Half the header plus the full action bar; for example, topPadding 120 and a 56 px action
        // bar give an offset of 116.
        int offsetY = headerHeightHalf + actionbarHeight;

        // Retrieve the currently selected marker and place camera over it.
        StorylineMapItem selectedMarker = segmentMarkers.get(segmentIndex);
        LatLng position = selectedMarker.getActivityMarker().getPosition();
        mapFragment.getMapAsync(new MapReadyCameraOffsetCallback(this, position, mapWidthHalf, offsetY));
    }

    // Go to the next segment or do nothing if this is the last available segment.
    public void nextSegment() {
        if (segmentIndex != segments.size() - 1) {
            selectSegment(segmentIndex + 1);
        }
    }

    // Go to the previous segment or do nothing if the first segment is already on display.
    public void previousSegment() {
        if (segmentIndex != 0) {
            selectSegment(segmentIndex - 1);
        }
    }

    // When asked to display a particular segment, also load its appropriate fragment to show
    // information for it.
    private void selectSegment(int i) {
        // moveToSegment updates segmentIndex first, so the fragment shown next reads the new
        // segment through getCurrentSegment.
        moveToSegment(i, true, true);
        showSegmentFragment(segments.get(i), false);
    }

    // Helper method for displaying a fragment of the type appropriate for the viewed segment.
    private void showSegmentFragment(StorylineItemModel segment, boolean animated) {
        // A segment that is neither a place nor an activity shows no fragment and keeps the
        // current one.
        if (segment.isPlace()) {
            showFragment("place", animated);
        } else if (segment.isActivity()) {
            showFragment("activity", animated);
        }
    }

    // Adds a marker item for each loaded segment to a map that's ready for use.
    void addSegmentMarkers(GoogleMap map) {
        for (int i = 0, size = segments.size(); i < size; i++) {
            StorylineItemModel segment = segments.get(i);
            String type = segment.segmentType;

            // Pass a flag indicating whether this is the selected segment.
            boolean selected = i == segmentIndex;
            // Only the item at segmentIndex starts out selected.
            StorylineMapItem mapItem = new StorylineMapItem(this, resources, segment, selected);

            // Add the new marker item to the list when successfully added to the map.
            if (mapItem.addToMap(map)) {
                segmentMarkers.add(mapItem);

                // Load Facebook and Foursquare venue icons if available.
                if ("place".equals(type) && segment.place != null && (segment.place.isFB() || segment.place.isFoursquare())) {
                    String url = segment.place.icon(displayMetrics.densityDpi);
                    // Only absolute http or https URLs are fetched; null or relative icon paths
                    // keep the default marker.
                    if (url != null && url.startsWith("http")) {
                        // The icon arrives asynchronously; MapImageLoadCallback applies it to this
                        // item later.
                        imageLoader.get(url, new MapImageLoadCallback(this, map, mapItem));
                    }
                }
            }
        }
    }

    // Abstracts marker selection and camera targeting by keeping an index and update flag.
    void moveToSegment(int newIndex, boolean animated, boolean scaleFactored) {
        // Do nothing when the segment is already shown.
        if (shownSegmentIndex != newIndex) {
            // Keep the previously selected marker item to deselect it.
            StorylineMapItem oldMapItem = segmentMarkers.get(segmentIndex);

            // Update index and shown state tracker.
            segmentIndex = newIndex;
            // Set before the asynchronous map update, so a repeat request for the same index is
            // ignored even while that update is pending.
            shownSegmentIndex = newIndex;

            // Update the selection and the camera once the map is ready.
            mapFragment.getMapAsync(new MapReadyLoadCallback(this, oldMapItem, animated, scaleFactored));
        }
    }

    // Synchronize map appearance and camera position.
    void updateMarkerSelection(GoogleMap map, StorylineMapItem oldItem, boolean animated, boolean scaleFactored) {
        if (oldItem != null) {
            oldItem.setSelected(false);
        }

        // Mark the new item as selected.
        StorylineMapItem newItem = segmentMarkers.get(segmentIndex);
        newItem.setSelected(true);

        // Move the camera to the bounds of the new item.
        if (animated) {
            // The animated flag gates any camera move; scaleFactored then picks between animating
            // and jumping.
            moveCameraToBounds(map, newItem.getBounds(), scaleFactored);
        }
    }

    // Find the index of the marker or return -1 if no match is found.
    private int indexOfMarker(Marker marker) {
        for (int i = 0, size = segmentMarkers.size(); i < size; i++) {
            if (segmentMarkers.get(i).matchesMarker(marker)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Fits the camera to the bounds, or zooms to their center when they have no usable span.
     */
    private void moveCameraToBounds(GoogleMap map, LatLngBounds bounds, boolean scaleFactored) {
        if (bounds != null && bounds.northeast != null && bounds.southwest != null) {
            CameraUpdate update;

            // A span that is zero or inverted in either axis, such as a single-point place, cannot
            // be fitted, so it falls back to zoom 17 around the midpoint.
            if (bounds.northeast.latitude <= bounds.southwest.latitude || bounds.northeast.longitude <= bounds.southwest.longitude) {
                // Center and zoom on the middle of degenerate bounds.
                LatLng target = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2.0, (bounds.southwest.longitude + bounds.northeast.longitude) / 2.0);
                update = CameraUpdateFactory.newLatLngZoom(target, 17.0F);
            } else {
                // Pad the bounds by 1.3 times the action bar's height.
                int boundsPadding = (int) Math.round(getSupportActionBar().getHeight() * 1.3);
                update = CameraUpdateFactory.newLatLngBounds(bounds, boundsPadding);
            }

            if (scaleFactored) {
                map.animateCamera(update);
            } else {
                map.moveCamera(update);
            }
        } else {
            // Missing bounds are reported as an event instead of throwing; the camera stays where
            // it is.
            EventSender.send(Event.errorMessage("apps", "LatLngBounds is null or one of its fields is null"));
        }
    }

    /**
     * Builds a marker icon from the loaded bitmap with its colors inverted, centered on the marker
     * background and raised toward the pin.
     */
    void setMarkerIcon(GoogleMap map, StorylineMapItem markerTag, Bitmap loadedIcon, boolean reattach) {
        StorylineItemModel segment = markerTag.getItem();
        Bitmap iconToDraw = BitmapUtil.invertColors(loadedIcon);

        // Scale Facebook and Foursquare icons to a fixed size.
        if (segment.place != null && (segment.place.isFoursquare() || segment.place.isFB())) {
            int iconSize;
            if (segment.place.isFB()) {
                // Facebook icons are scaled to 24 and Foursquare icons to 44, both through
                // scaleForDensity with the display metrics.
                iconSize = 24;
            } else {
                iconSize = 44;
            }
            iconToDraw = BitmapUtil.scaleForDensity(iconToDraw, iconSize, iconSize, displayMetrics);
        }

        // Overlay the icon on top of the marker image and adjust it to appear towards the pin.
        try {
            Bitmap markerLayer = BitmapFactory.decodeResource(resources, R.drawable.m_map_marker_icon);
            // Negative, so it lifts the icon above the vertical center; for example, a background
            // 80 px high gives round(-10) = -10 px.
            int backgroundHorizontalSize = Math.round(-.125f * markerLayer.getHeight());
            Bitmap combinedBitmap = BitmapUtil.createOverlaidBitmap(
                    resources, markerLayer, iconToDraw,
                    (markerLayer.getWidth() - iconToDraw.getWidth()) / 2,
                    backgroundHorizontalSize + (markerLayer.getHeight() - iconToDraw.getHeight()) / 2,
                    iconToDraw.getWidth(),
                    iconToDraw.getHeight()
            );
            markerTag.setIcon(BitmapDescriptorFactory.fromBitmap(combinedBitmap));

            // Re-add the marker so the new icon takes effect.
            if (reattach) {
                markerTag.removeFromMap();
                markerTag.addToMap(map);
            }
        } catch (Exception e) {
            // Any failure here is only logged and nothing is rethrown.
            LogHelper.logError(TAG, "setting map icon failed", e);
        }
    }

    // Removes all segment markers from the list and the map.
    private void clearMarkers() {
        // The list is emptied at once; removal from the map waits until the map is ready.
        segmentMarkers.clear();
        mapFragment.getMapAsync(new MapReadyClearCallback(this));
    }

    // Retrieve storyline data from the database and loads it into the segment list managed by this
    // class.
    private void loadSegments() {
        // Only the first row is read, and its column 1 holds the segments JSON array. With no row
        // or unparsable JSON, segments keeps its previous value.
        Cursor cursor = SegmentTable.queryBySdate(database, dateKey);
        try {
            if (cursor.moveToFirst()) {
                JSONArray jsonSegments = new JSONArray(cursor.getString(1));
                segments = StorylineItemModel.parseSegments(this, jsonSegments, date, true);
            }
        } catch (JSONException e) {
            LogHelper.logError(TAG, "failed to create json array from segments data", e);
        } finally {
            // Closed on every path, including after a parse failure.
            DatabaseFiles.closeQuietly(cursor);
        }
    }
}
