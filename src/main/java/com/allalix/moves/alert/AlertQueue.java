package com.allalix.moves.alert;

import android.support.annotation.Nullable;

import java.util.concurrent.PriorityBlockingQueue;

public class AlertQueue {

	private final PriorityBlockingQueue<Alert> queue = new PriorityBlockingQueue<>();

	/**
	 * Returns the lowest priority value, oldest first among equals, or null when empty.
	 */
	public Alert peekNext() {
		return queue.peek();
	}

	/**
	 * An alert with a null key never matches, so it is always added.
	 */
	public void enqueue(Alert... alerts) {
		Alert cached;
		for (Alert alert : alerts) {
			// Skip duplicates even if the new alert happens to be different.
			// Once an alert is enqueued it can only be replaced via removal.
			cached = findByKey(alert.key);
			if (cached == null) {
				queue.add(alert);
			}
		}
	}

	/**
	 * Returns false when no alert with that key is queued.
	 */
	public boolean removeByKey(String key) {
		Alert cached = findByKey(key);
		return cached != null && queue.remove(cached);
	}

	public void clear() {
		queue.clear();
	}

	@Nullable
	private Alert findByKey(String key) {
		if (key != null) {
			for (Alert alert : queue) {
				if (key.equals(alert.key)) {
					return alert;
				}
			}
		}
		return null;
	}
}
