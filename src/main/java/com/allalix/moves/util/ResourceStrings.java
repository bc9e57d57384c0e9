package com.allalix.moves.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.allalix.moves.AppFlags;
import com.allalix.moves.R;
import com.allalix.moves.log.LogHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ResourceStrings {

	private static final String logTag = LogHelper.tagFor(ResourceStrings.class);

	private ResourceStrings() {
	}

	/**
	 * formats number with default formatting
	 * @param number number
	 * @return formatted number
	 */
	public static String formatNumber(long number) {
		// Uses the default locale's grouping, so 1234567 becomes "1,234,567" in English.
		return String.format("%,d", number);
	}

	/**
	 * formats number with default formatting
	 * @param number number
	 * @return formatted number
	 */
	public static String formatNumber(int number) {
		return String.format("%,d", number);
	}

	public static String appendDuration(StringBuilder appendTo, long duration) {
		return DateHelper.formatDuration(null, appendTo, duration, false);
	}

	public static String formatDistance(Resources resources, MeasureUnit unit, Long distance) {
		if (distance == null) {
			return resources.getString(R.string.m_activity_distance_no_value);
		}
		// The distance is in meters; for example, 2500 becomes 2.5 km before unit conversion.
		double km = distance / 1000.0;
		return resources.getString(R.string.m_activity_distance_value,
				MeasureUnit.convertFromMetric(unit, km));
	}

	public static String formatDistance(Resources resources, MeasureUnit unit, Double distance) {
		// Fractional meters are truncated (999.9 becomes 999), and null still gives the no-value
		// text.
		return formatDistance(resources, unit, distance != null ? distance.longValue() : null);
	}

	/**
	 * formats provided number as percentage
	 * @param number number
	 * @return formatted percentage
	 */
	public static String formatPercentage(Resources resources, int number) {
		return resources.getString(R.string.m_activity_percentage, number);
	}

	public static void copyRawResource(Resources resources, int resId, OutputStream outputStream)
			throws IOException {

		// Only the resource stream is closed here; the caller owns and closes outputStream.
		InputStream input = resources.openRawResource(resId);
		try {
			byte[] buffer = new byte[1024];
			int length;
			while ((length = input.read(buffer)) != -1) {
				outputStream.write(buffer, 0, length);
			}
		} finally {
			IoUtil.closeQuietly(input);
		}
	}

	public static String readRawResource(Context context, int resId) {
		return readRawResourceText(context.getResources(), resId);
	}

	/**
	 * loads raw resource from resources.
	 *
	 * @param resources resources
	 * @param resId resource
	 * @return resource content OR null if there are any errors when reading
	 */
	public static String readRawResourceText(Resources resources, int resId) {
		try {
			long started = System.currentTimeMillis();
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			copyRawResource(resources, resId, output);
			if (AppFlags.debugMode) {
				LogHelper.logDebug(logTag, "read raw resource " + resId + "in " + (System.currentTimeMillis() - started) + "ms");
			}
			// Bytes are decoded with the platform default charset.
			return output.toString();
		} catch (IOException e) {
			// ignored
		}
		return null;
	}

	public static void readRawResourceAsync(Context context, int resId, RawResourceCallback<String> callback) {
		RawResourceTask task = new RawResourceTask(callback, context, resId);
		// The thread pool lets this read run alongside other AsyncTasks instead of queuing behind
		// them.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * reads url from string resource and appends tracking params to it.
	 *
	 * @param context context
	 * @param resId string resource with url
	 * @return url with tracking params
	 */
	public static String getTrackedUrl(Context context, int resId) {
		String urlWithParams = context.getString(resId);
		return appendTrackingParams(context, urlWithParams);
	}

	public static String appendTrackingParams(Context context, String url) {
		// append additional tracking params
		if (url.contains("moves-app.com") && !url.contains("branch=")) {
			StringBuilder buffer = new StringBuilder(url);
			// Picks the separator: "&" after an existing query unless the URL already ends with
			// one, else "?". For example, "...?x=1" becomes "...?x=1&" followed by the query.
			if (url.contains("?")) {
				if (!url.endsWith("&")) {
					buffer.append("&");
				}
			} else {
				buffer.append("?");
			}
			buffer.append(getTrackingQuery(context));
			return buffer.toString();
		}
		return url;
	}

	/**
	 * builds tracking query from app version name and code
	 */
	private static String getTrackingQuery(Context context) {
		return context.getString(R.string.m_url_moves_qs,
				AppInfo.getVersionName(context),
				AppInfo.getVersionCode(context));
	}

	/**
	 * Formats provided history length (in minutes) for UI.
	 *
	 * @param resources resources
	 * @param historyLength history length in minutes
	 * @return human readable value
	 */
	public static String formatHistoryLength(Resources resources, int historyLength) {
		String value;
		// Units are truncated, so 150 minutes shows as 2 hours and 2879 minutes as 1 day. The
		// count also selects the plural form.
		if (historyLength < 60) {
			value = resources.getQuantityString(
					R.plurals.m_account_history_length_minutes, historyLength, historyLength);
		} else if (historyLength < 24*60) {
			int hours = historyLength / 60;
			value = resources.getQuantityString(
				R.plurals.m_account_history_length_hours, hours, hours);
		} else {
			int days = historyLength / (60 * 24);
			value = resources.getQuantityString(
					R.plurals.m_account_history_length_days, days, days);
		}
		return value;
	}
}
