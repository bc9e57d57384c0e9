/*
 * Handles the positive choice of an app rating dialog. It logs a positive click and opens
 * AppRatingPrompt.MARKET_URI with a VIEW intent, showing a long toast if no installed activity can
 * handle that URI.
 */
package com.allalix.moves.ui.prompt.actions;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.allalix.moves.R;
import com.allalix.moves.log.TimingTracker;

class AppRatingClickListener implements DialogInterface.OnClickListener {
    private final Context context;
    private final AppRatingPrompt owner;

    AppRatingClickListener(AppRatingPrompt owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        TimingTracker.recordStep("appRating", "click", "positive");
        Intent i = new Intent(Intent.ACTION_VIEW, AppRatingPrompt.MARKET_URI);
        // startActivity throws ActivityNotFoundException when nothing resolves the intent, for
        // example when no app handles market URIs. Catching it turns that failure into a toast
        // instead of a crash.
        try {
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.m_app_rating_failed_to_launch_play_store,
                    Toast.LENGTH_LONG).show();
        }
    }
}
