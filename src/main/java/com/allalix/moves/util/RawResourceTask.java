/*
 * Reads a raw resource as text on an AsyncTask worker thread and passes it to the callback on the
 * main thread. ResourceStrings.readRawResourceAsync runs it on the thread pool executor.
 */
package com.allalix.moves.util;

import android.content.Context;
import android.os.AsyncTask;

final class RawResourceTask extends AsyncTask<Void, Void, String> {

	final RawResourceCallback<String> callback;
	final Context context;
	final int resourceId;

	RawResourceTask(RawResourceCallback<String> callback, Context context, int resourceId) {
		this.callback = callback;
		this.context = context;
		this.resourceId = resourceId;
	}

	@Override
	protected String doInBackground(Void... params) {
		return readResource(params);
	}

	@Override
	protected void onPostExecute(String value) {
		deliverResult(value);
	}

	protected void deliverResult(String value) {
		// The code is always 0, even when readRawResourceText returned null after an IOException.
		callback.onResult(0, value);
	}

	protected String readResource(Void... params) {
		return ResourceStrings.readRawResource(context, resourceId);
	}
}
