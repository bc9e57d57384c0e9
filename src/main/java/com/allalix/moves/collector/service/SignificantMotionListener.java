/*
 * Runs when the significant motion sensor fires during battery saving and starts the accuracy
 * service's exit intent to leave that mode.
 */
package com.allalix.moves.collector.service;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;

@TargetApi(18)
final class SignificantMotionListener extends TriggerEventListener {
	final Context context;
	SignificantMotionListener(Context context) {
		super();
		this.context = context;
	}
	@Override
	public void onTrigger(TriggerEvent event) {
		context.startService(CollectorAccuracyService.exitBatterySavingIntent());
	}
}
