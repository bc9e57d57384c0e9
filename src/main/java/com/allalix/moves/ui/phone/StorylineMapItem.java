/*
 * Wraps one storyline segment model for display on a Google map. A place segment becomes a marker;
 * a move segment becomes a coloured polyline plus an extra marker at the middle of the track. Map
 * options are built lazily and cached by getMapObject, while addToMap and removeFromMap manage the
 * live Marker or Polyline, and reattachToMap rebuilds both. The bounds grow as options are built,
 * and the title and subtitle format duration, distance and speed in metric or imperial units.
 */
package com.allalix.moves.ui.phone;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.allalix.moves.AppFlags;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.R;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.ui.common.ActivityType;
import com.allalix.moves.ui.model.PlaceModel;
import com.allalix.moves.ui.model.StorylineItemModel;
import com.allalix.moves.util.BitmapUtil;

public class StorylineMapItem {
	
	private static final String TAG = LogHelper.tagFor(StorylineMapItem.class);
	private static final boolean DEBUG = AppFlags.debugMode;

	/**
	 * Holds the lazily built MarkerOptions or PolylineOptions, or null when nothing is drawn for
	 * this segment. reattachToMap resets it.
	 */
	private Object cachedOptions;
	/**
	 * The Marker or Polyline currently on the map; null while the item is not added.
	 */
	private Object mapObject;
	/**
	 * Options for a move's extra marker, built once and cleared by reattachToMap.
	 */
	private MarkerOptions activityMarkerOptions;
	
	private StorylineItemModel item;
	private Context context;
	private Resources resources;
	private ProfileStore settings;
	/**
	 * Formatted clock times; each stays null when the model lacks that time.
	 */
	private String startText;
	private String endText;
	private boolean selected;
	private BitmapDescriptor icon;
	/**
	 * A box covering every point seen while building options; null until options are first built.
	 */
	private LatLngBounds bounds;
	/**
	 * The extra marker of a move that carries its info window. It is null for places and while the
	 * item is not on the map.
	 */
	private Marker infoMarker;
	
	public StorylineMapItem(Context context, Resources resources, StorylineItemModel item, boolean selected) {
		
		this.item = item;
		this.context = context;
		this.resources = resources;
		this.settings = ProfileStore.getInstance();
		this.selected = selected;
		
		// A missing time is logged rather than treated as an error.
		if(item.startTime != null) {
			startText = DateUtils.formatDateTime(this.context, item.startTime.getTime(), DateUtils.FORMAT_SHOW_TIME);
		}
		else {
			LogHelper.logWarning(TAG, "no start time for " + item);
		}
		
		if(item.endTime != null) {
			endText = DateUtils.formatDateTime(this.context, item.endTime.getTime(), DateUtils.FORMAT_SHOW_TIME);
		}
		else {
			LogHelper.logWarning(TAG, "no end time for " + item + " starting at " + startText);
		}
	}

	private Object createMapObject() {
		
		Object mapObject = null;
		
		// it is a place entry
		if(isPlace()) {
			mapObject = createMarkerOptions();
		}
		
		// it is a move entry
		else if(isMove()) {
			mapObject = createActivityPolyline();
		}
		
		// it's neither
		else {
			LogHelper.logWarning(TAG, "Unknown map object: " + item);
		}
		
		return mapObject;
	}
	
	private PolylineOptions createPolylineOptions() {
		
		String activityType = item.activityType;
		PolylineOptions polylineOptions = new PolylineOptions();
		
		// Every track point is added in order and also widens bounds.
		for(int i = 0; i < item.track.size(); i ++) {
			
			LatLng position = item.track.get(i).coordinate;
			polylineOptions.add(position);
			bounds = extendBounds(bounds, position);
		}
		
		// Unknown activity codes get colour 0, which is black once an alpha is applied.
		int activityColor = ActivityType.isKnownCode(activityType) ?
				resources.getColor(ActivityType.BY_CODE.get(activityType).colorRes) : 0;
		// Keeps the RGB of the activity colour and replaces its alpha: 0xC0 (about 75% opaque)
		// when selected and 0x50 (about 31%) otherwise. For example, 0xFF33AA00 unselected becomes
		// 0x5033AA00.
		int color = activityColor & 0x00FFFFFF | (selected ? 0xC0000000 : 0x50000000);
		polylineOptions.color(color);
		polylineOptions.width(25f);
		
		return polylineOptions;
	}
	
	private PolylineOptions createActivityPolyline() {
		
		PolylineOptions polylineOptions = null;
		String activityType = item.activityType;
		
		// Only the listed codes get a polyline. A null code or any other code gives null, and
		// addToMap then adds nothing.
		if(activityType == null) {
			Log.w(TAG, "no activity type in " + item);
		}
		else if("wlk".equals(activityType) || "run".equals(activityType) || "cyc".equals(activityType)
				|| "trp".equals(activityType) || "062".equals(activityType)) {
			polylineOptions = createPolylineOptions();
		}
		else {
			// other activity types are not drawn
			if(DEBUG) LogHelper.logDebug(TAG, "activity " + activityType + " ignored");
		}
		
		return polylineOptions;
	}
	
	private MarkerOptions createMarkerOptions() {
		
		PlaceModel place = item.place;
		String title = place.name;
		// Place segments must have a place with a location.
		LatLng position = new LatLng(place.location.latitude, place.location.longitude);
		MarkerOptions options;
		
		if(TextUtils.isEmpty(title)) {
			title = resources.getString(R.string.m_segment_unknown_place);
		}
		
		// Places whose type is unknown or user, or whose isFB returns true, use
		// m_map_marker_noicon; all others use m_map_marker_icon.
		int markerResId = ("unknown".equals(item.place.type) || "user".equals(item.place.type)
				|| item.place.isFB()) ? R.drawable.m_map_marker_noicon : R.drawable.m_map_marker_icon;
		bounds = extendBounds(bounds, position);
		int resourceId = 0;
		
		// Home, work and school places get an icon bitmap drawn onto the marker. Other types keep
		// resourceId 0 and use the marker drawable as is.
		if("home".equals(item.place.type)) {
			resourceId = R.drawable.m_ic_marker_home;
		}
		else if("work".equals(item.place.type)) {
			resourceId = R.drawable.m_ic_marker_work;
		}
		else if("school".equals(item.place.type)) {
			resourceId = R.drawable.m_ic_marker_school;
		}
		
		if(resourceId != 0) {
			Bitmap icon = BitmapFactory.decodeResource(resources, resourceId);
			Bitmap marker = BitmapFactory.decodeResource(resources, markerResId);
			// The icon is centred horizontally and raised by an eighth of the marker height. For a
			// 96 px marker and a 48 px icon, the icon's top is at -12 + 24 = 12.
			int shift = Math.round(-0.125f * marker.getHeight());
			Bitmap bitmap = BitmapUtil.createOverlaidBitmap(
				resources,
				marker,
				icon, 
				(marker.getWidth() - icon.getWidth()) / 2, 
				shift + (marker.getHeight() - icon.getHeight()) / 2,
				icon.getWidth(),
				icon.getHeight());
			BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
			
			// Anchor (0.5, 0.9) places the geographic point at the horizontal centre of the image,
			// one tenth of its height above the bottom edge.
			options = new MarkerOptions()
					.position(position)
					.title(title)
					.snippet(startText + " - " + (endText != null ? endText : ""))
					.icon(descriptor)
					.anchor(0.5f, 0.9f);
		}
		else {
			BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(markerResId);
			options = new MarkerOptions()
				.position(position)
				.title(title)
				.snippet(startText + " - " + (endText != null ? endText : ""))
				.icon(descriptor)
				.anchor(0.5f, 0.9f);
		}
		
		return options;
	}
	
	private LatLngBounds extendBounds(LatLngBounds bounds, LatLng point) {

		// The box starts with zero size at the first point and grows with including. The result is
		// returned rather than stored, so callers assign it back.
		if(bounds == null) {
			bounds = new LatLngBounds(point, point);
		}
		else {
			bounds = bounds.including(point);
		}

		return bounds;
	}
	
	private String formatDuration() {
		
		long milliseconds = 0;
		
		// Uses the span between start and end times, and falls back to totalSeconds when either
		// time is missing.
		if(item.startTime != null && item.endTime != null) {
			milliseconds = item.endTime.getTime() - item.startTime.getTime();
		}
		else {
			milliseconds = (long)(item.totalSeconds * 1000);
		}
		long seconds = milliseconds / 1000;
		// Splits whole seconds into hours and leftover minutes and drops the remaining seconds.
		// For example, 5430 s gives 1 h and 30 min. Under an hour, only minutes are shown.
		long hours = seconds / (60 * 60);
		long minutes = (seconds - hours * 60 * 60) / 60;
		String durationText =  hours > 0 ?
				String.format(resources.getString(R.string.m_general_duration_hours_and_minutes), hours, minutes) :
				String.format(resources.getString(R.string.m_general_duration_minutes), minutes);
		
		return durationText;
	}
	
	private String formatDurationAndDistance() {
		
		long milliseconds = 0;
		
		if(item.startTime != null && item.endTime != null) {
			milliseconds = item.endTime.getTime() - item.startTime.getTime();
		}
		else {
			milliseconds = (long)(item.totalSeconds * 1000);
		}
		
		long seconds = milliseconds / 1000;
		long hours = seconds / (60 * 60);
		long minutes = (seconds - hours * 60 * 60) / 60;
		String durationText =  hours > 0 ?
				String.format(resources.getString(R.string.m_general_duration_hours_and_minutes), hours, minutes) :
				String.format(resources.getString(R.string.m_general_duration_minutes), minutes);
		String unitText =  null;
		double unitMeters;
		
		// The unit follows the profile setting: kilometres of 1000 m or miles of 1609.344 m.
		if(settings.isMetricSystem()) {
			unitMeters = 1000.0;
			unitText = resources.getString(R.string.m_activity_unit_distance_km);
		}
		else {
			unitMeters = 1609.344;
			unitText = resources.getString(R.string.m_activity_unit_distance_mile);
		}
		
		double distance = item.totalDistance / unitMeters;
		// Below 100 units the distance is shown with two significant digits, so 12.34 km reads 12
		// and 3.456 km reads 3.5. From 100 upward it is rounded to a whole number.
		String distanceText =  distance < 100 ?
				String.format("%s / %.02g %s", durationText, distance, unitText) :
				String.format("%s / %d %s", durationText, (int)Math.round(distance), unitText);
		return distanceText;
	}
	
	private String formatSpeed() {
	
		long milliseconds = 0;
		
		if(item.startTime != null && item.endTime != null) {
			milliseconds = item.endTime.getTime() - item.startTime.getTime();
		}
		else {
			milliseconds = (long)(item.totalSeconds * 1000);
		}
		
		// The duration in hours is kept as a fraction. Speed is 0 whenever the duration is not
		// positive, which avoids dividing by zero.
		double seconds = milliseconds / 1000.0f;
		double hours = seconds / ( 60 * 60);
		
		String unitText = null;
		double unitMeters;
		
		if(settings.isMetricSystem()) {
			unitMeters = 1000.0;
			unitText = resources.getString(R.string.m_activity_speed_kmh);
		}
		else {
			unitMeters = 1609.344;
			unitText = resources.getString(R.string.m_activity_speed_mph);
		}
		
		double speed = hours > 0 ? item.totalDistance / unitMeters / hours : 0;
		String stepText = "";
		String activityType = item.activityType;
		
		// Walking and running append a bullet followed by the step count.
		if(activityType != null && ("wlk".equals(activityType) || "run".equals(activityType))) {
			stepText = String.format(" \u2022 %s", resources.getString(R.string.m_activity_title_steps_format, item.steps));	
		}
			

		// Below 100 the speed shows one decimal; for example, 5000 m in 1 h with metric units
		// gives 5.0. Otherwise it is rounded to a whole number.
		String speedText = speed < 100 ?
				String.format("%.1f %s%s", speed, unitText, stepText) :
				String.format("%d %s%s", (int)Math.round(speed), unitText, stepText);
		return speedText;
	}

	public String getTitle() {
		
		// Places show only their duration, moves show duration and distance, and any other segment
		// gets a fixed unknown title.
		return isPlace() ? formatDuration() : isMove() ? formatDurationAndDistance() : 
			resources.getString(R.string.m_segment_unknown_title);
	}

	public String getSubtitle() {
		
		return isMove() ? formatSpeed() : null;
	}

	public Object getMapObject() {
	
		// A null result is not cached, so for segments that draw nothing the options are rebuilt
		// on every call.
		if(cachedOptions == null) {
			cachedOptions = createMapObject();
		}
		
		return cachedOptions;
	}

	public Object getAddedObject() {
		return mapObject;
	}

	public void setIcon(BitmapDescriptor icon) {
		
		this.icon = icon;

		// Only the cached MarkerOptions change, which affects a marker added after this call; a
		// Marker already on the map keeps its icon. Moves ignore this call.
		if(isPlace()) {
			cachedOptions = ((MarkerOptions)getMapObject()).icon(this.icon);
		}
	}

	public void setColor(int color) {
		
		// For moves, both the cached options and, when present, the live polyline get the colour,
		// so a later addToMap uses it too.
		if(isMove()) {
			cachedOptions = ((PolylineOptions)getMapObject()).color(color);
			
			if(mapObject != null) {
				((Polyline)mapObject).setColor(color);
			}
		}
	}
	
	public void setSelected(boolean selected) {
		
		this.selected = selected;
		
		// if this is a move modify its color
		if(isMove()) {
			
			PolylineOptions options = (PolylineOptions)getMapObject();
			
			// Only the alpha is swapped, to 0xC0 or 0x50, while the RGB stays. infoMarker must
			// exist, so a move has to be on the map before its selection changes.
			if(this.selected) {
				setColor((options.getColor() & 0x00FFFFFF) | 0xC0000000);
				infoMarker.showInfoWindow();
			}
			else {
				setColor((options.getColor() & 0x00FFFFFF) | 0x50000000);
				infoMarker.hideInfoWindow();
			}
		}
		
		else if(isPlace()) {
			
			if(mapObject != null) {
				
				if(this.selected) {
					((Marker)mapObject).showInfoWindow();
				}
				else {
					((Marker)mapObject).hideInfoWindow();
				}
			}
		}
	}

	/**
	 * Removes existing marker or polyline from map and re-creates them.
	 * 
	 * @param map	Reference to map containing this item.
	 */
	public void reattachToMap(GoogleMap map) {
		
		// Only items that were on the map are added again. Clearing the caches forces fresh
		// options, so changes in the model or in selection take effect.
		if(removeFromMap()) {
			cachedOptions = null;
			activityMarkerOptions = null;
			addToMap(map);
			refreshInfoWindow();
		}
	}
	
	/**
	 * Hides and shows again the info window of the marker if it is currently shown.
	 */
	public void refreshInfoWindow() {
		
		if(this.mapObject instanceof Marker) {
			Marker marker = (Marker)this.mapObject;
	
			// Info windows are drawn once when shown, so hiding and showing the window again makes
			// it render the current title and snippet.
			if(marker.isInfoWindowShown()) {
				marker.hideInfoWindow();
				marker.showInfoWindow();
			}
		}
	}
	
	public boolean addToMap(GoogleMap map) {
		
		boolean isAdded = false;
		
		if(DEBUG) LogHelper.logDebug(TAG, "adding to map, this: " + this);
		
		// Nothing happens while an object is already on the map, so repeated calls add no
		// duplicates. The result tells whether this call added something.
		if(mapObject == null) {
			
			if(isPlace()) {
				MarkerOptions markerOptions = getMarkerOptions();
				
				if(markerOptions != null) {
					mapObject = map.addMarker(markerOptions);
					
					if(selected) {
						((Marker)mapObject).showInfoWindow();
					}
				}
			}
			else if(isMove()) {
				PolylineOptions polylineOptions = getPolylineOptions();
				
				if(polylineOptions != null) {
					mapObject = map.addPolyline(polylineOptions);
					
					// Each polyline gets an extra marker at the middle of its track that carries
					// the activity title and shows the info window for the move.
					infoMarker = map.addMarker(createActivityMarkerOptions());
					if(selected) { 
						infoMarker.showInfoWindow();
					}
				}
			}
			
			isAdded = mapObject != null;
		}
		
		return isAdded;
	}
	
	public boolean removeFromMap() {
		
		boolean removed = false;
		
		if(mapObject != null) {
		
			if(mapObject instanceof Marker) {
				((Marker)mapObject).remove();
				removed = true;
			}
			else if(mapObject instanceof Polyline) {
				((Polyline)mapObject).remove();
				infoMarker.remove();
				removed = true;
			}
			
			// Both references are cleared, so a later addToMap can add the item again.
			mapObject = null;
			infoMarker = null;
		}
		
		return removed;
	}

	public LatLngBounds getBounds() {

		return bounds;
	}

	public boolean isPlace() {
		
		// segmentType must not be null. At most one of isPlace and isMove is true.
		return item.segmentType.equals("place");
	}

	public boolean isMove() {
		
		return item.segmentType.equals("move");
	}
	
	public boolean matchesMarker(Marker marker) {
		
		boolean matches = false;
		
		if(mapObject != null) {

			// A place is matched by its own marker and a move by its extra marker, both compared
			// by map id; a polyline itself never matches.
			String id = (mapObject instanceof Marker ? ((Marker)mapObject) : infoMarker).getId();
			
			if(id != null && id.equals(marker.getId())) {
				matches = true;
			}
		}
		
		return matches;
	}

	public StorylineItemModel getItem() {

		return item;
	}
	
	private MarkerOptions getMarkerOptions() {
		
		return (MarkerOptions)getMapObject();
	}

	private PolylineOptions getPolylineOptions() {
		
		return (PolylineOptions)getMapObject();
	}
	
	private MarkerOptions createActivityMarkerOptions() {

		if(activityMarkerOptions == null) {
			
			LatLng position = null;
			
			// An empty track falls back to the coordinate 0,0 after an error is logged.
			if(item.track.isEmpty()) {
				LogHelper.logErrorMessage(TAG, "track is empty, cannot create position for activity marker");
				position = new LatLng(0, 0);
			}
			else {
				// Takes the middle point by index rather than by distance: 5 points give index 2,
				// and 4 points also give index 2.
				int index = item.track.size() / 2;
				position = item.track.get(index).coordinate;
			}
			
			// Only a title is set, with no snippet; the icon comes from the m_pixel drawable.
			activityMarkerOptions = new MarkerOptions()
				.position(position)
				.title(getActivityTitle(item.activityType))
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.m_pixel));
		}

		return activityMarkerOptions;
	}
	
	public Marker getActivityMarker() {
		
		// Returns the extra marker for a move, the marker for a place, or null while the item is
		// not on the map.
		return infoMarker != null ? infoMarker : (Marker)mapObject;
	}

	private String getActivityTitle(String activityType) {
		
		String title = null;
		
		// Only four codes get a title. Any other code, including 062, which createActivityPolyline
		// still draws, gets null.
		if(DEBUG) LogHelper.logDebug(TAG, "creating activity marker title from activityType: " + activityType);
		
		if("wlk".equals(activityType)) {
			title = resources.getString(R.string.m_activity_title_walking_long);
		}
		else if("cyc".equals(activityType)) {
			title = resources.getString(R.string.m_activity_title_cycling_long);
		}
		else if("run".equals(activityType)) {
			title = resources.getString(R.string.m_activity_title_running_long);
		}
		else if("trp".equals(activityType)) {
			title = resources.getString(R.string.m_activity_title_transport_long);
		}
		
		return title;
	}
}
