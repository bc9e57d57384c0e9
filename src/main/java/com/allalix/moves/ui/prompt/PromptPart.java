/*
 * Maps an alert's type to the part that builds and binds its view, and maps an activity request
 * code to the part that handles its result. A fresh instance is built on each call. The fragment
 * calls createView, then bindView, and later onViewRemoved when the view is swapped out or
 * cleared. onViewRemoved and onActivityResult do nothing unless overridden.
 */
package com.allalix.moves.ui.prompt;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.view.View;

import com.allalix.moves.alert.Alert;
import com.allalix.moves.log.Event;
import com.allalix.moves.log.EventSender;
import com.allalix.moves.ui.prompt.actions.AccountCreationPrompt;
import com.allalix.moves.ui.prompt.actions.AppRatingPrompt;
import com.allalix.moves.ui.prompt.actions.CalendarPrompt;
import com.allalix.moves.ui.prompt.actions.CalorieUpsellPrompt;
import com.allalix.moves.ui.prompt.actions.CampaignPrompt;
import com.allalix.moves.ui.prompt.actions.EmailVerificationPrompt;
import com.allalix.moves.ui.prompt.actions.EphemeralPrompt;
import com.allalix.moves.ui.prompt.actions.EphemeralCheckPrompt;
import com.allalix.moves.ui.prompt.actions.HtmlMessagePrompt;
import com.allalix.moves.ui.prompt.actions.LoadingPrompt;
import com.allalix.moves.ui.prompt.actions.LocationUpsellPrompt;
import com.allalix.moves.ui.prompt.actions.MessagePrompt;
import com.allalix.moves.ui.prompt.actions.OkDialogPrompt;
import com.allalix.moves.ui.prompt.actions.UseOfTimeTutorialPrompt;
import com.allalix.moves.ui.prompt.actions.OkPrompt;
import com.allalix.moves.ui.prompt.actions.ResumePrompt;
import com.allalix.moves.ui.prompt.actions.SummaryPrompt;
import com.allalix.moves.ui.prompt.actions.SwipeDismissPrompt;
import com.allalix.moves.ui.prompt.actions.TextPrompt;
import com.allalix.moves.ui.prompt.actions.UseOfTimeNuxPrompt;
import com.allalix.moves.ui.prompt.actions.UseOfTimeSurveyPrompt;
import com.allalix.moves.ui.prompt.actions.WifiScanPrompt;

public abstract class PromptPart<V extends View> {
    /**
     * Returns null for an unknown type after sending an error event; the fragment then dismisses
     * that alert instead of showing it.
     */
    @Nullable
    public static PromptPart createForItem(Alert item) {
        PromptPart promptPart;
        // A switch on a String compares with equals, so a type must match exactly, case included,
        // and a null type throws a NullPointerException.
        switch (item.type) {
            case "appRating":
                promptPart = new AppRatingPrompt();
                break;
            case "campaign":
                promptPart = new CampaignPrompt();
                break;
            case "calorieUpsell":
                promptPart = new CalorieUpsellPrompt();
                break;
            case "createAccount":
                promptPart = new AccountCreationPrompt();
                break;
            // Part classes don't always share the type's name, e.g. ephemeral builds
            // EphemeralCheckPrompt while summaryNuxPullDown builds EphemeralPrompt, so check this
            // table before renaming either.
            case "ephemeral":
                promptPart = new EphemeralCheckPrompt();
                break;
            case "locationUpsell":
                promptPart = new LocationUpsellPrompt();
                break;
            case "mapNux":
                promptPart = new OkPrompt();
                break;
            case "message":
                promptPart = new MessagePrompt();
                break;
            case "navigationNux":
                promptPart = new CalendarPrompt();
                break;
            case "okDialog":
                promptPart = new OkDialogPrompt();
                break;
            case "summaryNuxIntro":
                promptPart = new SummaryPrompt();
                break;
            case "summaryNuxPullDown":
                promptPart = new EphemeralPrompt();
                break;
            case "summaryNuxSegment":
                promptPart = new SwipeDismissPrompt();
                break;
            case "terms":
                promptPart = new HtmlMessagePrompt();
                break;
            case "text":
                promptPart = new TextPrompt();
                break;
            case "trackingOff":
                promptPart = new ResumePrompt();
                break;
            case "useOfTimeAnalyzing":
                promptPart = new LoadingPrompt();
                break;
            case "useOfTimeSurvey":
                promptPart = new UseOfTimeSurveyPrompt();
                break;
            case "useOfTimeTutorial":
                promptPart = new UseOfTimeTutorialPrompt();
                break;
            case "useOfTimeUpsell":
                promptPart = new UseOfTimeNuxPrompt();
                break;
            case "verifyEmail":
                promptPart = new EmailVerificationPrompt();
                break;
            case "wifiOff":
                promptPart = new WifiScanPrompt();
                break;
            default:
                promptPart = null;
                // The event carries no type string, so the log doesn't say which type was unknown.
                EventSender.send(Event.errorMessage("other", "Unrecognized part definition"));
        }
        return promptPart;
    }

    /**
     * Rebuilds a part for a result delivered to the fragment's onActivityResult; only codes 1 to 5
     * map to a part.
     */
    @Nullable
    public static PromptPart createForRequestCode(int requestCode) {
        PromptPart part;
        switch (requestCode) {
            case 1:
                part = new AppRatingPrompt();
                break;
            // Codes 2 and 3 both go to LocationUpsellPrompt, which receives the request code and
            // can tell them apart.
            case 2:
            case 3:
                part = new LocationUpsellPrompt();
                break;
            case 4:
                part = new AccountCreationPrompt();
                break;
            case 5:
                part = new WifiScanPrompt();
                break;
            default:
                part = null;
                // For an unknown code the fragment sends its own error event as well, so one such
                // result yields two events.
                EventSender.send(Event.errorMessage("other", "Unrecognized request code"));
        }
        return part;
    }

    /**
     * Called before bindView; the returned view is what the fragment adds to its switcher and
     * shows.
     */
    public abstract V createView(Context context);
    /**
     * Fills the view from the alert; the fragment passes itself so the part can call back into it.
     */
    public abstract void bindView(PromptControllerFragment fragment, Alert alert, V view);

    /**
     * Called once the view has left the switcher, on a swap to another prompt or when the views
     * are cleared; override it to release what bindView set up.
     */
    public void onViewRemoved(PromptControllerFragment fragment, Alert alert, V view) {}
    /**
     * Receives the request code as well, so one part can serve several codes.
     */
    public void onActivityResult(PromptControllerFragment fragment,
                                 int requestCode, int resultCode, Intent data) {}

}
