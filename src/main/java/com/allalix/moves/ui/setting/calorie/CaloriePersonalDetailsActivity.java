/*
 * Hosts the calorie pages and picks which one to show first: the personal details page when
 * started with the skip-to-setup action, the introduction page while the calorie introduction is
 * unfinished, and the calorie settings page otherwise. Fragments call back through
 * onCalorieUpdated once the profile is complete, which enables the finish menu item. Choosing
 * finish turns calories on, marks the introduction done and restarts the app at the summary screen
 * in a fresh task.
 */
package com.allalix.moves.ui.setting.calorie;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import com.allalix.moves.AppEnvironment;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.R;
import com.allalix.moves.UserAttributes;
import com.allalix.moves.base.FragmentHostActivity;
import com.allalix.moves.ui.phone.SimpleWebViewActivity;
import com.allalix.moves.ui.phone.SummaryActivity;

public class CaloriePersonalDetailsActivity extends FragmentHostActivity implements CalorieCallback {

    private static final String skipToSetupAction
            = AppEnvironment.intentAction("ACTION_SKIP_TO_INITIAL_SETUP");

    /**
     * Builds the intent carrying the skip-to-setup action, so onCreate opens the personal details
     * page directly.
     */
    public static Intent createIntent(Context caller) {
        return new Intent(skipToSetupAction, null, caller, CaloriePersonalDetailsActivity.class);
    }

    private final UserAttributes profile = UserAttributes.getInstance();
    private final ProfileStore appSettings = ProfileStore.getInstance();

    private MenuItem finishMenuItem;
    private boolean edited = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setHomeButtonEnabled(true);
        }

        final String fragmentKey;
        final Intent startIntent = getIntent();
        // A null intent or action falls through to the introduction-state check.
        if (startIntent != null
                && startIntent.getAction() != null && startIntent.getAction().equals(skipToSetupAction)) {
            fragmentKey = "personal_details";
        } else if (!profile.isCalorieNuxCompleted()) {
            fragmentKey = "nux_start_page";
        } else {
            fragmentKey = "calorie_settings";
        }
        // On recreation the fragment manager restores the shown fragment and its back stack.
        if (savedInstanceState == null) {
            showFragment(fragmentKey);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.m_menu_calories_personal_details, menu);
        finishMenuItem = menu.findItem(R.id.m_menu_item_finished_editing);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Relies on onCreateOptionsMenu having stored finishMenuItem; the item stays disabled
        // until onCalorieUpdated sets edited.
        finishMenuItem.setEnabled(edited);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        final int id = item.getItemId();
        if (id == R.id.m_menu_item_finished_editing) {
            // Turns on calorie counting and the total bubble, marks the introduction done and puts
            // calories first before leaving.
            appSettings.setCalorieEnabled(true);
            appSettings.setCalorieBubbleEnabled(true);
            profile.markCalorieNuxCompleted();
            profile.setDisplayCalorieFirst(true);
            finish();
            final Intent homeIntent = new Intent(this, SummaryActivity.class);
            // NEW_TASK with CLEAR_TASK clears the existing task, so the summary screen starts as
            // its only activity.
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(homeIntent);
        } else if (id == R.id.m_menu_item_info) {
            // Opens the calorie info page in a web view with the light theme.
            final Intent intent = SimpleWebViewActivity.createIntent(this,
                    getString(R.string.m_activity_title_calories_info),
                    "http://app.example/calories", true, R.style.Theme_Moves_Light);
            startActivity(intent);
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCalorieUpdated() {
        // Only the first update changes state; invalidateOptionsMenu makes the system call
        // onPrepareOptionsMenu again, which enables the finish item.
        if (!edited) {
            edited = true;
            invalidateOptionsMenu();
        }
    }

    @Nullable
    @Override
    protected Fragment createFragment(String stringId) {
        // Keys match those passed to showFragment; any other key returns null.
        Fragment result = null;
        switch (stringId) {
            case "nux_start_page":
                result = new CalorieNuxFragment();
                break;
            case "calorie_settings":
                result = new CalorieSettingsFragment();
                break;
            case "personal_details":
                result = new CaloriePersonalDetailsFragment();
                break;
        }
        return result;
    }
}
