/*
 * Exercises the connected-apps screens against the server held by MovesServerRule. Tests seed
 * apps, PINs and authorizations straight into the server's lists, build AppsActivity or
 * AppInfoActivity from real intents, and then read fragments, dialogs and started intents. Results
 * arrive asynchronously, so waitFor polls a condition while idling the main looper. Dialogs are
 * looked up through their DialogFragment tags and pressed with click, which idles afterwards so
 * the button's posted work runs before the assertions. The last test follows the OAuth authorize
 * link from a browser and from a calling activity, checking what is sent back to the redirect URI.
 */
package com.allalix.moves.ui.phone.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.allalix.moves.AppEnvironment;
import com.allalix.moves.MovesServerRule;
import com.allalix.moves.R;
import com.allalix.moves.c.ConnectedApp;
import com.allalix.moves.ui.apps.AppWebFragment;
import com.allalix.moves.ui.apps.AppsListFragment;
import com.allalix.moves.util.Intents;
import com.allalix.stubs.server.MovesServer;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** Connected apps: list, info page and deauthorize, PIN and OAuth authorization, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConnectedAppsTest {

    @Rule
    public final MovesServerRule rule = new MovesServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Checks the condition up to 500 times, sleeping 10 ms and running due main-looper tasks each
     * round, which gives it about five seconds. The final assertTrue fails with "timed out" if the
     * condition never holds.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Returns null while no fragment holds the tag, so waitFor can poll for a dialog that has not
     * been added yet.
     */
    private static AlertDialog dialog(FragmentActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    /**
     * Idling after the click runs whatever the button's handler posted, such as dismissing the
     * dialog or starting a request.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Puts a grant for the client straight into the user's server-side list, always with scope
     * "activity". Tests count this list to see grants and revokes.
     */
    private void authorize(MovesServer.User user, String clientId, String token) {
        JsonObject auth = new JsonObject();
        auth.addProperty("client_id", clientId);
        auth.addProperty("scope", "activity");
        auth.addProperty("token", token);
        user.authorizations.add(auth);
    }

    @Test
    public void listShowsApprovedAppsOrAllAppsPageAndRetriesAfterServerError() throws Exception {
        // The app exists on the server from the start, but the first screens below only see it
        // once it is authorized.
        rule.get().addApp("c1", "Step Diary", "Diary Co", "diary://cb", rule.get().baseUrl() + "apps/c1");

        // not registered yet: the list call is refused, error view with retry
        AppsActivity activity = Robolectric.buildActivity(AppsActivity.class).setup().get();
        // Before any user is registered, the list request is refused and the activity shows its
        // error view instead of content.
        View error = activity.findViewById(R.id.m_error);
        waitFor(() -> error.getVisibility() == View.VISIBLE);

        // registered, nothing approved: retry shows the all-apps page
        MovesServer.User user = rule.register();
        // Retry repeats the request. With no approved apps, the content fragment becomes the
        // all-apps web page at AppEnvironment's apps URL.
        activity.findViewById(R.id.m_retry).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("contentFragment") instanceof AppWebFragment);
        assertEquals(View.GONE, error.getVisibility());
        AppWebFragment web = (AppWebFragment) activity.getSupportFragmentManager().findFragmentByTag("contentFragment");
        WebView webView = (WebView) web.getView().findViewById(R.id.m_webview);
        assertEquals(AppEnvironment.INSTANCE.getAppsUrl(), shadowOf(webView).getLastLoadedUrl());

        // an approved app: listed, and tapping it opens its info page
        authorize(user, "c1", "t1");
        // The grant is added on the server first, then a new AppsActivity fetches the list again
        // and shows the list fragment.
        AppsActivity second = Robolectric.buildActivity(AppsActivity.class).setup().get();
        waitFor(() -> second.getSupportFragmentManager().findFragmentByTag("contentFragment") instanceof AppsListFragment);
        ListView list = ((AppsListFragment) second.getSupportFragmentManager().findFragmentByTag("contentFragment")).getListView();
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Position 1 is the app row, between the header and the footer that getCount includes.
        assertEquals(3, list.getCount()); // header, app, footer
        // Clicking the row starts AppInfoActivity with the app's info URL as data and the app
        // serialized in appInfoExtra, which ConnectedApp.parse reads back.
        list.performItemClick(null, 1, 1);
        Intent info = shadowOf(second).getNextStartedActivity();
        assertEquals(AppInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(rule.get().baseUrl() + "apps/c1", info.getDataString());
        assertEquals("Step Diary", ConnectedApp.parse(info.getStringExtra(AppInfoActivity.appInfoExtra)).getName());
    }

    @Test
    public void infoPageDeauthorizesThroughItsLinkAfterConfirm() throws Exception {
        MovesServer.User user = rule.register();
        rule.get().addApp("c1", "Step Diary", "Diary Co", "diary://cb", rule.get().baseUrl() + "apps/c1");
        authorize(user, "c1", "t1");
        // The local ConnectedApp mirrors the server record, so the intent built from it points at
        // the same info URL.
        ConnectedApp app = new ConnectedApp("c1", "Step Diary", "Diary Co", "diary://cb", rule.get().baseUrl() + "apps/c1", 1);

        AppInfoActivity activity = Robolectric.buildActivity(AppInfoActivity.class,
                Intents.appInfoIntent(context, app)).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.m_webview);
        assertEquals(rule.get().baseUrl() + "apps/c1", shadowOf(webView).getLastLoadedUrl());

        // a wrong token: the server answers not_found, a toast and the page stays
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "moves://app/deauthorize?client_id=c1&token=wrong"));
        // The deauthorize link was claimed by the web view client. Idling lets its confirmation
        // dialog appear under deauthorizeDialog, and nothing is sent before a button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming with a token the server does not hold for this client fails: the failure
        // toast shows and the activity does not finish.
        click(dialog(activity, "deauthorizeDialog"), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.m_app_deauthorize_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // cancel: nothing sent
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "moves://app/deauthorize?client_id=c1&token=t1");
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling leaves the single grant in place, so no request reached the server.
        click(dialog(activity, "deauthorizeDialog"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, user.authorizations.size());

        // confirm: deauthorized, the page closes
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "moves://app/deauthorize?client_id=c1&token=t1");
        shadowOf(Looper.getMainLooper()).idle();
        // After the link is tapped again, a dialog under the same tag is showing.
        assertTrue(dialog(activity, "deauthorizeDialog").isShowing());
        click(dialog(activity, "deauthorizeDialog"), DialogInterface.BUTTON_POSITIVE);
        // The matching token revokes the grant; the activity finishes and the server's list ends
        // empty.
        waitFor(activity::isFinishing);
        assertTrue(user.authorizations.isEmpty());
    }

    @Test
    public void pinFromTheAllAppsPageAuthorizesAfterAWrongPin() throws Exception {
        MovesServer.User user = rule.register();
        rule.get().addApp("c1", "Step Diary", "Diary Co", "diary://cb", rule.get().baseUrl() + "apps/c1");
        rule.get().addApp("c2", "Route Book", "Book Co", "book://cb", rule.get().baseUrl() + "apps/c2");
        authorize(user, "c1", "t1");
        // c1 is authorized, so the list fragment shows. The PIN 4242 belongs to c2 with two
        // scopes, so entering it grants a second app.
        rule.get().addPin("4242", "c2", "activity location");

        AppsActivity activity = Robolectric.buildActivity(AppsActivity.class).setup().get();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("contentFragment") instanceof AppsListFragment);
        // the list footer opens the all-apps page
        activity.onFooterButtonClicked();
        // The footer switches the content fragment to the all-apps web page, and the Enter PIN
        // menu is used from there.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("contentFragment") instanceof AppWebFragment);

        // Enter PIN there: the PIN dialog
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.m_menu_item_enter_pin));
        shadowOf(Looper.getMainLooper()).idle();
        // The PIN dialog is a separate fragment, so the web page stays as content behind it.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("contentFragment") instanceof AppWebFragment);
        AlertDialog pin = dialog(activity, "tagPinDialog");
        assertNotNull(pin);

        // a wrong PIN: invalid-PIN dialog, whose OK asks again
        ((EditText) pin.findViewById(R.id.m_text)).setText("1111");
        // The wrong PIN is rejected by the server; the invalid-PIN dialog's OK puts a PIN dialog
        // back under tagPinDialog.
        click(pin, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> dialog(activity, "tagInvalidPinDialog") != null);
        click(dialog(activity, "tagInvalidPinDialog"), DialogInterface.BUTTON_POSITIVE);
        pin = dialog(activity, "tagPinDialog");
        ((EditText) pin.findViewById(R.id.m_text)).setText(" 4242 ");
        // Surrounding spaces do not keep the right PIN from matching.
        click(pin, DialogInterface.BUTTON_POSITIVE);

        // app info in the permissions dialog, Allow authorizes and goes back to the list
        waitFor(() -> dialog(activity, "tagApproveDialog") != null);
        // The permissions dialog receives the app's name and the PIN's scope string as fragment
        // arguments.
        DialogFragment approve = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tagApproveDialog");
        assertEquals("Route Book", approve.getArguments().getString("appName"));
        assertEquals("activity location", approve.getArguments().getString("permissions"));
        click((AlertDialog) approve.getDialog(), DialogInterface.BUTTON_POSITIVE);
        // Allow adds the grant on the server, then restarts AppsActivity with CLEAR_TOP so the
        // list comes to the top of the task again.
        waitFor(() -> user.authorizations.size() == 2);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppsActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals("c2", user.authorizations.get(1).get("client_id").getAsString());
        // A PIN is used once: the server's PIN list is empty afterwards.
        assertTrue(rule.get().pins.isEmpty());
    }

    /**
     * Builds the authorize deep link the way a browser sends it: ACTION_VIEW with the BROWSABLE
     * category and the OAuth parameters in the query.
     */
    private AppsActivity authorizeLink(String query) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("moves://app/authorize?" + query))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        return Robolectric.buildActivity(AppsActivity.class, link).setup().get();
    }

    @Test
    public void oauthLinkSendsACodeOnAllowAndAnErrorOnCancel() throws Exception {
        MovesServer.User user = rule.register();
        rule.get().addApp("c1", "Step Diary", "Diary Co", "diary://cb", rule.get().baseUrl() + "apps/c1");
        // The redirect URI is percent-encoded inside the query, and the state s1 must come back
        // unchanged.
        String query = "client_id=c1&redirect_uri=diary%3A%2F%2Fcb&scope=activity&state=s1";

        // Allow: the code (and state) go to the redirect URI
        AppsActivity activity = authorizeLink(query);
        // Allow finishes the activity and starts the redirect URI carrying a code the server has
        // recorded and the same state.
        waitFor(() -> dialog(activity, "tagApproveDialog") != null);
        click(dialog(activity, "tagApproveDialog"), DialogInterface.BUTTON_POSITIVE);
        waitFor(activity::isFinishing);
        Intent redirect = shadowOf(activity).getNextStartedActivity();
        Uri target = redirect.getData();
        assertEquals("diary", target.getScheme());
        assertEquals("s1", target.getQueryParameter("state"));
        assertTrue(rule.get().oauthCodes.containsKey(target.getQueryParameter("code")));
        assertEquals(1, user.authorizations.size());

        // Cancel, and back out of the dialog: error=access_denied to the redirect URI
        for (boolean back : new boolean[] {false, true}) {
            // Both a Cancel click and cancel() on the dialog, which is what the back key does,
            // must answer access_denied. cancel() is followed by an explicit idle because the
            // click helper is not used there.
            AppsActivity cancelled = authorizeLink(query);
            waitFor(() -> dialog(cancelled, "tagApproveDialog") != null);
            if (back) {
                dialog(cancelled, "tagApproveDialog").cancel();
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                click(dialog(cancelled, "tagApproveDialog"), DialogInterface.BUTTON_NEGATIVE);
            }
            // The activity is already finishing when the dismissal's work has run, and the error
            // redirect has been started.
            assertTrue("back " + back, cancelled.isFinishing());
            assertEquals("diary://cb?error=access_denied", shadowOf(cancelled).getNextStartedActivity().getDataString());
        }

        // an unknown client and a missing redirect: the error goes back without a dialog
        AppsActivity unknown = authorizeLink("client_id=nope&redirect_uri=diary%3A%2F%2Fcb&scope=activity");
        // An unknown client id gets invalid_client sent to the redirect URI, and no dialog is
        // shown.
        waitFor(unknown::isFinishing);
        assertEquals("diary://cb?error=invalid_client", shadowOf(unknown).getNextStartedActivity().getDataString());
        // Without a redirect URI the activity is finishing right after setup, with no wait needed.
        AppsActivity invalid = authorizeLink("client_id=c1&scope=activity");
        assertTrue(invalid.isFinishing());

        // started for a result (not from a browser): the redirect comes back as the result
        ActivityController<AppsActivity> controller = Robolectric.buildActivity(
                AppsActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("moves://app/authorize?" + query)));
        // This intent has no BROWSABLE category, and the calling activity is set before setup()
        // runs the lifecycle. The redirect then comes back as the RESULT_OK result data, with a
        // code in its query.
        shadowOf(controller.get()).setCallingActivity(new ComponentName("other.app", "other.app.Main"));
        AppsActivity forResult = controller.setup().get();
        waitFor(() -> dialog(forResult, "tagApproveDialog") != null);
        click(dialog(forResult, "tagApproveDialog"), DialogInterface.BUTTON_POSITIVE);
        waitFor(forResult::isFinishing);
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(forResult).getResultCode());
        assertNotNull(shadowOf(forResult).getResultIntent().getData().getQueryParameter("code"));
    }
}
