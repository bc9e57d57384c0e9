/*
 * Checks, one condition per test, that the summary, calendar and map screens bring up the right
 * prompt in their controller fragments, and that each prompt's buttons lead where they should.
 * setUp first makes a phone with nothing to warn about, then swaps MovesApiProvider's private api
 * for a proxy that only records calls into apiCalls. Each test spoils one condition through the
 * app's own stores or the system shadows, starts the screen, reads the current prompt with
 * shown(), presses its buttons and idles the main looper. A final test feeds Alert objects
 * straight into the queue to check its ordering, its handling of duplicate ids and its handling of
 * unknown types.
 */
package com.allalix.moves.ui.prompt;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.allalix.moves.MovesServerRule;
import com.allalix.moves.NuxManager;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.R;
import com.allalix.moves.UseOfTimeManager;
import com.allalix.moves.UserAttributes;
import com.allalix.moves.account.AccountManager;
import com.allalix.moves.alert.Alert;
import com.allalix.moves.api.AuthResult;
import com.allalix.moves.api.MovesApi;
import com.allalix.moves.api.MovesApiProvider;
import com.allalix.moves.database.DatabaseHelper;
import com.allalix.moves.database.SegmentTable;
import com.allalix.moves.service.AccountSyncService;
import com.allalix.trace.PipelineFacade;
import com.allalix.moves.ui.phone.CreateAccountSelectorActivity;
import com.allalix.moves.ui.phone.FeedbackActivity;
import com.allalix.moves.ui.phone.MapActivity;
import com.allalix.moves.ui.phone.PermissionActivity;
import com.allalix.moves.ui.phone.SimpleWebViewActivity;
import com.allalix.moves.ui.phone.SummaryActivity;
import com.allalix.moves.ui.phone.SurveyActivity;
import com.allalix.moves.ui.prompt.controller.SummaryPromptControllerFragment;
import com.allalix.moves.ui.prompt.view.PromptAppRatingView;
import com.allalix.moves.ui.prompt.view.PromptBetaDialogView;
import com.allalix.moves.ui.prompt.view.PromptDialogView;
import com.allalix.moves.ui.prompt.view.PromptEphemeralView;
import com.allalix.moves.ui.prompt.view.PromptLoadingView;
import com.allalix.moves.ui.prompt.view.PromptLocationUpsellView;
import com.allalix.moves.ui.prompt.view.PromptMessageView;
import com.allalix.moves.ui.prompt.view.PromptOkDialogView;
import com.allalix.moves.ui.prompt.view.PromptTextView;
import com.allalix.moves.ui.setting.calorie.CaloriePersonalDetailsActivity;
import com.allalix.moves.util.AppInfo;
import com.allalix.stubs.server.MovesServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The prompts of the summary, calendar and map screens: each condition, set through the app's own
 * state, brings its prompt up in the host screen's controller fragment, and its buttons reach
 * their results. Server-bound buttons are checked up to the API call (a recording MovesApi).
 */
@RunWith(RobolectricTestRunner.class)
public class PromptControllerFragmentTest {

    @Rule
    public final MovesServerRule rule = new MovesServerRule().runningAsyncTasksAtOnce();

    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000. Tests move the install time back in
     * whole days with it.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private Application app;
    private ProfileStore profile;
    /** calls reaching the API: method name and arguments */
    private final List<String> apiCalls = Collections.synchronizedList(new ArrayList<>());
    /**
     * What the proxy returns for resendVerificationEmail. It stays null unless a test sets it, and
     * every other method gets null too.
     */
    private AuthResult resendResult;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        profile = ProfileStore.getInstance();

        // A phone with nothing to report: space, location, wifi and network in place, first used
        // today.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        // The StatFs call above gives the data directory 100000 total, free and available blocks,
        // so it looks empty; diskFull registers smaller numbers to raise its prompt. Both location
        // permissions are granted here, and a test revokes one to raise the upsell.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Wi-Fi and always-available scanning are both on; wifiOff turns both off.
        wifiManager().setWifiEnabled(true);
        shadowOf(wifiManager()).setIsScanAlwaysAvailable(true);
        profile.setInstallTimestamp(System.currentTimeMillis()).commitChanges();

        // The proxy records each call as the method name plus Arrays.toString of its arguments, or
        // "[]" when args is null, as it is for methods with no parameters. For example, a resend
        // records "resendVerificationEmail[]".
        MovesApi recorder = (MovesApi) Proxy.newProxyInstance(MovesApi.class.getClassLoader(),
                new Class<?>[]{MovesApi.class}, (proxy, method, args) -> {
                    apiCalls.add(method.getName() + (args == null ? "[]" : Arrays.toString(args)));
                    return "resendVerificationEmail".equals(method.getName()) ? resendResult : null;
                });
        // The provider singleton's private api field is overwritten by reflection before any
        // screen starts, so the screens' API calls reach the recorder.
        Field api = MovesApiProvider.class.getDeclaredField("api");
        api.setAccessible(true);
        api.set(MovesApiProvider.getInstance(app), recorder);
    }

    // ---- summary screen ----

    @Test
    public void trackingOff_resumeTurnsTrackingOn() {
        profile.setTrackingEnabled(false).commitChanges();
        SummaryActivity activity = startSummary();

        // With tracking off, the prompt has only its action button. Pressing it turns tracking
        // back on in the profile, and the prompt goes away with its condition.
        PromptMessageView view = (PromptMessageView) shown(activity, R.id.m_summary_prompt);
        assertEquals(string(R.string.m_alert_msg_tracking_off), text(view.getMessageText()));
        // not dismissable: only the resume button
        assertEquals(View.GONE, view.getCloseButton().getVisibility());
        view.getActionButton().performClick();
        idle();

        assertTrue(profile.isTrackingEnabled());
        assertNull(shown(activity, R.id.m_summary_prompt));
    }

    @Test
    public void locationUpsell_permissionThenSettings_announcesTrackingStarted() {
        // coarse location alone does not do: the upsell asks for fine
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With fine location denied and coarse still granted, the upsell appears.
        SummaryActivity activity = startSummary();

        PromptLocationUpsellView view = (PromptLocationUpsellView) shown(activity, R.id.m_summary_prompt);
        assertEquals(string(R.string.m_alert_msg_location_services_off), text(view.getMessageView()));
        // The action first asks for the permission through PermissionActivity, started for a
        // result.
        view.getActionButton().performClick();
        idle();

        ShadowActivity.IntentForResult permission = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PermissionActivity.class.getName(), permission.intent.getComponent().getClassName());
        assertEquals("runtime_permission", permission.intent.getStringExtra(PermissionActivity.EXTRA_REQUEST));
        // The support library puts the fragment's index in the high bits of a fragment's request
        // code; masking with 0xffff keeps the code the fragment asked with, here 2.
        assertEquals(2, permission.requestCode & 0xffff);

        // granted, but GPS is still off: location settings come next
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission is now granted but GPS is off, so the permission result leads on to a
        // location-settings request with code 3.
        setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(activity).receiveResult(permission.intent, Activity.RESULT_OK, permission.intent);
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("location_service", settings.intent.getStringExtra(PermissionActivity.EXTRA_REQUEST));
        assertEquals(3, settings.requestCode & 0xffff);

        // With GPS back on, the settings result replaces the upsell with the tracking-started
        // prompt and its check image.
        setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        idle();
        PromptEphemeralView started = (PromptEphemeralView) shown(activity, R.id.m_summary_prompt);
        assertEquals(string(R.string.m_alert_msg_tracking_started), text(started.getMessageView()));
        assertEquals(View.VISIBLE, started.getCheckImageView().getVisibility());
        // it goes by itself
        idleFor(3);
        // idleFor(3) moved the clock 3.5 s, and by then the ephemeral prompt has gone on its own.
        assertNull(shown(activity, R.id.m_summary_prompt));
    }

    @Test
    public void wifiOff_settingsAsksForScanning_andWifiBroadcastsAddOrDismiss() {
        // Wi-Fi off and always-available scanning off together raise the scan prompt.
        wifiManager().setWifiEnabled(false);
        shadowOf(wifiManager()).setIsScanAlwaysAvailable(false);
        SummaryActivity activity = startSummary();

        PromptMessageView view = (PromptMessageView) shown(activity, R.id.m_summary_prompt);
        assertEquals(string(R.string.m_alert_msg_wifi_scan_off), text(view.getMessageText()));
        // The action requests always-available scanning with code 5 and hides the prompt at once,
        // before any result arrives.
        view.getActionButton().performClick();
        idle();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(WifiManager.ACTION_REQUEST_SCAN_ALWAYS_AVAILABLE, scan.intent.getAction());
        assertEquals(5, scan.requestCode & 0xffff);
        assertNull(shown(activity, R.id.m_summary_prompt));

        // A disabled-state broadcast, with scanning still off, brings the prompt back. An
        // enabled-state broadcast dismisses it, although the shadow's scan setting is not changed.
        app.sendBroadcast(wifiState(WifiManager.WIFI_STATE_DISABLED));
        idle();
        assertTrue(shown(activity, R.id.m_summary_prompt) instanceof PromptMessageView);
        app.sendBroadcast(wifiState(WifiManager.WIFI_STATE_ENABLED));
        idle();
        assertNull(shown(activity, R.id.m_summary_prompt));
    }

    @Test
    public void noInternet_closes_andConnectivityBroadcastsAddOrDismiss() {
        // No active network raises the no-connection prompt, whose message is formatted with an
        // empty argument; the test matches that by passing "" to string().
        shadowOf(connectivityManager()).setActiveNetworkInfo(null);
        SummaryActivity activity = startSummary();

        PromptMessageView view = (PromptMessageView) shown(activity, R.id.m_summary_prompt);
        assertEquals(string(R.string.m_alert_msg_no_inet_connection, ""), text(view.getMessageText()));
        assertEquals(View.GONE, view.getActionButton().getVisibility());
        // Closing hides the prompt. A connectivity broadcast while still offline adds it again,
        // and once a connected Wi-Fi network is active the next broadcast dismisses it.
        view.getCloseButton().performClick();
        idle();
        assertNull(shown(activity, R.id.m_summary_prompt));

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(shown(activity, R.id.m_summary_prompt) instanceof PromptMessageView);
        shadowOf(connectivityManager()).setActiveNetworkInfo(connectedNetwork());
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertNull(shown(activity, R.id.m_summary_prompt));
    }

    @Test
    public void diskFull_staysWithoutButtons() {
        // 1000 total blocks with 100 free and available brings up the disk-full prompt, which has
        // no action and no close button.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 100, 100);
        SummaryActivity activity = startSummary();

        PromptMessageView view = (PromptMessageView) shown(activity, R.id.m_summary_prompt);
        assertEquals(string(R.string.m_alert_msg_disk_full), text(view.getMessageText()));
        assertEquals(View.GONE, view.getActionButton().getVisibility());
        assertEquals(View.GONE, view.getCloseButton().getVisibility());
    }

    @Test
    public void createAccountReminder_selectorResultShowsAccountCreated_notNowHoldsItBack() {
        // Eight days since install bring up the account-creation reminder.
        profile.setInstallTimestamp(System.currentTimeMillis() - 8 * DAY).setCalorieEnabled(true);
        profile.commitChanges();
        SummaryActivity activity = startSummary();

        PromptDialogView view = (PromptDialogView) shown(activity, R.id.m_summary_prompt);
        assertEquals(string(R.string.m_alert_msg_account_create_reminder), text(view.getMessageView()));
        // The primary button starts the account selector for a result with code 4.
        view.getPrimaryButton().performClick();
        idle();
        ShadowActivity.IntentForResult selector = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CreateAccountSelectorActivity.class.getName(), selector.intent.getComponent().getClassName());
        assertEquals(4, selector.requestCode & 0xffff);

        // An OK result from the selector replaces the reminder with the account-created message.
        shadowOf(activity).receiveResult(selector.intent, Activity.RESULT_OK, null);
        idle();
        PromptMessageView created = (PromptMessageView) shown(activity, R.id.m_summary_prompt);
        assertEquals(string(R.string.m_alert_msg_account_created), text(created.getMessageText()));
        created.getCloseButton().performClick();
        idle();

        // still no account: the reminder comes back, until "not now"
        summaryPrompts(activity).refreshPrompts();
        idle();
        view = (PromptDialogView) shown(activity, R.id.m_summary_prompt);
        // The secondary button is the "not now" that keeps the reminder away on the next refresh.
        view.getSecondaryButton().performClick();
        idle();
        summaryPrompts(activity).refreshPrompts();
        idle();
        assertNull(shown(activity, R.id.m_summary_prompt));
    }

    @Test
    public void verifyEmail_resendCallsTheServer_andShowsNoEmailError() {
        // An email sign-in with false as its second argument is what raises the verify-email
        // prompt here.
        AccountManager.getInstance().signInWithEmail("walker@example.org", false);
        // The recorder answers the resend with a noEmail failure, and the prompt shows it as a
        // toast.
        resendResult = AuthResult.failure("noEmail", null);
        SummaryActivity activity = startSummary();

        PromptMessageView view = (PromptMessageView) shown(activity, R.id.m_summary_prompt);
        assertEquals(string(R.string.m_alert_msg_account_verify_email), text(view.getMessageText()));
        view.getActionButton().performClick();
        idle();

        // Exactly one call, with no arguments, reached the API.
        assertEquals(Arrays.asList("resendVerificationEmail[]"), apiCalls);
        assertEquals(string(R.string.m_account_email_verification_resent_error_no_email),
                ShadowToast.getTextOfLatestToast());
        assertNull(shown(activity, R.id.m_summary_prompt));
    }

    @Test
    public void verifyEmail_closeStartsAccountSync() {
        AccountManager.getInstance().signInWithEmail("walker@example.org", false);
        SummaryActivity activity = startSummary();
        // Drains the started-service queue until it is empty, so the next entry can only come from
        // the close button.
        while (shadowOf(app).getNextStartedService() != null) {
            // the screen's own start-up syncs
        }

        PromptMessageView view = (PromptMessageView) shown(activity, R.id.m_summary_prompt);
        view.getCloseButton().performClick();
        idle();

        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(AccountSyncService.actionSyncCredentials, sync.getAction());
        assertNull(shown(activity, R.id.m_summary_prompt));
    }

    @Test
    public void terms_acceptStoresTheVersionAndSyncs() throws Exception {
        // Terms version 2 is newer than the accepted 1, the notice date is an hour back, and the
        // notify period is 7 × 24 × 3600 = 604,800 seconds. With these values the terms prompt
        // shows.
        profile.setProfile(new JSONObject()
                .put("preferences", new JSONObject()
                        .put("features", new JSONObject().put("termsVersion", 2)
                                .put("termsNotifyDate", iso(System.currentTimeMillis() - 3600 * 1000L))
                                .put("termsNotifyPeriod", 7 * 24 * 3600))
                        .put("user", new JSONObject().put("acceptedTermsVersion", 1))))
                .commitChanges();
        SummaryActivity activity = startSummary();
        while (shadowOf(app).getNextStartedService() != null) {
            // the screen's own start-up syncs
        }

        PromptMessageView view = (PromptMessageView) shown(activity, R.id.m_summary_prompt);
        assertEquals(string(R.string.m_alert_msg_terms), text(view.getMessageText()));
        // Accepting stores 2 as the accepted version and starts a profile sync.
        view.getActionButton().performClick();
        idle();

        assertEquals(2, profile.getTermsAcceptedVersion());
        assertEquals(AccountSyncService.actionSyncProfile, shadowOf(app).getNextStartedService().getAction());
        assertNull(shown(activity, R.id.m_summary_prompt));
    }

    @Test
    public void appRating_greatReachesTheServerWithItsMoodAndNoText() throws Exception {
        // the app's own API in place of the recording one, registered
        MovesApiProvider.reset();
        MovesServer.User user = rule.register();
        SummaryActivity activity = startSummary();

        // the button shows its word, and a tap on the word reaches the button
        ViewGroup great = (ViewGroup) ratingPrompt(activity, "rating1").getHappyButton().getParent();
        // The happy button's parent holds its word as child 1; the touch goes to the parent's
        // centre rather than to the button itself.
        assertEquals(string(R.string.m_app_rating_good), text((TextView) great.getChildAt(1)));
        // An ACTION_DOWN and an ACTION_UP 50 ms later at the same point make one tap.
        long t = SystemClock.uptimeMillis();
        great.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, great.getWidth() / 2, great.getHeight() / 2, 0));
        great.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, great.getWidth() / 2, great.getHeight() / 2, 0));
        idle();
        // Polls the server's feedback list for about five seconds; only the main looper was idled,
        // so the send is waited for here.
        for (int i = 0; i < 500 && rule.get().feedback.isEmpty(); i++) {
            Thread.sleep(10);
        }
        // The great rating arrives with mood 2, tagged with the registered user's id.
        assertEquals(2, rule.get().feedback.get(0).get("mood").getAsInt());
        assertEquals(user.id, rule.get().feedback.get(0).get("userId").getAsLong());
    }

    @Test
    public void appRating_happyOpensTheStore_mehAndAngrySendFeedback() throws Exception {
        SummaryActivity activity = startSummary();

        // happy: level-2 feedback, then the store page
        PromptAppRatingView view = ratingPrompt(activity, "rating1");
        // Happy marks rating1 seen and sends feedback with no text and mood 2; its dialog's
        // positive button then opens the store page for the app's package.
        view.getHappyButton().performClick();
        idle();
        assertTrue(profile.getSeenCampaigns().contains("rating1"));
        // feedbackCall(null, 2) builds "sendFeedback[null, 2, <version label>, <device model>]",
        // the same form the recorder writes.
        assertEquals(feedbackCall(null, 2), apiCall(0));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.allalix.moves", store.getDataString());

        // meh, no thanks: level-1 feedback without text
        ratingPrompt(activity, "rating2").getMehButton().performClick();
        // Each rating uses a fresh campaign id; rating1 is already in the seen set by now.
        idle();
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        // No thanks still sends feedback, with mood 1 and no text.
        assertEquals(feedbackCall(null, 1), apiCall(1));

        // angry, write: the feedback screen, then level-0 feedback with its text
        ratingPrompt(activity, "rating3").getAngryButton().performClick();
        idle();
        // Write opens FeedbackActivity for a result with code 1; the test then runs that screen as
        // its own activity from the same intent.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult write = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, write.requestCode & 0xffff);
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, write.intent).setup().get();
        ((TextView) feedback.findViewById(R.id.m_feedback)).setText("Lost my morning walk");
        shadowOf(feedback).clickMenuItem(R.id.m_menu_send);
        assertTrue(feedback.isFinishing());
        // The feedback screen's result is handed back to the summary, which sends the typed text
        // with mood 0.
        shadowOf(activity).receiveResult(write.intent, shadowOf(feedback).getResultCode(),
                shadowOf(feedback).getResultIntent());
        idle();
        assertEquals(feedbackCall("Lost my morning walk", 0), apiCall(2));
        // Three calls in all, so no feedback was sent twice.
        assertEquals(3, apiCalls.size());
        assertNull(shown(activity, R.id.m_summary_prompt));
    }

    @Test
    public void campaigns_queueEachById_actionOpensTheWebView_closeMarksSeen() throws Exception {
        SummaryActivity activity = startSummary();
        // The campaigns reach the profile after the screen has started, so their prompts come from
        // the profile change.
        profile.setProfile(new JSONObject().put("campaigns", new JSONArray()
                .put(new JSONObject().put("id", "walk").put("text", "Walk more").put("actionText", "Read")
                        .put("actionURL", "http://127.0.0.1/walk").put("pageTitle", "Walking"))
                .put(new JSONObject().put("id", "note").put("text", "A note"))));
        idle();

        PromptMessageView view = (PromptMessageView) shown(activity, R.id.m_summary_prompt);
        assertEquals("Walk more", text(view.getMessageText()));
        assertEquals("Read", text(view.getActionButton()));
        // The action opens the campaign's actionURL in SimpleWebViewActivity with pageTitle as the
        // title extra, and marks the campaign seen.
        view.getActionButton().performClick();
        idle();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(SimpleWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://127.0.0.1/walk", page.getDataString());
        assertEquals("Walking", page.getStringExtra(Intent.EXTRA_TITLE));
        assertTrue(profile.getSeenCampaigns().contains("walk"));

        // the second campaign was queued beside the first; without action text it has no action
        view = (PromptMessageView) shown(activity, R.id.m_summary_prompt);
        assertEquals("A note", text(view.getMessageText()));
        assertEquals(View.GONE, view.getActionButton().getVisibility());
        // Closing marks the second campaign seen too; with both seen, no prompt remains.
        view.getCloseButton().performClick();
        idle();
        assertTrue(profile.getSeenCampaigns().contains("note"));
        assertNull(shown(activity, R.id.m_summary_prompt));
    }

    @Test
    public void calorieUpsell_setupOpensCalorieDetails() {
        // Four days since install raise the calorie upsell, which is read after one more second of
        // looper time.
        profile.setInstallTimestamp(System.currentTimeMillis() - 4 * DAY).commitChanges();
        SummaryActivity activity = startSummary();
        idleFor(1);

        PromptDialogView view = (PromptDialogView) shown(activity, R.id.m_summary_prompt);
        assertEquals(string(R.string.m_calories_upsell), text(view.getMessageView()));
        // Setup opens the calorie details screen with the same action its createIntent uses, and
        // clears the upsell flag.
        view.getPrimaryButton().performClick();
        idle();

        Intent setup = shadowOf(activity).getNextStartedActivity();
        assertEquals(CaloriePersonalDetailsActivity.class.getName(), setup.getComponent().getClassName());
        assertEquals(CaloriePersonalDetailsActivity.createIntent(app).getAction(), setup.getAction());
        assertFalse(UserAttributes.getInstance().shouldShowCalorieUpsell());
        assertNull(shown(activity, R.id.m_summary_prompt));
    }

    @Test
    public void useOfTimeUpsell_turnOn_tutorial_analyzing_finished() throws Exception {
        // eligible: four weeks of use and the experiment group, signed in, calories set up
        profile.setInstallTimestamp(System.currentTimeMillis() - 30 * DAY).setCalorieEnabled(true);
        profile.commitChanges();
        // Group 1 for useoftime_exp1 is written straight into the "moves_experiments" preferences.
        app.getSharedPreferences("moves_experiments", Context.MODE_PRIVATE).edit().putInt("useoftime_exp1", 1).commit();
        AccountManager.getInstance().signInWithEmail("walker@example.org", true);
        PipelineFacade.initialize();
        UseOfTimeManager useOfTime = UseOfTimeManager.getInstance();
        SummaryActivity activity = startSummary();

        PromptBetaDialogView upsell = (PromptBetaDialogView) shown(activity, R.id.m_summary_prompt);
        assertEquals(string(R.string.m_use_of_time_upsell), text(upsell.getMessageView()));
        // Turning the feature on clears its NUX flag and switches on both at-work and commuting.
        upsell.getPrimaryButton().performClick();
        idle();
        assertFalse(useOfTime.shouldShowNux());
        assertTrue(useOfTime.isAtWork() && useOfTime.isCommuting());

        PromptOkDialogView tutorial = (PromptOkDialogView) shown(activity, R.id.m_summary_prompt);
        assertEquals(string(R.string.m_use_of_time_tutorial), text(tutorial.getMessageView()));
        // no model tracked yet when OK is pressed: the analysis is waited for
        useOfTime.setAtWork(false);
        useOfTime.setCommuting(false);
        tutorial.getOkButton().performClick();
        idle();
        PromptLoadingView analyzing = (PromptLoadingView) shown(activity, R.id.m_summary_prompt);
        assertEquals(string(R.string.m_use_of_time_analyzing), text(analyzing.getMessageView()));

        // A finished analysis replaces the loading prompt with the finished tutorial.
        useOfTime.runAnalysis();
        idle();
        PromptOkDialogView finished = (PromptOkDialogView) shown(activity, R.id.m_summary_prompt);
        assertEquals(string(R.string.m_use_of_time_tutorial_finished), text(finished.getMessageView()));
        finished.getOkButton().performClick();
        idle();
        assertNull(shown(activity, R.id.m_summary_prompt));

        // the analyzing prompt's receiver went with it
        useOfTime.runAnalysis();
        idle();
        assertNull(shown(activity, R.id.m_summary_prompt));
    }

    @Test
    public void useOfTimeSurvey_answerOpensTheSurvey() throws Exception {
        SummaryActivity activity = startSummary();
        // A campaign with the id useOfTimeSurveyBeta1 shows as the survey dialog with an image,
        // not as a plain message.
        profile.setProfile(new JSONObject().put("campaigns", new JSONArray()
                .put(new JSONObject().put("id", "useOfTimeSurveyBeta1").put("actionURL", "http://127.0.0.1/survey"))));
        idle();

        PromptDialogView view = (PromptDialogView) shown(activity, R.id.m_summary_prompt);
        assertEquals(string(R.string.m_use_of_time_survey), text(view.getMessageView()));
        assertEquals(View.VISIBLE, view.getImageView().getVisibility());
        // The primary button starts SurveyActivity with the campaign's actionURL in its "uri"
        // extra.
        view.getPrimaryButton().performClick();
        idle();

        Intent survey = shadowOf(activity).getNextStartedActivity();
        assertEquals(SurveyActivity.class.getName(), survey.getComponent().getClassName());
        assertEquals("http://127.0.0.1/survey", survey.getStringExtra("uri"));
        assertNull(shown(activity, R.id.m_summary_prompt));
    }

    @Test
    public void summaryNux_introThenSegmentUpsellsThenPullDown() throws Exception {
        NuxManager nux = NuxManager.getInstance();
        nux.setNuxAvailable(true);
        // One day's segments, two stays and a walk, are given to the NUX as parsed storyline data.
        nux.onStorylineSegmentsParsed(daySegments(), new Date());
        // begun ten days ago: the pull-down hint is due too
        app.getSharedPreferences("nux_state", Context.MODE_PRIVATE).edit()
                .putLong("nux_start_time_ms", System.currentTimeMillis() - 10 * DAY).commit();
        SummaryActivity activity = startSummary();

        PromptTextView intro = (PromptTextView) shown(activity, R.id.m_summary_prompt);
        assertEquals(string(R.string.m_nux_summary), text(intro.getMessageView()));
        // The intro gives way after three seconds, and the activity upsell follows it.
        idleFor(3);

        PromptTextView activityUpsell = (PromptTextView) shown(activity, R.id.m_summary_prompt);
        assertEquals(string(R.string.m_nux_summary_activity_upsell), text(activityUpsell.getMessageView()));
        // A downward swipe dismisses an upsell and brings up the next one.
        swipeDown(activityUpsell);
        idle();
        PromptTextView placeUpsell = (PromptTextView) shown(activity, R.id.m_summary_prompt);
        assertEquals(string(R.string.m_nux_summary_place_upsell), text(placeUpsell.getMessageView()));
        swipeDown(placeUpsell);
        idle();

        PromptEphemeralView pullDown = (PromptEphemeralView) shown(activity, R.id.m_summary_prompt);
        assertEquals(string(R.string.m_nux_pull_down_calendar), text(pullDown.getMessageView()));
        // The pull-down hint goes after five seconds, and the NUX then holds no summary prompt.
        idleFor(5);
        assertNull(shown(activity, R.id.m_summary_prompt));
        assertNull(nux.getSummaryNuxPrompt());
    }

    // ---- calendar and map screens ----

    @Test
    public void calendarNux_showsOnTheCalendarAndGoesAfterThreeSeconds() {
        NuxManager nux = NuxManager.getInstance();
        nux.setNuxAvailable(true);
        // With tracking off, the summary has a prompt of its own, which is held back while the
        // calendar hint shows.
        profile.setTrackingEnabled(false).commitChanges();
        SummaryActivity activity = startSummary();
        assertNotNull(shown(activity, R.id.m_summary_prompt));

        // Showing the navigation brings the calendar NUX into the navigation prompt fragment.
        activity.showNavigation();
        idle();
        PromptTextView view = (PromptTextView) shown(activity, R.id.m_navigation_prompt);
        assertEquals(string(R.string.m_nux_calendar), text(view.getMessageView()));
        // the summary's own prompts wait for the summary
        assertNull(shown(activity, R.id.m_summary_prompt));
        // After three seconds the hint goes, and the NUX drops its navigation prompt.
        idleFor(3);
        assertNull(shown(activity, R.id.m_navigation_prompt));
        assertNull(nux.getNavigationNuxPrompt());
    }

    @Test
    public void mapNux_okMarksThePlaceHintShown() throws Exception {
        NuxManager nux = NuxManager.getInstance();
        nux.setNuxAvailable(true);
        // The day's segments are stored under the same date label the map intent names, stamped
        // with the current time.
        SegmentTable.insertSegment(DatabaseHelper.getInstance().getWritableDatabase(), "20240105", "e1",
                System.currentTimeMillis(), daySegments().toString());
        Intent intent = new Intent(app, MapActivity.class)
                .putExtra(MapActivity.EXTRA_DATE_LABEL, "20240105")
                .putExtra(MapActivity.EXTRA_INDEX, 0)
                .putExtra(MapActivity.EXTRA_DATE, new Date(1704441600000L));
        // Kept as a controller so the map can be paused and resumed later.
        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class, intent).setup();
        MapActivity activity = map.get();
        idle();

        PromptOkDialogView view = (PromptOkDialogView) shown(activity, R.id.m_map_prompt);
        assertEquals(string(R.string.m_nux_summary_place_naming_upsell), text(view.getMessageView()));
        // OK dismisses the place-naming hint, and it stays gone after pause and resume.
        view.getOkButton().performClick();
        idle();
        assertNull(shown(activity, R.id.m_map_prompt));
        // not again when the map comes back
        map.pause().resume();
        idle();
        assertNull(shown(activity, R.id.m_map_prompt));
    }

    // ---- the queue ----

    @Test
    public void queue_lowestPriorityFirst_oneAlertPerKey_unknownTypesDropped() {
        SummaryActivity activity = startSummary();
        PromptControllerFragment fragment = (PromptControllerFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.m_summary_prompt);

        // Alerts are added directly, without the app's own conditions. Two share the id "first",
        // and one has a type no prompt view handles.
        fragment.addPrompt(new Alert("later", "message", 5, null, "later", true));
        fragment.addPrompt(new Alert("first", "message", 2, null, "first", true));
        fragment.addPrompt(new Alert("first", "message", 1, null, "duplicate", true));
        fragment.addPrompt(new Alert("odd", "noSuchType", 0, null, "odd", true));
        idle();
        // "first" shows, not "duplicate", so the second alert with the id "first" is dropped
        // although its number is smaller. The noSuchType alert never shows, though its 0 is the
        // smallest number.
        assertEquals("first", text(((PromptMessageView) shown(activity, R.id.m_summary_prompt)).getMessageText()));

        // Dismissing by id brings up "later"; dismissing that leaves the queue empty.
        fragment.dismissPromptById("first");
        idle();
        assertEquals("later", text(((PromptMessageView) shown(activity, R.id.m_summary_prompt)).getMessageText()));
        fragment.dismissPromptById("later");
        idle();
        assertNull(shown(activity, R.id.m_summary_prompt));
    }

    // ---- helpers ----

    private SummaryActivity startSummary() {
        // Runs the full lifecycle and idles once, so the first prompt is in place when a test
        // reads it.
        SummaryActivity activity = Robolectric.buildActivity(SummaryActivity.class).setup().get();
        idle();
        return activity;
    }

    /** The prompt view the host's controller fragment shows, or null when it shows none. */
    private static View shown(FragmentActivity activity, int fragmentId) {
        // The container's visibility is checked as well as the switcher, so a hidden container
        // answers null whatever the switcher still holds.
        View root = activity.getSupportFragmentManager().findFragmentById(fragmentId).getView();
        ViewSwitcher switcher = (ViewSwitcher) root.findViewById(R.id.m_prompt_switcher);
        boolean visible = root.findViewById(R.id.m_prompt_container).getVisibility() == View.VISIBLE;
        return visible && switcher.getChildCount() > 0 ? switcher.getCurrentView() : null;
    }

    private static SummaryPromptControllerFragment summaryPrompts(SummaryActivity activity) {
        return (SummaryPromptControllerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.m_summary_prompt);
    }

    /**
     * Replaces the profile with a single rating campaign of the given id and returns the rating
     * prompt it brings up; the cast fails if another prompt shows instead.
     */
    private PromptAppRatingView ratingPrompt(SummaryActivity activity, String id) throws Exception {
        profile.setProfile(new JSONObject().put("ratingCampaigns",
                new JSONArray().put(new JSONObject().put("id", id))));
        idle();
        return (PromptAppRatingView) shown(activity, R.id.m_summary_prompt);
    }

    /** the n-th call that reached the API: feedback goes out on AsyncTask's own thread pool */
    private String apiCall(int n) throws InterruptedException {
        // Waits up to 500 × 10 ms, about five seconds, for call n; n is zero-based, so apiCall(2)
        // waits for the third call.
        for (int i = 0; i < 500 && apiCalls.size() <= n; i++) {
            Thread.sleep(10);
        }
        return apiCalls.get(n);
    }

    /** The feedback call: text, mood, app version and device model (MovesApi.sendFeedback). */
    private String feedbackCall(String feedback, int mood) {
        // Arrays.asList prints as "[a, b, c, d]", the same as the recorder's Arrays.toString, so
        // the two strings compare equal; null text prints as "null".
        return "sendFeedback" + Arrays.asList(feedback, mood, AppInfo.getVersionLabel(app), AppInfo.getDeviceModel(app));
    }

    private static void clickDialog(int button) {
        // The dialog shown most recently is the one the rating prompt opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        idle();
    }

    private static void swipeDown(View view) {
        // A DOWN at y 10, a MOVE to 150 at 10 ms and an UP at 300 at 20 ms make a 290-pixel
        // downward drag, all at x 10.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 150, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 300, 0));
    }

    /** A day with two places and a walk between them. */
    private static JSONArray daySegments() throws Exception {
        // Two stays at the same place with a ten-minute walk between them: 600 s, 900 steps, 700
        // m, and two track points ten minutes apart.
        JSONObject location = new JSONObject().put("lat", 60.17).put("lon", 24.94);
        JSONObject place = new JSONObject().put("id", 1).put("type", "user").put("name", "Home").put("location", location);
        JSONObject walk = new JSONObject().put("activity", "walking").put("startTime", "20240105T090000Z")
                .put("totalTime", 600).put("steps", 900).put("totalDistance", 700.0)
                .put("trackPoints", new JSONArray()
                        .put(new JSONObject().put("lat", 60.17).put("lon", 24.94).put("hacc", 10).put("time", "20240105T090000Z"))
                        .put(new JSONObject().put("lat", 60.18).put("lon", 24.95).put("hacc", 10).put("time", "20240105T091000Z")));
        return new JSONArray()
                .put(new JSONObject().put("type", "place").put("startTime", "20240105T000000Z")
                        .put("endTime", "20240105T090000Z").put("location", location).put("place", place))
                .put(new JSONObject().put("type", "move").put("startTime", "20240105T090000Z")
                        .put("endTime", "20240105T091000Z").put("activities", new JSONArray().put(walk)))
                .put(new JSONObject().put("type", "place").put("startTime", "20240105T091000Z")
                        .put("endTime", "20240105T235959Z").put("location", location).put("place", place));
    }

    private static String iso(long millis) {
        // Prints the basic ISO form without milliseconds in UTC, yyyyMMdd'T'HHmmss followed by Z,
        // the same form as the segment times.
        return org.joda.time.format.ISODateTimeFormat.basicDateTimeNoMillis().withZoneUTC().print(millis);
    }

    private void setProviderEnabled(String provider, boolean enabled) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(provider, enabled);
    }

    private WifiManager wifiManager() {
        return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    private ConnectivityManager connectivityManager() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static NetworkInfo connectedNetwork() {
        // A connected Wi-Fi network for the connectivity shadow to report as active.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
    }

    private static Intent wifiState(int state) {
        return new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state);
    }

    private String string(int id, Object... args) {
        // args are the string's format arguments, as in the no-connection message.
        return app.getString(id, args);
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // let hide animations end
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
    }

    private static void idleFor(int seconds) {
        // Advances the main-looper clock by the given seconds, then idle() adds its 500 ms, so
        // idleFor(3) moves time 3.5 s in all.
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
        idle();
    }
}
