/*
 * Lists the apps the user has approved, and switches to an all-apps web view when there are none
 * or when the list footer is pressed. Both views sit in R.id.m_content under the tag
 * "contentFragment", and the helpers test that fragment's type to tell what is on screen.
 * LoadApprovedAppsTask fetches the list in the background and calls back into showApprovedApps,
 * showAllApps or setLoadingState; the activity keeps a reference to the task so onPause can cancel
 * it. Opened with an authorize URI, the activity instead starts the in-app authorize flow from the
 * URI's query parameters and hides itself.
 */
package com.allalix.moves.ui.phone.apps;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentManager.OnBackStackChangedListener;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;

import com.allalix.moves.AppFlags;
import com.allalix.moves.R;
import com.allalix.moves.c.ConnectedApp;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.ui.apps.AppWebFragment;
import com.allalix.moves.ui.apps.AppsListFragment;
import com.allalix.moves.util.Intents;

import org.json.JSONArray;

public class AppsActivity extends BaseAppsActivity implements OnBackStackChangedListener {
    static final String TAG = LogHelper.tagFor(AppsActivity.class);
    static final boolean DEBUG = AppFlags.debugMode;

    /**
     * Package-visible so LoadApprovedAppsTask can clear it when it finishes; non-null means a load
     * may still be running.
     */
    FetchAppsTask approvedAppsTask;
    private FragmentManager fragmentManager;
    private View errorView, progressView;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackEnabled(true);
        setContentView(R.layout.m_activity_connected_apps);

        fragmentManager = getSupportFragmentManager();

        errorView = findViewById(R.id.m_error);
        progressView = findViewById(R.id.m_progress);
        findViewById(R.id.m_retry).setOnClickListener(new RetryClickListener(this));

        Uri data = getIntent().getData();
        // The query values are passed on unchecked; startAuthorize reports invalid_request when
        // client_id or redirect_uri is empty or when the scope parses to 0.
        if (Intents.isAuthorizeUri(data)) {
            // NOTE! in-app authorize flow
            if (DEBUG) {
                LogHelper.logDebug(TAG, "in-app flow, authorize request: " + data);
            }

            String clientId = data.getQueryParameter("client_id");
            String redirectUri = data.getQueryParameter("redirect_uri");
            String scope = data.getQueryParameter("scope");
            String state = data.getQueryParameter("state");

            startAuthorize(clientId, redirectUri, scope, state);

            // don't show otherwise
            setVisible(false);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // The web fragment is not reloaded on resume, so returning to it keeps its state; any
        // other state, including an empty content area, starts a fresh load.
        if (!isShowingAllApps()) {
            if (DEBUG) {
                LogHelper.logDebug(TAG, "onResume, reloading approved apps");
            }
            loadApprovedApps(false);
        } else if (DEBUG) {
            LogHelper.logDebug(TAG, "onResume, showing all apps");
        }
        // The listener is attached only while resumed and is removed in onPause, so back-stack
        // changes made while paused start no loads.
        fragmentManager.addOnBackStackChangedListener(this);
    }

    @Override protected void onPause () {
        if (approvedAppsTask != null) {
            approvedAppsTask.cancel(true);
        }
        fragmentManager.removeOnBackStackChangedListener(this);
        super.onPause();
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917", "WORKAROUND_FOR_BUG_19917");
        super.onSaveInstanceState(outState);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // For Up, a fragment that consumes back, or a successful back-stack pop, ends handling
        // here; otherwise, and for every other item, the base class decides, which for Up means
        // navigating to the parent activity.
        return item.getItemId() == android.R.id.home
                && (isBackHandledByFragment() || fragmentManager.popBackStackImmediate())
                || super.onOptionsItemSelected(item);
    }

    private Fragment getContentFragment() {
        return fragmentManager.findFragmentByTag("contentFragment");
    }

    private boolean isShowingAppList() {
        return getContentFragment() instanceof AppsListFragment;
    }

    private boolean isShowingAllApps() {
        return getContentFragment() instanceof AppWebFragment;
    }

    @Override protected void onAuthResult(AppResult result, String redirectUriOrError, Bundle extras) {
    }

    @Override public void onBackStackChanged() {
        // A pop that lands on the list reloads the approved apps from the server.
        if (isShowingAppList()) {
            loadApprovedApps(false);
        }
    }

    void showApprovedApps(JSONArray apps, boolean addToBackStack) {
        if (DEBUG) {
            LogHelper.logDebug(TAG, "showing approved apps, add to backstack: " + addToBackStack);
        }

        // Hides both the progress and error views before the content changes.
        setLoadingState(false, false);

        Fragment contentFragment = getContentFragment();
        if (contentFragment instanceof AppsListFragment) {
            // NOTE! EXISTING FRAGMENT: (re)use
            ((AppsListFragment) contentFragment).setApps(apps, true);
        } else {
            // NO LIST FRAGMENT: create
            FragmentTransaction tx = fragmentManager.beginTransaction();
            if (contentFragment != null) {
                tx.remove(contentFragment);
            }
            tx.add(R.id.m_content, AppsListFragment.newInstance(apps), "contentFragment");

            if (addToBackStack) {
                tx.addToBackStack(null);
            }

            // These methods run from AsyncTask callbacks, which can arrive after the state has
            // been saved; commitAllowingStateLoss does not throw then, as a plain commit would.
            tx.commitAllowingStateLoss();
        }
    }

    @Override public void onAppSelected(ConnectedApp app) {
        startActivity(Intents.appInfoIntent(this, app));
    }

    @Override public void onFooterButtonClicked() {
        showAllApps(true);
    }

    void showAllApps(boolean addToBackStack) {
        // A load that completes after the activity started finishing would otherwise commit a
        // transaction on a closing activity.
        if (isFinishing()) {
            return;
        }

        if (isShowingAllApps()) {
            if (DEBUG) {
                LogHelper.logDebug(TAG, "already showing all apps");
            }
            return;
        }

        setLoadingState(false, false);

        FragmentTransaction tx = fragmentManager.beginTransaction();
        Fragment old = getContentFragment();
        if (old != null) {
            tx.remove(old);
        }

        AppWebFragment fragment = AppWebFragment.newInstance();
        tx.add(R.id.m_content, fragment, "contentFragment");
        // With addToBackStack, Back returns to the previous fragment; without it, the web fragment
        // simply replaces the content and is retained across configuration changes.
        if (addToBackStack) {
            tx.addToBackStack(null);
        } else {
            fragment.setRetainInstance(true);
        }

        tx.commitAllowingStateLoss();
    }

    /**
     * Each flag drives one view: (true, false) shows progress on retry, (false, true) shows the
     * error after a failed load, and (false, false) hides both.
     */
    void setLoadingState(boolean progress, boolean error) {
        progressView.setVisibility(progress ? View.VISIBLE : View.GONE);
        errorView.setVisibility(error ? View.VISIBLE : View.GONE);
    }

    void loadApprovedApps(boolean addToBackStack) {
        if (DEBUG) {
            LogHelper.logDebug(TAG, "reloading approved apps");
        }
        // The task is stored so onPause can cancel it; addToBackStack is carried through to
        // whichever show method the result selects.
        approvedAppsTask = new LoadApprovedAppsTask(this, this, addToBackStack);
        approvedAppsTask.execute();
    }
}
