/*
 * Handles push-messaging callbacks for the app. The sender id from configuration is passed to the
 * superclass when the service is built. A registration id received is stored in app settings and
 * set back to null when unregistered. Messages and errors are only logged.
 */
package com.allalix.moves.gcm;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.allalix.moves.AppSettings;
import com.allalix.moves.ConfigStrings;
import com.allalix.moves.MovesConfig;
import com.allalix.moves.log.Logger;
import com.allalix.moves.util.IntentFormatter;

public class GCMIntentService extends GCMBaseIntentService {

	private static final boolean debug = MovesConfig.DEBUG;
	private static final String logTag = Logger.tagFor(GCMIntentService.class);

	public GCMIntentService() {

		// The superclass receives the sender id here, and every registration callback below relies
		// on it.
		super(ConfigStrings.senderConfig.getSenderId());
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {

		final AppSettings settings = AppSettings.getInstance(context);

		settings.setGcmId(registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {

		AppSettings.getInstance(context).setGcmId(null);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {

		if (debug)
			Logger.debug(logTag, "GCM message receiver: " + IntentFormatter.format(intent));
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {

		Logger.debug(logTag, "onRecoverableError, errorId: " + errorId);
		// Returns the superclass decision on whether to retry; this override only adds a log line.
		return super.onRecoverableError(context, errorId);
	}

	@Override
	protected void onError(Context context, String errorId) {

		Logger.error(logTag, "GCM error, errorId: " + errorId);
	}
	
}
