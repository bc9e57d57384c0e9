/*
 * Static factories for the Intents that open the app's screens and services, plus logging and URL
 * helpers. Most factories build explicit intents for one component, some also carrying an action,
 * data URI or extras. describeIntent renders an intent as one string for logs. The isAuthorize
 * pair checks whether a URL or Uri starts with the app's authorize prefix.
 */
package com.allalix.moves.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import com.allalix.moves.c.ConnectedApp;
import com.allalix.moves.service.AccountSyncService;
import com.allalix.moves.ui.account.ChangeEmailFragment;
import com.allalix.moves.ui.phone.PermissionActivity;
import com.allalix.moves.ui.phone.SimpleAccountActivity;
import com.allalix.moves.ui.phone.SimpleWebViewActivity;
import com.allalix.moves.ui.phone.StartActivity;
import com.allalix.moves.ui.phone.apps.AppInfoActivity;
import com.allalix.moves.ui.phone.apps.AppsActivity;
import com.allalix.moves.ui.setting.SettingsActivity;

import java.util.Set;

public class Intents {

    public static Intent newWebViewIntent(Context ctx, String url, String name) {
        // Explicit target, yet it also carries ACTION_VIEW and the parsed URL as data for the web
        // view screen to load.
        Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(url),ctx,SimpleWebViewActivity.class);
        i.putExtra(Intent.EXTRA_TITLE,name);
        return i;
    }

    /**
     * Returns null for a null intent, else text like "<toString>, dataString: <data>}, extras:
     * {k=v;}, flags: <int>". A missing bundle prints as "extras: {null}".
     */
    public static String describeIntent(Intent intent) {

        String toReturn = null;

        if(intent != null) {

            StringBuilder builder = new StringBuilder();
            builder.append(intent.toString());
            builder.append(", dataString: ").append(intent.getDataString()).append("}");
            builder.append(", extras: {");

            Bundle bundle = intent.getExtras();

            if(bundle != null) {

                Set<String> keys = bundle.keySet();

                for(String key : keys) {

                    builder.append(key).append("=").append(bundle.get(key));

                    builder.append(";");
                }

            } else {

                builder.append("null");
            }

            builder.append("}");

            builder.append(", flags: ").append(intent.getFlags());

            toReturn = builder.toString();

        }

        return toReturn;

    }

    public static Intent settingsIntent(Context ctx) {
        return new Intent(ctx, SettingsActivity.class);
    }

    public static Intent startIntent(Context ctx) {

        Intent i = new Intent(ctx,StartActivity.class);

        // NEW_TASK together with CLEAR_TASK ends the existing task, so StartActivity becomes the
        // root of a fresh task.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);

        return i;
    }

    public static Intent accountSyncIntent(Context ctx) {

        // Service intent with the sync action constant and no data URI.
        return new Intent(AccountSyncService.actionSyncCredentials,
                null, ctx,
                AccountSyncService.class);
    }

    public static Intent accountIntent(Context ctx) {

        return SimpleAccountActivity.newIntent(ctx, ChangeEmailFragment.class, Bundle.EMPTY);

    }

    public static IntentFilter intentFilterForActions(String... values) {

        // Each argument becomes one action in the filter, in argument order.
        IntentFilter toReturn = new IntentFilter();

        for(String value : values) {

            toReturn.addAction(value);

        }

        return toReturn;
    }

    public static Intent appsIntent(Context base) {

        return new Intent(base, AppsActivity.class);

    }

    public static Intent appInfoIntent(Context ctx, ConnectedApp app) {
        // The app's info URL is the data URI; the whole app is passed as JSON in the extra.
        return new Intent(Intent.ACTION_VIEW,Uri.parse(app.getInfoUrl()),ctx,AppInfoActivity.class)
                .putExtra(AppInfoActivity.appInfoExtra,app.toJsonString());
    }

    public static Intent locationPermissionIntent(Context ctx) {

        // The request string tells PermissionActivity which kind of permission flow to run.
        return new Intent(ctx,PermissionActivity.class)
                .putExtra(PermissionActivity.EXTRA_REQUEST,"location_service");

    }

    public static Intent runtimePermissionIntent(Context ctx, String[] needed) {

        // Same activity as above, but in runtime mode; the array names the permissions to ask for.
        return new Intent(ctx,PermissionActivity.class)
                .putExtra(PermissionActivity.EXTRA_REQUEST,"runtime_permission")
                .putExtra(PermissionActivity.EXTRA_PERMISSIONS,needed);

    }

    public  static boolean isAuthorizeUrl(String url) {
        if(url != null) {
            // Plain prefix match, so anything after the authorize path, such as a query string,
            // still matches.
            return url.toString().startsWith("moves://app/authorize");
        } else {
            return false;
        }
    }

    /**
     * Null gives false; otherwise the Uri's string form goes through isAuthorizeUrl.
     */
    public static boolean isAuthorizeUri(Uri uri) {
        if(uri != null) {
            return isAuthorizeUrl(uri.toString());
        } else {
            return false;
        }
    }
}
