/*
 * Shared base for the connected-apps screens that carries out authorization: it checks an incoming
 * request, shows a PIN or approval dialog, and sends the outcome back. Dialog callbacks are routed
 * by fragment tag: "tagPinDialog" exchanges the PIN through FetchAppInfoTask, "tagApproveDialog"
 * starts an authorize task on approval or reports a cancel on denial, and "tagInvalidPinDialog"
 * reopens PIN entry. Every outcome passes through deliverAuthResult. That method either returns a
 * result, opens the redirect URI or shows an error dialog, depending on whether the activity was
 * opened with an authorize URI, from a browser or for a result. AppsListener callbacks that a
 * subclass does not override throw.
 */
package com.allalix.moves.ui.phone.apps;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.allalix.moves.AppEnvironment;
import com.allalix.moves.AppFlags;
import com.allalix.moves.R;
import com.allalix.moves.base.MovesFragmentActivity;
import com.allalix.moves.c.ConnectedApp;
import com.allalix.moves.log.Event;
import com.allalix.moves.log.EventSender;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.ui.AlertDialogFragment;
import com.allalix.moves.ui.apps.AppsListener;
import com.allalix.moves.ui.apps.PermissionsDialogFragment;
import com.allalix.moves.ui.apps.PinInputDialogFragment;
import com.allalix.moves.util.Intents;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseAppsActivity extends MovesFragmentActivity
        implements AppsListener {

    /**
     * Key for the intent extra that carries a connected app's JSON to AppInfoActivity.
     */
    public static final String appInfoExtra = AppEnvironment.extraKey("EXTRA_APP_INFO");

    static final boolean DEBUG = AppFlags.debugMode;
    static final String TAG = LogHelper.tagFor(BaseAppsActivity.class);

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.m_menu_connected_apps, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Both handled items report true; unknown ids go to the superclass.
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.m_menu_item_enter_pin:
                PinInputDialogFragment.newInstance().show(getSupportFragmentManager(),
                        "tagPinDialog");
                break;

            case android.R.id.home:
                // When no fragment takes the Up press, the parent task is rebuilt if this activity
                // runs in another task; otherwise the existing parent is brought back.
                if (!isBackHandledByFragment()) {
                    Intent intent = NavUtils.getParentActivityIntent(this);
                    if (NavUtils.shouldUpRecreateTask(this, intent)) {
                        TaskStackBuilder.create(this)
                                .addNextIntentWithParentStack(intent)
                                .startActivities();
                    } else {
                        NavUtils.navigateUpTo(this, intent);
                    }
                }
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * AppsListener defaults: subclasses override only the callbacks their screen can raise, so an
     * unexpected one fails loudly.
     */
    @Override public void onFooterButtonClicked() {
        throw new UnsupportedOperationException("onShowAllApps not implemented in "
                + getClass().getName());
    }

    @Override public void onAppSelected(ConnectedApp app) {
        throw new UnsupportedOperationException("onShowAppDetails not implemented in "
                + getClass().getName());
    }

    @Override public void onDeauthorizeRequested(Uri uri) {
        throw new UnsupportedOperationException("onDeauthorizeApp not implemented in "
                + getClass().getName());
    }

    public void deliverSuccess(String redirectUri, Bundle extras) {
        deliverAuthResult(AppResult.SUCCESS, redirectUri, extras);
    }

    @Override public void onNegative(DialogFragment dialogFragment) {
        String tag = dialogFragment.getTag();
        // Denying the approval dialog reports access_denied as a cancel; closing the PIN dialog
        // needs nothing, and any other tag is only logged.
        if ("tagApproveDialog".equals(tag)) {
            deliverAuthResult(AppResult.CANCEL, "access_denied", null);
        } else if (!"tagPinDialog".equals(tag)) {
            LogHelper.logWarning(TAG, "dialog negative click not handled for tag: " + tag);
        }
    }

    @Override public void onCancel(DialogFragment dialogFragment) {
        // Dismissing the approval dialog with Back counts as a denial, so the requester still
        // receives access_denied.
        if ("tagApproveDialog".equals(dialogFragment.getTag())) {
            onNegative(dialogFragment);
        }
    }

    /**
     * Called first by deliverAuthResult for every outcome, before anything is delivered.
     */
    protected void onAuthResult(AppResult result, String redirectUriOrError, Bundle extras) {
        // implementation optional
    }

    /**
     * redirectUriOrError holds the redirect URI for SUCCESS and an error code such as
     * access_denied, invalid_request or invalid_code otherwise.
     */
    private void deliverAuthResult(AppResult result, String redirectUriOrError, Bundle extras) {
        onAuthResult(result, redirectUriOrError, extras);

        Intent originalIntent = getIntent();
        Uri entryUri = originalIntent.getData();
        ComponentName caller = getCallingActivity();

        if (DEBUG) {
            LogHelper.logDebug(TAG, "deliverAuthResult, originalIntent: " + originalIntent
                    + ", status: " + result + ", redirectUriOrError: " + redirectUriOrError
                    + ", entryUri: " + entryUri + ", caller: " + caller);
        }

        switch (result) {
            case SUCCESS:
                // Opened with an authorize URI, the activity finishes after delivering success; in
                // the in-app PIN flow it instead reopens the apps screen with
                // FLAG_ACTIVITY_CLEAR_TOP, which clears the activities above that screen.
                if (Intents.isAuthorizeUri(entryUri)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUriOrError));
                    String clientId = extras.getString("clientId");

                    // A browsable intent is checked before the caller, so a browser-started flow
                    // always gets the redirect opened rather than a result set.
                    if (originalIntent.hasCategory(Intent.CATEGORY_BROWSABLE)) {
                        // NOTE! web authorization flow started from a browser
                        // - open the redirect URI and finish
                        EventSender.send(Event.authExit(clientId));
                        startActivity(intent);
                    } else if (caller != null){
                        EventSender.send(Event.authExit(clientId + ", caller: " + caller.flattenToString()));
                        // NOTE! we were started for a result
                        setResult(Activity.RESULT_OK, intent);
                    } else {
                        EventSender.send(Event.authExit(clientId));
                        // web Authorize flow
                        // - start activity with redirect URI and finish
                        startActivity(intent);
                    }
                    finish();
                } else {
                    // NOTE! mobile in-app Authorize flow
                    String pin = extras.getString("pin");
                    EventSender.send(Event.authExit(pin));

                    // extras here are the approval dialog's arguments, whose "pin" value is sent
                    // with the exit event.
                    startActivity(Intents.appsIntent(this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
                break;

            case CANCEL:
            case ERROR:
                if (Intents.isAuthorizeUri(entryUri)) {
                    // The error is appended to the request's own redirect_uri: one with no query
                    // gets ?error=access_denied added, and one with an existing query gets
                    // &error=access_denied.
                    String redirectUri = entryUri.getQueryParameter("redirect_uri");
                    Uri target = null;
                    if (redirectUri != null) {
                        // NOTE! append the error to the redirect URI of the request
                        try {
                            // An unparsable redirect_uri leaves target null, so a caller receives
                            // RESULT_CANCELED with no data and no activity is started for a
                            // browser flow; the activity still finishes.
                            redirectUri = new org.apache.http.client.utils.URIBuilder(redirectUri)
                                    .addParameter("error", redirectUriOrError).build().toString();
                            target = Uri.parse(redirectUri);
                        } catch(URISyntaxException e) {
                            // ignore, target stays null
                        }
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW, target);
                    if (caller != null) {
                        // NOTE! we were started for a result
                        setResult(Activity.RESULT_CANCELED, intent);
                    } else if (target != null) {
                        // web Authorize flow
                        // - start activity with redirect URI and finish
                        startActivity(intent);
                    }
                    finish();
                } else {
                    // Only invalid_code uses the tag "tagInvalidPinDialog", whose OK button
                    // reopens the PIN dialog in onPositive; other errors use a tag that onPositive
                    // ignores, so OK just closes them.
                    if ("invalid_code".equals(redirectUriOrError)) {
                        AlertDialogFragment.newInstance(
                                getString(R.string.m_apps_error_dialog_title),
                                errorMessageFor(redirectUriOrError),
                                getString(R.string.m_dialog_button_ok),
                                null, true, null)
                                .show(getSupportFragmentManager(), "tagInvalidPinDialog");
                    } else {
                        AlertDialogFragment.newInstance(
                                getString(R.string.m_apps_error_dialog_title),
                                errorMessageFor(redirectUriOrError),
                                getString(R.string.m_dialog_button_ok),
                                null, true, null)
                                .show(getSupportFragmentManager(), "tagAuthErrorDialog");
                    }
                }
                break;

            default:
                throw new IllegalArgumentException("not know how to handle status: " + result);
        }
    }

    protected void exchangePin(String pin) {
        // Starts FetchAppInfoTask with the entered PIN as its only argument.
        new FetchAppInfoTask(this, this).execute(new String[]{pin});
    }

    private String errorMessageFor(String redirectUriOrError) {
        if ("invalid_code".equals(redirectUriOrError)) {
            return getString(R.string.m_apps_error_invalid_code);
        } else {
            return getString(R.string.m_apps_error_auth_other);
        }
    }

    protected void startAuthorize(String clientId, String redirectUri, String scope, String state) {
        // An empty client_id or redirect_uri, or a scope that ConnectedApp.parseScope maps to 0,
        // ends the request with invalid_request through the error path before any task starts.
        if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(redirectUri)
                || ConnectedApp.parseScope(scope) == 0) {
            // NOTE! one or multiple required parameters missing
            deliverAuthResult(AppResult.ERROR, "invalid_request", Bundle.EMPTY);
        } else {
            new FetchClientAppInfoTask(this, clientId, redirectUri, scope, state).execute();
        }
    }

    @Override public void onPositive(DialogFragment dialogFragment) {
        Bundle arguments = dialogFragment.getArguments();
        String tag = dialogFragment.getTag();
        if ("tagPinDialog".equals(tag)) {
            // Trimming drops whitespace around the typed PIN before the exchange.
            String pin = ((PinInputDialogFragment) dialogFragment).getPin().trim();
            exchangePin(pin);
        } else if ("tagInvalidPinDialog".equals(tag)) {
            // OK on the invalid-PIN error dialog opens a new PIN dialog so the user can try again.
            PinInputDialogFragment.newInstance().show(getSupportFragmentManager(), "tagPinDialog");
        } else if ("tagApproveDialog".equals(tag)) {
            // PIN registration or web Authorize
            String pin = arguments.getString("pin");
            String redirectUri = arguments.getString("redirectUri");
            // A PIN in the arguments means the PIN flow; without one, clientId, scope and state
            // are read from the same arguments for a web authorize request.
            if (!TextUtils.isEmpty(pin)) {
                AuthorizeAppTask task = new AuthorizeWithPinTask(
                        this, this, pin, redirectUri, arguments);
                // SERIAL_EXECUTOR runs this task one at a time with other tasks queued on that
                // executor.
                task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
            } else {
                String clientId = arguments.getString("clientId");
                String scope = arguments.getString("scope");
                String state = arguments.getString("state");
                new AuthorizeClientAppTask(this, clientId, redirectUri, scope, state, arguments)
                        .execute();
            }
        }
    }

    /**
     * The PIN and the client's redirect_uri go into the dialog arguments, which onPositive reads
     * back; name, company and scope fill the dialog. A missing key makes JSONObject throw, and
     * that is rethrown as IllegalStateException.
     */
    void showApproveDialog(String pin, JSONObject appInfo) {
        try {
            Bundle extras = new Bundle();
            extras.putString("pin", pin);

            JSONObject client = appInfo.getJSONObject("client");
            extras.putString("redirectUri", client.getString("redirect_uri"));

            PermissionsDialogFragment.newInstance(client.getString("name"),
                    client.getString("company"), appInfo.getString("scope"), extras).
                    show(getSupportFragmentManager(), "tagApproveDialog");
        } catch (JSONException e) {
            throw new IllegalStateException("failed to read properties from appInfo: " + appInfo, e);
        }
    }

    void deliverError(String error) {
        // The error path never reads extras, so an empty bundle is enough.
        deliverAuthResult(AppResult.ERROR, error, Bundle.EMPTY);
    }
}
