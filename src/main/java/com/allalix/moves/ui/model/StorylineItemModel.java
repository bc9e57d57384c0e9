/*
 * Turns the segments array of a day's storyline JSON into a flat list of view items for display.
 * parseSegments walks the segments in order. Each place or off segment becomes one item, each move
 * segment becomes one item per activity, and place entries with impossible coordinates are
 * dropped. It keeps the last appended item so that two neighbours show their shared boundary time
 * only once. configFirstAndLast then adjusts the day's edge items, and configAMPM decides where a
 * 12-hour clock needs an AM/PM suffix, carrying a pending suffix to the next item when neither
 * time of the current one is shown.
 */
package com.allalix.moves.ui.model;

import android.content.Context;
import android.text.format.DateFormat;

import com.google.android.gms.maps.model.LatLng;
import com.allalix.moves.AppFlags;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.util.DateHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * View model for a storyline item.
 * 
 */
public class StorylineItemModel {
    private final static String TAG = LogHelper.tagFor(StorylineItemModel.class);
    /**
     * Read once at class load from the app flags; only the empty logging checks in
     * configFirstAndLast read it.
     */
    private final static boolean LOCAL_LOGD = AppFlags.debugMode;
    
    /**
     * Set only for place items, from the segment's optional place object.
     */
    public PlaceModel                       place;
    /**
     * Copied from the segment type, so for kept items it is "place", "move" or "off"; the is*
     * methods test it.
     */
    public String                           segmentType;
    public String                           activityType;
    /**
     * Read only for move items; steps and totalDistance default to 0 when the activity lacks the
     * key.
     */
    public long                             steps;
    public double                           totalDistance;
    /**
     * Duration of a move activity in seconds, from its totalTime; stays 0 for place and off items.
     */
    public int                              totalSeconds;
    /**
     * For off items these are clamped to the requested day; for move items endTime is derived as
     * the start plus totalSeconds.
     */
    public Date                             startTime;
    public Date                             endTime;
    public boolean                          first;  // whether this item is first
    public boolean                          last;
    /**
     * Which boundary times the row shows. They are set while parsing from the neighbouring item
     * and the day's edges, and configAMPM reads them to decide where a suffix goes.
     */
    public boolean                          showStartTime;
    public boolean                          showEndTime;
    public boolean                          showStartAMPM;  // whether start time needs "AM" or "PM" suffix
    public boolean                          showEndAMPM;
    /**
     * Set only for place items, from the segment's required location object.
     */
    public LocationModel                    location;
    /**
     * Filled only for move items, and only when parsePointList is true; otherwise null.
     */
    public ArrayList<TrackPointModel>       track;
    /**
     * Null unless the place segment has a non-empty activities array.
     */
    public ActivityModel[]                  inPlaceActivities; // activities at the place, grouped by type
    
    /**
     * Milliseconds between the two times; a null time throws NullPointerException.
     */
    public long getDuration() { return endTime.getTime() - startTime.getTime(); }
    
    @Override
    public String toString() {
        return "StorylineItemModel{" +
                "place=" + place +
                ", segmentType=" + segmentType +
                ", activityType=" + activityType +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", totalTime=" + totalSeconds +
                ", showStartTime=" + showStartTime +
                ", showEndTime=" + showEndTime +
                ", first=" + first +
                ", last=" + last +
                ", steps=" + steps +
                ", totalDistance=" + totalDistance +
                '}';
    }
    
    /**
     * The constant is compared first, so a null segmentType yields false.
     */
    public boolean isPlace() { return "place".equals(segmentType); }
    public boolean isActivity() { return "move".equals(segmentType); }
    public boolean isOff() { return "off".equals(segmentType); }
    
    /**
     * Returns null rather than an empty list when the array is empty. Throws JSONException when a
     * required key is missing, such as type, startTime, endTime, location for places, activities
     * for moves, or trackPoints when requested. prevItem is always the last appended item, so
     * skipped entries never take part in the boundary flags. Segment types other than the three
     * known ones add nothing.
     */
    public static ArrayList<StorylineItemModel> parseSegments(Context context, JSONArray jSegments, Date requestedDate, boolean parsePointList) throws JSONException {
        StorylineItemModel  item;
        StorylineItemModel  prevItem = null;
        
        ArrayList<StorylineItemModel> items = null;
        int cCount = jSegments.length();
        if (cCount > 0) {
            // One map is reused by every place segment; parseInPlaceActivities clears it and
            // copies its values into a new array.
            HashMap<String, ActivityModel> inPlaceActivityHolder = new HashMap<String, ActivityModel>();
            items = new ArrayList<StorylineItemModel>(cCount);
            
            Date now = new Date();
            // Read once from the device setting; when it is true, configAMPM adds no suffixes.
            boolean use24 = DateFormat.is24HourFormat(context);
            // Carries a pending AM/PM suffix from one appended item to the next; each configAMPM
            // call replaces it with its own result.
            boolean forceShowAMPM = false;
            for (int c = 0; c < cCount; c++) {
            	JSONObject jSegment = jSegments.getJSONObject(c);
            	String segType = jSegment.getString("type");
            
            	// Parsed for every segment, but move items take their times from each activity's
            	// own start and duration instead.
            	Date startTime = DateHelper.parseIso(jSegment.getString("startTime"));
            	Date endTime = DateHelper.parseIso(jSegment.getString("endTime"));
            
            	if ("place".equals(segType)) {
            		item = new StorylineItemModel();
                    item.segmentType = segType;
                    item.startTime = startTime;
                    item.endTime = endTime;
                    
                    item.place = JsonObjectFactory.place(jSegment.optJSONObject("place"), null, true);
                    
                    item.location = new LocationModel(jSegment.getJSONObject("location"));
                    
                    // A latitude below -90 or a longitude below -180 cannot be a real position.
                    // Such a segment is dropped before it reaches the list or prevItem.
                    if (item.place != null 
                            && item.place.location != null
                            && (item.place.location.latitude < -90.0
                            || item.place.location.longitude < -180.0)) {
                        // broken place entry
                        continue;
                    }
                    
                    if (jSegment.has("activities")) {
                        parseInPlaceActivities(jSegment, item, inPlaceActivityHolder);
                    }
                    
                    // The time shared with the previous item is shown once: as this place's start
                    // when the previous item is off, otherwise as the previous item's end.
                    item.showEndTime = (false);
                    item.showStartTime = (false);
                    if (prevItem != null) {
                        if ("off".equals(prevItem.segmentType)) {
                            item.showStartTime = (true);
                        } else {
                            prevItem.showEndTime = (true);
                        }
                    }
                    
                    // Runs after the neighbour rules so the day's edges can override them, and
                    // before configAMPM, which reads the final flags. c and cCount count raw
                    // segments, so the edges follow positions in the JSON array.
                    configFirstAndLast(item, requestedDate, c, cCount);
                    
                    forceShowAMPM = configAMPM(use24, c, item, prevItem, forceShowAMPM);
            
                    // append item
                    items.add(item);
                    prevItem = item;
                } else if ("off".equals(segType)) {
                    item = new StorylineItemModel();
                    item.segmentType = segType;
                    item.startTime = startTime;
                    item.endTime = endTime;
                    if (DateHelper.compareDatesOnly(item.startTime, requestedDate) < 0) {
                        // clamp the start to the requested day
                        item.startTime = requestedDate;
                    }
                    // An end on a later day is moved back to the start of that later day; for
                    // example, an off period ending 08:00 the next day ends at that day's
                    // midnight.
                    if (DateHelper.compareDatesOnly(item.endTime, requestedDate) > 0) {
                        item.endTime = new Date(DateHelper.startOfDay(item.endTime.getTime()));
                    }
                    // An off item never shows its own start; it hands the shared boundary to the
                    // previous item's end instead.
                    item.showEndTime = (false);
                    if (prevItem != null) prevItem.showEndTime = (true);
                    item.showStartTime = (false);
                    
                    configFirstAndLast(item, requestedDate, c, cCount);
                    forceShowAMPM = configAMPM(use24, c, item, prevItem, forceShowAMPM);
            
                    // append item
                    items.add(item);
                    prevItem = item;
                } else if ("move".equals(segType)) {
                	// A move segment yields one item per activity, and all of them share the
                	// segment index c.
                	JSONArray jActivities = jSegment.getJSONArray("activities");
                	int aCount = jActivities.length();
                    for (int a = 0; a < aCount; a++) {
                    	JSONObject jActivity = jActivities.getJSONObject(a);
                        item = new StorylineItemModel();
                        startTime = DateHelper.parseIso(jActivity.getString("startTime"));
                        int duration = jActivity.getInt("totalTime");
                        // Example: a start of 09:00:00 and a totalTime of 900 give an end of
                        // 09:15:00.
                        endTime = new Date();
                        endTime.setTime(startTime.getTime() + duration*1000);
                        
                        item.segmentType = segType;
                        item.activityType = jActivity.getString("activity");
                        // The item is built before this check but is never appended, so it never
                        // becomes prevItem.
                        if ("non".equals(item.activityType)) continue; // ignore it
                        
                        item.totalSeconds = duration;
                        item.startTime = startTime;
                        item.endTime = endTime;
                        // Move rows always show their start; showEndTime stays false here, and
                        // only a following place or off item sets it.
                        item.showStartTime = (true);
                        
                        item.steps = jActivity.optLong("steps", 0);
                        item.totalDistance = jActivity.optDouble("totalDistance", 0.0);
                        
                        boolean lastItemInSegment = a == (aCount - 1);
                        // Set directly instead of through configFirstAndLast: first only for the
                        // first activity of segment 0, last only for the final activity of the
                        // final segment.
                        item.first = (c == 0 && a == 0);
                        item.last = (lastItemInSegment && c == (cCount - 1));
                        
                        // Every track point needs lat, lon, hacc and time keys.
                        if (parsePointList) {
                        	JSONArray jTrackPoints = jActivity.getJSONArray("trackPoints");
                            ArrayList<TrackPointModel> track = new ArrayList<TrackPointModel>();
                            for (int b = 0; b < jTrackPoints.length(); b++) {
                            	JSONObject jTrackPoint = jTrackPoints.getJSONObject(b);
                            	track.add(new TrackPointModel(new LatLng(jTrackPoint.getDouble("lat"), jTrackPoint.getDouble("lon")), jTrackPoint.getDouble("hacc"), jTrackPoint.getString("time")));
                            }
                            item.track = track;
                        }
                        // c is the segment index, so every activity of a leading move segment
                        // skips configAMPM's checks.
                        forceShowAMPM = configAMPM(use24, c, item, prevItem, forceShowAMPM);
                
                        // append item
                        items.add(item);
                        prevItem = item;
                    }
                }
            }
        }
        return items;
    }
    
    // groups the segment's activities by type, summing their durations
    private static void parseInPlaceActivities(JSONObject jSegment,
             StorylineItemModel item, HashMap<String, ActivityModel> activityHolder) throws JSONException {
    	// Clearing drops the previous place's groups, and fresh ActivityModel objects are made on
    	// each call, so arrays already handed to earlier items keep their own objects.
    	activityHolder.clear();

        JSONArray jActivities = jSegment.getJSONArray("activities");
        int activityCount = jActivities.length();
        if (activityCount > 0) {
            for (int i = 0; i < activityCount; i++) {
            	JSONObject jActivity = jActivities.getJSONObject(i);
            	String act = jActivity.getString("activity");
            	int duration = jActivity.getInt("totalTime");

            	// Example: wlk 120, wlk 60 and run 300 yield two groups, wlk 180 and run 300.
            	ActivityModel groupedActivity = activityHolder.get(act);
            	if (groupedActivity == null) {
            		activityHolder.put(act, new ActivityModel(act, duration));
                } else {
                	groupedActivity.totalTime += duration;
                }
            }
            // Array order follows HashMap iteration, not JSON order.
            item.inPlaceActivities = activityHolder.values().toArray(new ActivityModel[activityHolder.size()]);
        }
    }
    
    /**
     * i is the segment index and c the segment count. Nothing changes when requestedDate is null.
     * With a single segment both edge blocks run, and the last-item rule decides showEndTime.
     */
    private static StorylineItemModel configFirstAndLast(StorylineItemModel item, Date requestedDate, int i, int c) {
        if (requestedDate != null) {
            if (i == 0) {
                // first item
                if (DateHelper.compareDatesOnly(item.startTime, requestedDate) < 0) {
                    // starts before the requested day
                    item.showStartTime = (false);
                    
                    if (c > 0)
                        item.showEndTime = (false); // don't show end time!
                } else {
                    if (c > 0
                            && !"place".equals(item.segmentType)
                            && !"off".equals(item.segmentType) ) {
                        item.showEndTime = (true);
                    }
                }
                item.first = (true);
            }
            // The last segment shows its end only when that end falls on the requested day,
            // overriding any choice made earlier.
            if (i == c - 1) {
                if (DateHelper.compareDatesOnly(item.endTime, requestedDate) > 0) {
                    // ends after the requested day
                    if (LOCAL_LOGD) {}
                    item.showEndTime = (false); // don't show end time
                    
                } else {
                    if (LOCAL_LOGD) {}
                    item.showEndTime = (true);
                }
                item.last = (true);
            }
        }
        
        return item;
    }
    
    // returns whether the next item has to show AM/PM
    private static boolean configAMPM(boolean use24, int i, StorylineItemModel item, StorylineItemModel prevItem, boolean forceShowAMPM) {
        boolean forceNext = false;
        // Nothing is done on a 24-hour clock or for segment 0.
        if (!use24 && i != 0) {
        	// Example: the previous item ends 11:50 and this one starts 12:10, crossing noon. The
        	// suffix goes on the start if shown, else on the end, else it is deferred to the next
        	// item.
        	boolean needSet = forceShowAMPM || (prevItem != null && DateHelper.crossesNoonOrDay(prevItem.endTime, item.startTime));
            if (needSet) {
                if (item.showStartTime) item.showStartAMPM = true;
                else if (item.showEndTime) item.showEndAMPM = true;
                else forceNext = true;
            }
            // An item that itself spans noon or midnight needs the suffix on its end; if that end
            // is hidden, the next item gets it.
            if (DateHelper.crossesNoonOrDay(item.startTime, item.endTime)) {
                if (item.showEndTime) item.showEndAMPM = true;
                else forceNext = true;
            }
        }
        return forceNext;
    }
}
