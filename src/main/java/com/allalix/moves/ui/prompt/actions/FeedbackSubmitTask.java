/*
 * Sends a feedback text and rating through the owner's api, along with the app version label and
 * device model read from the context. It runs as a Runnable. JSON and I/O failures are both logged
 * under AppRatingPrompt.TAG and swallowed, so neither exception leaves run.
 */
package com.allalix.moves.ui.prompt.actions;

import android.content.Context;

import com.allalix.moves.log.LogHelper;
import com.allalix.moves.util.AppInfo;

import java.io.IOException;

import org.json.JSONException;

class FeedbackSubmitTask implements Runnable {
    private final Context context;
    private final String feedback;
    private final AppRatingPrompt owner;
    private final int rating;

    FeedbackSubmitTask(AppRatingPrompt owner, String feedback, int rating, Context context) {
        this.owner = owner;
        this.feedback = feedback;
        this.rating = rating;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            owner.api.sendFeedback(this.feedback, this.rating, AppInfo.getVersionLabel(this.context),
                    AppInfo.getDeviceModel(this.context));
        } catch (JSONException e) {
            LogHelper.logError(AppRatingPrompt.TAG, "Cannot submit feedback", e);
        } catch (IOException e2) {
            LogHelper.logError(AppRatingPrompt.TAG, "Cannot submit feedback", e2);
        }
    }
}
