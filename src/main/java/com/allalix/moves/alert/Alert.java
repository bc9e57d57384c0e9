/*
 * An immutable alert record whose constructor stamps the creation time from the wall clock, so two
 * alerts built from the same arguments in different milliseconds neither compare nor hash alike.
 * Alerts sort by lower priority first, then by earlier timestamp, which is what AlertQueue's
 * PriorityBlockingQueue uses to pick the head. Equality covers every field, including timestamp
 * and payload.
 */
package com.allalix.moves.alert;

import android.support.annotation.Nullable;

import org.json.JSONObject;

/**
 * Each instance of this class represents a notice or warning to the user
 * which may be persistent or ephemeral. Alerts are ordered by priority
 * (lower first), then by creation time.
 */
public final class Alert implements Comparable {

	/**
	 * AlertQueue matches alerts on this key to drop repeats, so it must not be null for equals and
	 * hashCode.
	 */
	public final String key;
	public final String type;
	public final int priority;
	public final long timestamp;
	public final String title;
	public final String message;
	public final boolean dismissable;
	@Nullable public final JSONObject payload;

	public Alert(String key, String type, int priority, String title, String message, boolean dismissable,
			@Nullable JSONObject payload) {
		this.key = key;
		this.type = type;
		this.priority = priority;
		// The time is taken here rather than passed in, so callers cannot set it.
		this.timestamp = System.currentTimeMillis();
		this.title = title;
		this.message = message;
		this.dismissable = dismissable;
		this.payload = payload;
	}

	public Alert(String key, String type, int priority, String title, String message, boolean dismissable) {
		this(key, type, priority, title, message, dismissable, null);
	}

	/**
	 * Example: priorities 1 and 3 give -2, so the priority-1 alert comes first; with equal
	 * priorities, timestamps 100 and 200 give -1.
	 */
	public int compareByPriorityThenTime(Alert that) {
		if (this.priority != that.priority) {
			return this.priority - that.priority;
		} else if (this.timestamp == that.timestamp) {
			return 0;
		}
		return this.timestamp < that.timestamp ? -1 : 1;
	}

	@Override
	public int compareTo(Object that) {
		// The cast throws ClassCastException for any argument that is not an Alert.
		return compareByPriorityThenTime((Alert) that);
	}

	@Override
	public boolean equals(Object that) {
		if (this != that) {
			if (!(that instanceof Alert)) {
				return false;
			} else {
				Alert o = (Alert) that;
				// Key and type are dereferenced directly and must be non-null; title, message and
				// payload may be null and then match only another null.
				if (!(o.key.equals(this.key) && o.type.equals(this.type) && o.priority == this.priority &&
					o.timestamp == this.timestamp &&
					(o.title != null ? o.title.equals(this.title) : this.title == null) &&
					(o.message != null ? o.message.equals(this.message) : this.message == null) &&
					(o.payload != null ? o.payload.equals(this.payload) : this.payload == null) && o.dismissable == this.dismissable)) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		byte prime = 31;
		int result = 7;
		result = prime * result + this.key.hashCode();
		result = prime * result + this.type.hashCode();
		result = prime * result + this.priority;
		// The 64-bit timestamp is folded into an int by xoring its high and low halves, as
		// Long.hashCode does.
		result = prime * result + ((int) (this.timestamp ^ (this.timestamp >>> 32)));
		result = prime * result + (this.title == null ? 0 : this.title.hashCode());
		result = prime * result + (this.message == null ? 0 : this.message.hashCode());
		result = prime * result + (this.payload == null ? 0 : this.payload.hashCode());
		result = prime * result + (this.dismissable ? 1 : 0);
		return result;
	}
}
