/*
 * Shows the help site in the superclass's web view and passes it user and device details through
 * JavaScript. onCreate removes the layout's progress bar. onCreateOptionsMenu later supplies the
 * action-view spinner that showProgress and hideProgress toggle, so both check for null. Each
 * onResume builds two javascript: filler URLs, hands them to a HelpWebViewClient and reloads the
 * help page. The back key and the action-bar home item both go through navigateBack. It jumps over
 * support and search pages to recorded history indices and otherwise steps back one page.
 */
package com.allalix.moves.ui.phone;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.allalix.moves.AppFlags;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.R;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.util.AppInfo;
import com.allalix.moves.util.ResourceStrings;
import com.allalix.moves.util.TextHelpers;

/**
 * Shows the help pages in a web view.
 */
@SuppressLint("SetJavaScriptEnabled")
public class HelpActivity extends SimpleWebViewActivity
{
    private final static String logTag = LogHelper.tagFor(HelpActivity.class);
    private final static boolean debugEnabled = AppFlags.debugMode;

    private ProgressBar progressBar;

    /**
     * Cleared together with supportHistoryIndex when navigateBack leaves the support pages.
     */
    boolean supportNavigated = false;

    /**
     * Absolute back/forward list positions to return to when leaving the support or search pages;
     * navigateBack resets each to -1 after using it.
     */
    int supportHistoryIndex = -1;
    int searchHistoryIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // remove the layout's progress bar,
        // the progress indicator lives in the options menu
        progressBar = (ProgressBar) findViewById(R.id.m_progress);
        ViewGroup viewGroup = (ViewGroup) progressBar.getParent();
        viewGroup.removeView(progressBar);
        progressBar = null;
        // stays null until onCreateOptionsMenu provides the menu's indicator

        setExtraUrls(new String[] { getString(R.string.m_url_movesapp) });
    }

    /**
     * Attempts to navigate backward in the web view and updates navigation state accordingly.
     * @return true if a navigation backward was accepted, false if navigation is not currently possible
     */
    private boolean navigateBack()
    {
        // Stays false only when the web view has no history, so callers can fall back to their
        // default handling.
        boolean navigated = false;

        if (webView.canGoBack())
        {
            String currentUrl = webView.getUrl();

            if (isSupportUrl(currentUrl))
            {
                // jump back to the history entry recorded for the support page
                int index = supportHistoryIndex - webView.copyBackForwardList().getCurrentIndex();
                // goBackOrForward takes a relative offset, so the stored absolute index is turned
                // into one: recorded index 2 with current index 5 gives -3, three steps back.
                webView.goBackOrForward(index);

                supportHistoryIndex = -1;
                supportNavigated = false;

                navigated = true;
            }
            else if (isSearchUrl(currentUrl))
            {
                // jump back to the history entry recorded for the search
                int index = searchHistoryIndex - webView.copyBackForwardList().getCurrentIndex();
                // Same absolute-to-relative conversion as the support case; supportNavigated is
                // left untouched on this path.
                webView.goBackOrForward(index);

                searchHistoryIndex = -1;
                navigated = true;
            }
            else
            {
                webView.goBack();
                navigated = true;
            }
        }

        return navigated;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // check if the case has been handled
        boolean navigateBack = keyCode == KeyEvent.KEYCODE_BACK;
        // The back key is consumed only when navigateBack actually moved the web view; with no
        // history the default key handling applies.
        if (navigateBack && navigateBack())
        {
            return true;
        }

        // otherwise fall back to the default behaviour
        return super.onKeyDown(keyCode, event);
    }

    final boolean isSupportUrl(String url)
    {
        // Prefix match against the resource URL, so any page below that address counts; a null URL
        // gives false, as in the two checks below.
        return url != null && url.startsWith(getString(R.string.m_url_support));
    }


    final boolean isSearchUrl(String url)
    {
        return url != null && url.startsWith(getString(R.string.m_url_search));
    }

    final boolean isKnowledgebaseUrl(String url)
    {
        return url != null && url.startsWith(getString(R.string.m_url_knowledgebase));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.m_help_activity, menu);

        String title = getString(R.string.m_menu_item_version_title_template, AppInfo.getVersionName(this));
        MenuItem versionItem = menu.findItem(R.id.m_menu_item_version);
        versionItem.setTitle(title);

        MenuItem progressItem = menu.findItem(R.id.m_menu_item_progress);
        // The spinner lives inside the progress item's action view; storing it in the field is
        // what lets showProgress and hideProgress work from now on.
        View progressView = MenuItemCompat.getActionView(progressItem);
        ProgressBar progressBar = (ProgressBar) progressView.findViewById(R.id.m_loading_indicator);
        this.progressBar = progressBar;

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case android.R.id.home:
                // When there is no page to go back to, handled stays false and the superclass
                // handles the home item.
                handled = navigateBack();
                break;

            case R.id.m_menu_item_version:
                break;

            case R.id.m_menu_item_acknowledgements: {
                Intent intent = new Intent(this, AcknowledgmentsActivity.class);
                startActivity(intent);
                break;
            }
        }

        // The version and acknowledgements items leave handled false, so they also reach the
        // superclass handler.
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The URL and fillers are rebuilt on every resume, so returning to the screen reloads the
        // page with current details.
        String url = ResourceStrings.getTrackedUrl(this, R.string.m_url_help);
        if (debugEnabled)
        {
            LogHelper.logDebug(logTag, "loading url: " + url);
        }

        ProfileStore userStore = ProfileStore.getInstance();
        String appVersion
                = getString(R.string.m_app_name)
                + " "
                + AppInfo.getVersionName(this)
                + " ("
                + AppInfo.getVersionCode(this)
                + ")";

        // device information
        String deviceConfig = AppInfo.getDeviceModel(this);

        // data integrity information
        String userId = userStore.getUserId();
        // If reading or hashing the auth key throws, the error is logged and the page still loads
        // with the hash at its initial value.
        String authKeyHash = "";
        try
        {
            String authKey = userStore.getAuthKey();
            authKeyHash = TextHelpers.sha1Hex(authKey);
        }
        catch (Exception e)
        {
            LogHelper.logErrorMessage(logTag, "failed to calculate SHA1 over auth key");
        }

        // user information
        String emailAddress = userStore.getEmailAddress();

        // assemble the technical information filled into the page
        String message = getString(R.string.m_contact_tech_info_template, appVersion, deviceConfig, userId, authKeyHash, Build.VERSION.RELEASE, Build.VERSION.SDK_INT);
        // The email filler stays null when no address is stored; only the tech filler is always
        // built.
        String emailFiller = null;
        if (emailAddress != null) {
            // Values are escaped before being placed inside the single-quoted JavaScript string
            // literal.
            emailFiller = String.format("javascript:M.fillEmailInfo('%s');", TextHelpers.escapeString(emailAddress, false));
        }
        String techFiller = String.format("javascript:M.fillTechInfo('%s');", TextHelpers.escapeString(message, false));

        // JavaScript must be on for the javascript: filler URLs to run, and the client is set
        // before loadUrl so it sees this load's events.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new HelpWebViewClient(this, emailFiller, techFiller));
        webView.loadUrl(url);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Shows the progress indicator.
     */
    @Override
    public void showProgress()
    {
        if (progressBar != null)
        {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the progress indicator.
     */
    @Override
    public void hideProgress()
    {
        if (progressBar != null)
        {
            // INVISIBLE rather than GONE keeps the spinner's space in the action bar, so the other
            // menu items do not shift.
            progressBar.setVisibility(View.INVISIBLE);
        }
    }
}
