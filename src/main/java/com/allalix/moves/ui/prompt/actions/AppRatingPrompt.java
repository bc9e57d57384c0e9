/*
 * Shows the in-app rating prompt and sends the user's answer to the profile store, the timing log
 * and a background feedback upload. bindRatingView reads the campaign id from the alert payload
 * and starts an "appRating" timing session. It then gives each of the four buttons a listener that
 * holds this instance, all four buttons, the fragment, the prompt and that id. The static call*
 * methods let those listeners reach the private steps: disabling the buttons, dismissing through
 * submitRating, or opening the rating dialog. An activity result with request code 1 carries a
 * mood and optional feedback text and ends in postFeedback.
 */
package com.allalix.moves.ui.prompt.actions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageButton;

import com.allalix.moves.MovesApplication;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.R;
import com.allalix.moves.alert.Alert;
import com.allalix.moves.api.MovesApi;
import com.allalix.moves.api.MovesApiProvider;
import com.allalix.moves.log.Event;
import com.allalix.moves.log.EventSender;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.log.TimingTracker;
import com.allalix.moves.ui.prompt.PromptControllerFragment;
import com.allalix.moves.ui.prompt.PromptPart;
import com.allalix.moves.ui.prompt.view.PromptAppRatingView;

public class AppRatingPrompt extends PromptPart {
    final static String TAG = LogHelper.tagFor(AppRatingPrompt.class);
    
    final static Uri MARKET_URI = Uri.parse("market://details?id=com.allalix.moves");
    
    /**
     * Shared profile singleton; submitRating records the campaign as seen through it.
     */
    final ProfileStore userSettings = ProfileStore.getInstance();
    /**
     * Built once per prompt instance from the application context, not from a fragment's context.
     */
    final MovesApi api = MovesApiProvider.getApiInstance(MovesApplication.getContext());

    // Entry points for the rating listeners, which cannot reach the private members directly.
    static void callPostFeedback(AppRatingPrompt ratingPrompt, Context context, int rating, String feedback) {
        ratingPrompt.postFeedback(context, rating, feedback);
    }

    static void callDisableButtons(AppRatingPrompt ratingPrompt, ImageButton closeButton, ImageButton angryButton, ImageButton mehButton, ImageButton happyButton) {
        ratingPrompt.disableButtons(closeButton, angryButton, mehButton, happyButton);
    }

    static void callShowRatingDialog(AppRatingPrompt ratingPrompt, PromptControllerFragment fragment) {
        ratingPrompt.showRatingDialog(fragment);
    }

    /**
     * rating is a String used only as the click step name in the timing log.
     */
    static void callSubmitRating(AppRatingPrompt ratingPrompt, PromptControllerFragment fragment, Alert prompt, String id, String rating) {
        ratingPrompt.submitRating(fragment, prompt, id, rating);
    }

    @Override
    public View createView(Context context) {
        return createRatingView(context);
    }
    
    @Override
    public void bindView(PromptControllerFragment fragment, Alert prompt, View view) {
        // The cast assumes view came from createView of this class; any other view type throws
        // ClassCastException.
        bindRatingView(fragment, prompt, (PromptAppRatingView)view);
    }
    
    public PromptAppRatingView createRatingView(Context context) {
        return new PromptAppRatingView(context);
    }
    
    public void bindRatingView(final PromptControllerFragment fragment, final Alert prompt, PromptAppRatingView ratingView) {
        // Campaign id from the alert payload; null when the prompt or its payload is null, and
        // handed to every listener as is.
        final String id;
        if(prompt != null && prompt.payload != null) {
            id = prompt.payload.optString("id");
        } else {
            id = null;
        }
        final ImageButton closeButton = ratingView.getCloseButton();
        final ImageButton angryButton = ratingView.getAngryButton();
        final ImageButton mehButton = ratingView.getMehButton();
        final ImageButton happyButton = ratingView.getHappyButton();
        
        // Each bind starts the session and logs one prompt impression, so binding the view again
        // counts again.
        TimingTracker.startSession("appRating");
        TimingTracker.recordStep("appRating", "impression", "prompt");
        
        // Every listener gets this instance and all four buttons; the close listener takes id
        // before fragment and prompt, while the other three take it last.
        closeButton.setOnClickListener(new AppRatingCloseListener(this,closeButton,angryButton,mehButton,happyButton,id,fragment,prompt));
        angryButton.setOnClickListener(new AppRatingAngryListener(this,closeButton,angryButton,mehButton,happyButton,fragment,prompt,id));
        mehButton.setOnClickListener(new AppRatingMehListener(this,closeButton,angryButton,mehButton,happyButton,fragment,prompt,id));
        happyButton.setOnClickListener(new AppRatingHappyListener(this,closeButton,angryButton,mehButton,happyButton,fragment,prompt,id));
    }
    
    @Override
    @SuppressLint("SwitchIntDef")
    public void onActivityResult(PromptControllerFragment fragment, int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                // Feedback text is read only on RESULT_OK; any other result code gives null and is
                // logged as "cancel".
                String feedback = (resultCode == Activity.RESULT_OK) ? data.getExtras().getString("feedback") : null;
                TimingTracker.recordStep("appRating", "click", resultCode == Activity.RESULT_OK ? "okay" : "cancel");
                // The mood is read whatever the result code, so a cancelled screen still posts its
                // rating: RESULT_CANCELED with mood 2 posts rating 2 with null feedback. A missing
                // mood extra reads as 0.
                int rating = data.getExtras().getInt("mood");
                postFeedback(fragment.getContext(), rating, feedback);
                break;
            default:
                // Any other request code is only reported as an error event; nothing is posted.
                EventSender.send(Event.errorMessage("other", "Unrecognized activity result in app rating"));
                break;
        }
    }
    
    /**
     * Disabled views ignore clicks, so after this call no button of the prompt can start another
     * action.
     */
    private void disableButtons(ImageButton closeButton, ImageButton angryButton, ImageButton mehButton, ImageButton happyButton) {
        closeButton.setEnabled(false);
        angryButton.setEnabled(false);
        mehButton.setEnabled(false);
        happyButton.setEnabled(false);
    }
    
    private void submitRating(PromptControllerFragment fragment, final Alert prompt, final String id, final String rating) {
        // The campaign is marked seen and saved in the background before the prompt is dismissed.
        userSettings.markCampaignSeen(id).saveAsync();
        TimingTracker.recordStep("appRating", "click", rating);
        fragment.dismissPrompt(prompt);
    }
    
    /**
     * Package-private so the listeners can call it; rating goes to both dialog buttons, and the
     * write button also gets the fragment.
     */
    final void showFeedbackDialog(PromptControllerFragment fragment, int rating) {
        final Context context = fragment.getContext();
        TimingTracker.recordStep("appRating", "impression", "feedbackDialog");
        new AlertDialog.Builder(context)
            .setTitle(R.string.m_app_rating_feedback_dialog_title)
            .setMessage(R.string.m_app_rating_feedback_dialog_message)
            .setPositiveButton(R.string.m_app_rating_dialog_write, new AppRatingPositiveListener(this, fragment, context, rating))
            .setNegativeButton(R.string.m_app_rating_dialog_no_thanks, new AppRatingNegativeListener(this, context, rating))
            .show();
    }
    
    /**
     * Logs the dialog impression before showing it; the rate button gets only the context, the
     * no-thanks button only this instance.
     */
    private void showRatingDialog(PromptControllerFragment fragment) {
        final Context context = fragment.getContext();
        TimingTracker.recordStep("appRating", "impression", "appRatingDialog");
        new AlertDialog.Builder(context)
            .setTitle(R.string.m_app_rating_dialog_title)
            .setMessage(R.string.m_app_rating_dialog_message)
            .setPositiveButton(R.string.m_app_rating_dialog_rate, new AppRatingClickListener(this, context))
            .setNegativeButton(R.string.m_app_rating_dialog_no_thanks, new AppRatingDismissListener(this))
            .show();
    }
    
    /**
     * Sent off the main thread, where network calls are not allowed. feedback is null when the
     * feedback screen was cancelled.
     */
    private void postFeedback(Context context, int rating, @Nullable String feedback) {
        // THREAD_POOL_EXECUTOR runs tasks in parallel instead of on AsyncTask's serial queue, so
        // the upload does not wait behind other queued tasks.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new FeedbackSubmitTask(this, feedback, rating, context));
    }   
}
