/*
 * Turns StorylineItemModel segments into content for a StorylineItemView. bindItem dispatches on
 * the segment type to the move, place or off binder. Each of these computes a bar height from the
 * segment's duration through scaleToRange, formats the start and end times and styles the duration
 * text with highlightNumbers. Place rows may start async work: a reverse lookup for the name and a
 * fetch of a category icon or map tile, after checking the shared LruCache. Callbacks get the
 * row's position at bind time; CategoryImageCallback and PlaceNameCallback compare it with
 * ItemState.position to drop results for rebound rows.
 */
package com.allalix.moves.ui.storyline;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;

import com.allalix.moves.R;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.place.Place;
import com.allalix.moves.place.PlaceResolver;
import com.allalix.moves.ui.common.ActivityType;
import com.allalix.moves.ui.model.ActivityModel;
import com.allalix.moves.ui.model.LocationModel;
import com.allalix.moves.ui.model.PlaceModel;
import com.allalix.moves.ui.model.StorylineItemModel;
import com.allalix.moves.util.AppInfo;
import com.allalix.moves.util.DateHelper;
import com.allalix.moves.util.ImageFetcher;
import com.allalix.moves.util.MapUrlBuilder;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A class to bind storyline items. It also loads the category and map
 * images shown in the items.
 */
public class StorylineItemBinder {

	static final String TAG = LogHelper.tagFor(StorylineItemBinder.class);

	/** Parse numbers in text */
	private static final Pattern NUMBER_PATTERN = Pattern.compile("[0-9]+");

	/** Needed to get the end of day */
	private final Calendar calendar = Calendar.getInstance();

	/** Fetches images */
	private final ImageFetcher imageLoader;

	/** Loaded bitmaps are saved here */
	LruCache<Object, Bitmap> bitmapCache;

	/** Time format for start and end times */
	private final DateFormat timeFormat;
	/**
	 * True when the device uses 12-hour time; formatTime then moves or drops the AM/PM part.
	 */
	private final boolean use12Hour;

	/**
	 * Package-visible so PlaceNameCallback can load the unknown-place string.
	 */
	final Resources resources;
	final DisplayMetrics displayMetrics;
	private final PlaceResolver placeLookup;

	/** Start of the day and bar heights in pixels */
	private final Date dayStart;
	private final int moveBarMin;
	private final int moveBarMax;
	private final int placeBarMin;
	/**
	 * Also used as the map tile height in loadMapImage.
	 */
	final int placeBarMax;

	/** Used for highlighting text in segment rows */
	private final int activityDurationTextSize;
	private final int activityInsideDurationTextSize;
	/**
	 * pillWidth is also the map tile width requested in loadMapImage.
	 */
	final int pillWidth, pillCornerRadius;


	/**
	 * @param context used to get resources and configurations
	 * @param dayStart the beginning of the day
	 * @param placeLookup used for looking up places
	 * @param bitmapCache used for loaded bitmaps
	 */
	public StorylineItemBinder(Context context, Date dayStart,
			PlaceResolver placeLookup,
			LruCache<Object, Bitmap> bitmapCache) {
		resources = context.getResources();
		displayMetrics = resources.getDisplayMetrics();

		use12Hour = !android.text.format.DateFormat.is24HourFormat(context);
		timeFormat = android.text.format.DateFormat.getTimeFormat(context);
		this.dayStart = dayStart;
		this.placeLookup = placeLookup;
		this.bitmapCache = bitmapCache;

		imageLoader = ImageFetcher.getInstance();
		// The fetcher is a shared instance; its cache directory is set again each time a binder is
		// constructed.
		imageLoader.setCacheDir(AppInfo.getCacheDirSafe(context));

		pillWidth =
				resources.getDimensionPixelSize(R.dimen.m_segments_pill_width);
		pillCornerRadius = resources
				.getDimensionPixelSize(R.dimen.m_segments_pill_corner_radius);
		// Bar limits are fractions of the screen height; on a 1920-pixel-tall screen they come to
		// 132, 600, 210 and 450 pixels.
		moveBarMin = (int) (0.06875f * displayMetrics.heightPixels);
		moveBarMax = (int) (0.3125f * displayMetrics.heightPixels);
		placeBarMin = (int) (0.109375f * displayMetrics.heightPixels);
		placeBarMax = (int) (0.234375f * displayMetrics.heightPixels);

		activityDurationTextSize = resources
				.getDimensionPixelSize(R.dimen.m_activity_duration_unit_text_size);
		activityInsideDurationTextSize = resources
				.getDimensionPixelSize(R.dimen.m_activity_inside_duration_unit_text_size);
	}

	/**
	 * Binds view to storyline item
	 * @param state item state
	 * @param model storyline item
	 */
	public void bindItem(ItemState state, StorylineItemModel model) {
		// An unrecognized type is only logged, so the view keeps whatever it showed before.
		switch (model.segmentType) {
			case "move":
				bindMoveSegment(state, model);
				break;
			case "place":
				bindPlaceSegment(state, model);
				break;
			case "off":
				bindOffSegment(state, model);
				break;
			default:
				LogHelper.logErrorMessage(TAG, "Unrecognized segment type");
		}
	}

	/**
	 * Binds move segments.
	 */
	private void bindMoveSegment(ItemState state, StorylineItemModel model) {
		StorylineItemView view = state.itemView;

		CharSequence where;
		int vbarRes, minPixels, maxPixels;

		String type = model.activityType;
		String duration =
				DateHelper.formatDuration(
						resources, null, model.totalSeconds, true);

		if (ActivityType.isKnownCode(type)) {
			ActivityType activity = ActivityType.BY_CODE.get(type);
			where = resources.getString(activity.segmentTitleRes, duration);
			where = highlightNumbers(resources, where, activity.colorRes,
					activityDurationTextSize);
			vbarRes = activity.barRes;
			// For known activities, the input range of the height scale comes from the activity's
			// minSeconds and maxSeconds.
			minPixels = activity.minSeconds;
			maxPixels = activity.maxSeconds;
		} else {
			LogHelper.logErrorMessage(TAG, "unrecognized activity" +
					" in move segment");
			where = resources.getString(R.string.m_segment_unknown_title,
					duration);
			// Unknown activities get a 300 to 10800 second input range and the unknown bar
			// drawable.
			vbarRes = R.drawable.m_segment_activity_vbar_unknown;
			minPixels = 300;
			maxPixels = 10800;
		}

		// moveBarMin is both the offset and the lower bound, so the result lies between moveBarMin
		// and moveBarMax.
		int height = scaleToRange(model.totalSeconds,
				minPixels, maxPixels, moveBarMin, moveBarMin, moveBarMax);
		// Times are shown only when the model asks for them; null leaves that time view empty.
		String start = model.showStartTime
				? formatTime(model.startTime, model.showStartAMPM)
				: null;
		String end = model.showEndTime
				? formatTime(model.endTime, model.showEndAMPM)
				: null;

		view.setMoveContent(where, vbarRes, start, end, height);
	}

	/**
	 * Binds place segments
	 */
	private void bindPlaceSegment(ItemState state, StorylineItemModel model) {
		StorylineItemView view = state.itemView;

		PlaceModel place = model.place;
		// Clipped to the displayed day, minus the pre-7am allowance for a first segment.
		long placeDurationSeconds = computeDuration(model);

		// don't show unknown places shorter than 10 minutes,
		// unless the segment is both the first and the last one
		if (place == null || ("unknown".equals(place.type)
				&& placeDurationSeconds < 600
				&& (!model.first || !model.last))) {
			// Null places and short unknown places collapse to the small mini-place row.
			view.clear();
		} else {
			String start, end, name = place.name;
			int textAppearance, imageRes, vbarRes;

			// The input range is 0 to 18000 seconds; one hour with placeBarMin 210 and placeBarMax
			// 450 gives 3600*240/18000 = 48, so 258 pixels.
			int height = scaleToRange((int) placeDurationSeconds,
					0, 18000, placeBarMin, placeBarMin, placeBarMax);

			// if missing a name or the place is unknown, look it up by location
			if (TextUtils.isEmpty(name) || "unknown".equals(place.type)) {
				if (place.location != null) {
					int viewTag = state.position;
					LocationModel location = place.location;
					// A non-null return becomes the title at once; with null the title is left
					// empty, and PlaceNameCallback sets it later if this row still holds viewTag.
					Place foundPlace = placeLookup.resolve(model,
							location.latitude, location.longitude,
							new PlaceNameCallback(this, state, viewTag, view));
					name = foundPlace == null ? null : placeTitle(foundPlace);
				} else {
					name =
							resources.getString(R.string.m_segment_unknown_place);
				}
				// Rows that need a lookup keep the unknown-place style even after a name is found.
				textAppearance = R.style.TextAppearance_Moves_Place_Unknown;
			} else {
				textAppearance = R.style.TextAppearance_Moves_Place;
			}

			// Image choice runs home, work, school markers, then a remote category icon, then a
			// map tile, then nothing.
			vbarRes = R.drawable.m_segment_place_roundrect;
			if ("home".equals(place.type)) {
				imageRes = R.drawable.m_ic_marker_home;
			} else if ("work".equals(place.type)) {
				imageRes = R.drawable.m_ic_marker_work;
			} else if ("school".equals(place.type)) {
				imageRes = R.drawable.m_ic_marker_school;
			} else if (place.isFoursquare() || place.isFB()) {
				String iconUrl = place.icon(displayMetrics.densityDpi);
				// Reset before loading; a cache hit or a CategoryImageCallback failure sets it
				// back to true.
				state.loaded = false;
				imageRes = R.drawable.m_ic_marker_placeholder_dark;
				// The size, 24 for FB and 44 otherwise, goes to CategoryImageCallback; when
				// loadCategoryImage returns true, imageRes -1 stops setPlaceContent from replacing
				// the image.
				if (iconUrl != null && loadCategoryImage(state, iconUrl,
						place.isFB() ? 24 : 44)) {
					imageRes = -1;
				}
			} else if (place.location != null) {
				state.loaded = false;
				imageRes = android.R.color.transparent;
				// On true, vbarRes -1 stops setPlaceContent from overwriting the icon background,
				// where setMapBoxImage puts the tile; on false a loading marker is shown.
				if (loadMapImage(state, place, height)) {
					vbarRes = -1;
				} else {
					imageRes = R.drawable.m_segment_marker_map_loading;
				}
			} else {
				imageRes = android.R.color.transparent;
				LogHelper.logWarning(TAG, "Unknown place with no location: "
						+ place.type + " " + place);
			}

			CharSequence activities = null;
			// The summary is null when no activity qualifies, which hides the activities line.
			if (model.inPlaceActivities != null) {
				activities = buildActivitySummary(resources,
						model.inPlaceActivities, activityInsideDurationTextSize);
			}

			start = model.showStartTime
					? formatTime(model.startTime, model.showStartAMPM)
					: null;
			end = model.showEndTime
					? formatTime(model.endTime, model.showEndAMPM)
					: null;

			view.setPlaceContent(name,
					textAppearance, imageRes, vbarRes,
					start, end, activities,
					height);
		}
	}

	/**
	 * Binds "moves off" segment.
	 */
	private void bindOffSegment(ItemState state, StorylineItemModel model) {
		StorylineItemView view = state.itemView;

		long offDurationSeconds = computeDuration(model);
		// Off segments use the same 0 to 18000 second scale and the same bar limits as places.
		int height = scaleToRange((int) offDurationSeconds,
				0, 18000, placeBarMin, placeBarMin, placeBarMax);
		String duration =
				DateHelper.formatDuration(resources, null,
						offDurationSeconds, true);
		// The duration goes into the off-segment string; then the text before the first number is
		// colored and the text after it is set to the smaller size.
		CharSequence where = resources.getString(R.string.m_segment_moves_off, duration);
		where = highlightNumbers(resources, where,
				R.color.m_segment_movesoff_text_color,
				activityDurationTextSize);

		String start = model.showStartTime
				? formatTime(model.startTime, model.showStartAMPM)
				: null;
		String end = model.showEndTime
				? formatTime(model.endTime, model.showEndAMPM)
				: null;

		view.setOffContent(where, start, end, height);
	}

	// returns true if the image was cached or the loader reports success
	private boolean loadCategoryImage(ItemState state, String url, int size) {
		boolean isImage;
		// Category icons are cached under their url alone, unlike map tiles.
		Bitmap image = bitmapCache.get(url);
		if (image != null) {
			state.loaded = true;
			state.itemView.setCategoryImage(image);
			isImage = true;
		} else {
			int viewTag = state.position;
			// The row position, as a string, is the fetcher key, and the same position goes to the
			// callback to detect recycling.
			isImage = imageLoader.getByKey(String.valueOf(viewTag), url,
					new CategoryImageCallback(
							this, state, viewTag, size, url));
		}
		return isImage;
	}

	private boolean loadMapImage(ItemState state, PlaceModel model, int minHeight) {
		StorylineItemView view = state.itemView;

		// The second corner's latitude is raised by 0.0007 degrees, or by 0.00035 below 240 dpi;
		// the tile size is pillWidth by placeBarMax.
		double offset = displayMetrics.densityDpi < 240 ? 0.0007 / 2 : 0.0007;
		String mapUrl = MapUrlBuilder
				.buildMapUrl(displayMetrics.densityDpi,
						model.location.longitude, model.location.latitude,
						model.location.longitude,
						model.location.latitude + offset,
						pillWidth, placeBarMax);

		// The key joins height and url, for example "258," followed by the url, so the same place
		// at different row heights has separate entries.
		String key = String.format(Locale.US, "%d,%s", minHeight, mapUrl);
		boolean isImage;

		Bitmap image = bitmapCache.get(key);
		if (image == null) {
			int viewTag = state.position;
			isImage = imageLoader.getByKey(String.valueOf(viewTag),
					mapUrl, new ImageDownloadListener(this, minHeight, key,
							viewTag, state, view));
		} else {
			Drawable tile = new BitmapDrawable(resources, image);
			// A cached tile becomes the icon background right away.
			view.setMapBoxImage(tile);
			state.loaded = true;
			isImage = true;
		}

		return isImage;
	}

	/**
	 * Maps value linearly from fromMin..fromMax onto a span of toMax - toMin, adds offset and
	 * clamps to toMin..toMax. The math is integer, so 1800 in 300..10800 onto 132..600 with offset
	 * 132 gives 1500*468/10500 = 66, then 198.
	 */
	private static int scaleToRange(int value, int fromMin, int fromMax,
			int offset, int toMin, int toMax) {
		int d = fromMax - fromMin;
		int l = toMax - toMin;
		int f = (value - fromMin);
		int r = Math.round(f * l / d) + offset;
		// Values outside the input range clamp; for example 0 with fromMin 300 gives a negative r
		// and so toMin.
		return Math.min(toMax, Math.max(toMin, r));
	}

	private long computeDuration(StorylineItemModel model) {
		// make sure segment falls in the day
		calendar.setTime(dayStart);
		calendar.add(Calendar.DATE, 1);
		Date dayEnd = calendar.getTime();

		Date start = model.startTime, end = model.endTime;
		// An open segment's end is derived from its start plus getDuration().
		if (end == null) {
			end = new Date();
			end.setTime(start.getTime() + model.getDuration());
		}

		if (start.before(dayStart))
			start = dayStart;

		// A segment that ends before the day starts yields zero rather than a negative duration.
		if (end.before(start))
			end = start;

		end = end.after(dayEnd) ? dayEnd : end;
		long outsideDuration = end.getTime() - start.getTime();
		outsideDuration /= 1000;

		// For example, a first segment from midnight to 08:00 gives 28800 - 25200 = 3600 seconds;
		// anything up to seven hours gives 0.
		if (model.first)
			// offset extra time before 7am
			outsideDuration = Math.max(outsideDuration - 7 * 60 * 60, 0);

		return outsideDuration;
	}

	/**
	 * Styles a duration string: text before the first digit run gets the color, and text between
	 * and after later digit runs gets the given size, so the digits keep the default size. With
	 * "Walking 1 h 20 min" the color covers "Walking " and the size covers " h " and " min". Text
	 * without digits is returned unstyled.
	 */
	private static Spannable highlightNumbers(Resources resources,
			CharSequence text,
			int colorId, int size) {
		Spannable highlightedDuration = new SpannableString(text);
		Matcher matcher = NUMBER_PATTERN.matcher(text);
		int p = 0;
		if (matcher.find()) {
			highlightedDuration.setSpan(
					new ForegroundColorSpan(resources.getColor(colorId)),
					p, matcher.start(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			p = matcher.end();
			while (matcher.find()) {
				highlightedDuration.setSpan(new AbsoluteSizeSpan(size),
						p, matcher.start(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				p = matcher.end();
			}
			int len = text.length();
			if (p < len) {
				highlightedDuration.setSpan(new AbsoluteSizeSpan(size),
						p, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return highlightedDuration;
	}

	/**
	 * Builds one line per in-place activity that has a known type, lasts at least 300 seconds and
	 * has an in-place title resource of 0 or more, joined by newlines; returns null when none
	 * qualify.
	 */
	private static CharSequence buildActivitySummary(Resources resources,
			ActivityModel[] activities, int size) {
		CharSequence s = null;

		for (ActivityModel activity : activities) {
			String type = activity.type;
			int dt = activity.totalTime;
			if (ActivityType.isKnownCode(type) && dt >= 300) {
				ActivityType activityType = ActivityType.BY_CODE.get(type);
				Integer resId = activityType.inplaceTitleRes;
				if (resId >= 0) {
					String durationString =
							DateHelper.formatDuration(resources, null, dt, true);
					CharSequence line = resources.getString(resId, durationString);
					line = highlightNumbers(resources, line,
							activityType.colorRes, size);
					if (s == null)
						s = line;
					else
						s = TextUtils.concat(s, "\n", line);
				}
			}
		}

		return s;
	}

	/**
	 * In 12-hour mode, isAllCaps turns the first space into a line break ("9:30 AM" becomes "9:30"
	 * over "AM"); otherwise everything from the first space on is dropped ("9:30"). 24-hour times
	 * are returned as formatted.
	 */
	private String formatTime(Date time, boolean isAllCaps) {
		String s = timeFormat.format(time);
		if (use12Hour) {
			if (isAllCaps)
				s = s.replaceFirst(" ", "\n");
			else {
				int pos = s.indexOf(" ");
				if (pos != -1) s = s.substring(0, pos);
			}
		}
		return s;
	}

	/**
	 * Null or nameless places give the unknown-place string; POI names are shown as they are, and
	 * other names go through the by-address string. Also called by PlaceNameCallback.
	 */
	String placeTitle(Place place) {
		String s;
		if (place == null || TextUtils.isEmpty(place.name)) {
			s = resources.getString(R.string.m_segment_unknown_place);
		} else {
			if (place.nameType == Place.NAME_TYPE_POI)
				s = place.name;
			else
				s = resources.getString(R.string.m_segment_place_by_address,
						place.name);
		}

		return s;
	}
}
