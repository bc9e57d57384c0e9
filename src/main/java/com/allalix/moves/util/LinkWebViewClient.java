package com.allalix.moves.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.allalix.moves.AppFlags;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.ui.common.DialogHelper;
import com.allalix.moves.ui.phone.AccountStatusActivity;
import com.allalix.moves.ui.phone.PrivacyPolicyActivity;
import com.allalix.moves.ui.phone.TermsOfUseActivity;

import java.util.regex.Matcher;

/**
 * Link friendly web client, handles deep links that show up in pages.
 */
public class LinkWebViewClient extends WebViewClient {

    /** log tag */
    private static final String logTag = LogHelper.tagFor(LinkWebViewClient.class);

    /** debug flag */
    private static final boolean debugEnabled = AppFlags.debugMode;

    /** callback */
    private WebViewCallback pendingCallback;

    /** parent */
    private final FragmentActivity activity;

    /** if true, external uris are dispatched to the appropriate handler */
    private boolean openExternal;

    /**
     * ctor
     * @param activity host
     */
    public LinkWebViewClient(FragmentActivity activity) {
        // openExternal starts false, so plain links load inside the WebView until
        // setOpenExternal(true) is called.
        this.activity = activity;
    }

    /**
     * If true, will open links that are not deeplinks in another app, through the
     * {@link Intent#ACTION_VIEW} dispatch.  Default is false.
     * @param openExternal for external links
     */
    public LinkWebViewClient setOpenExternal(boolean openExternal) {
        this.openExternal = openExternal;
        return this;
    }

    /** {@inheritDoc} **/
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        // deeplinks
        if (url != null) {

            // intercept
            Matcher internalMatcher = AppFlags.DEEP_LINK_PATTERN.matcher(url);

            // internal dispatch
            if (internalMatcher.matches()) {
                // Returning handleLink's result lets deep links with unknown hosts fall through to
                // the WebView itself.
                return handleLink(url, internalMatcher.group(1));
            }
            else if (openExternal) {
                // Plain links leave the app only when openExternal is set. Returning true stops
                // the WebView from loading them.
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    activity.startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                    // no app can view this link
                }
                return true;
            }
        }

        // Null URLs and links not claimed above load in the WebView as usual.
        return false;
    }

    /**{@inheritDoc}**/
    @Override
    public void onPageFinished(WebView view, String url) {
        // The WebView's tag must be a String or null, otherwise this cast throws.
        final String propertyId = (String)view.getTag();

        if (pendingCallback != null) {
            pendingCallback.onWebEvent(view, url, propertyId);
        }

        // The callback fires for one finished page only and is dropped afterwards.
        pendingCallback = null;
    }

    /**
     * Matches a well-known url fragment to an activity.  Override to intercept the link.
     *
     * @return true if it intercepted the click
     */
    protected boolean handleLink(final String url, final String appHost) {
        boolean intercepted = false;

        // Handles the same known hosts as TextLinkMovement, plus learn-more.
        if ("terms".equals(appHost)) {
            activity.startActivity(new Intent(activity, TermsOfUseActivity.class));
            intercepted = true;
        }
        else if ("privacy".equals(appHost)) {
            activity.startActivity(new Intent(activity, PrivacyPolicyActivity.class));
            intercepted = true;
        }
        else if ("account".equals(appHost)) {
            activity.startActivity(new Intent(activity, AccountStatusActivity.class));
            intercepted = true;
        }
        else if ("learn-more".equals(appHost)) {
            // pass the current terms version to the dialog
            int currentVersion = ProfileStore.getInstance().getTermsVersion();
            // The terms version is read from the profile store on each click, so the dialog gets
            // the current value.
            DialogHelper.showTermsDialog(activity, currentVersion, true);
            intercepted = true;
        }

        return intercepted;
    }

}
