/*
 * Main settings screen built from m_preferences_normal over the private "moves_prefs" file.
 * onCreate removes rows that do not apply and attaches small listener classes that reach back
 * through this fragment's package-visible context and userStore fields. onResume refreshes titles
 * and on/off summaries from current state and registers the ProfileStore listener. onPause
 * unregisters that listener and starts an account sync if the profile is dirty. In test mode an
 * extra row opens DeveloperSettingsActivity.
 */
package com.allalix.moves.ui.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v14.preference.PreferenceFragment;
import android.support.v14.preference.SwitchPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

import com.allalix.moves.AppEnvironment;
import com.allalix.moves.ExperimentManager;
import com.allalix.moves.R;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.UseOfTimeManager;
import com.allalix.moves.account.AccountManager;
import com.allalix.moves.collector.service.BatterySaver;

public class NormalPreferenceFragment extends PreferenceFragment {

    /**
     * Set to the host activity in onCreate and read by CaloriesClickListener; it is null before
     * onCreate runs.
     */
    Context context;
    /**
     * Package-visible so BatterySavingChangeListener can write the battery-saving flag through it.
     */
    ProfileStore userStore;
    private AccountManager accountManager;
    private UseOfTimeManager trackingEngine;

    /**
     * Left empty because onCreate inflates the preferences itself with addPreferencesFromResource.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) { }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        accountManager = AccountManager.getInstance();
        userStore = ProfileStore.getInstance();
        trackingEngine = UseOfTimeManager.getInstance();
        PreferenceManager preferenceManager = getPreferenceManager();
        // setDefaultValues only fills keys that have no value yet, and with readAgain false it
        // skips the work once defaults have been applied.
        PreferenceManager.setDefaultValues(context, "moves_prefs", Context.MODE_PRIVATE, R.xml.m_preferences_normal, false);
        // Name and mode must be set before addPreferencesFromResource so the inflated preferences
        // bind to "moves_prefs".
        preferenceManager.setSharedPreferencesName("moves_prefs");
        preferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE);
        addPreferencesFromResource(R.xml.m_preferences_normal);

        final PreferenceScreen screen = (PreferenceScreen) findPreference("normalPreferenceScreen");

        // Tracking at work, home and commuting
        if (trackingEngine.isEligible()) {
            findPreference("time_at_work").setOnPreferenceClickListener(new WorkTimeClickListener(this));

            findPreference("time_at_home").setOnPreferenceClickListener(new HomeTimeClickListener(this));

            findPreference("commute_time").setOnPreferenceClickListener(new CommuteTimeClickListener(this));
        }
        else {
            // The three rows are removed rather than hidden, so later lookups of these keys return
            // null. onResume only touches them under the same eligibility check.
            screen.removePreference(findPreference("time_at_work"));
            screen.removePreference(findPreference("time_at_home"));
            screen.removePreference(findPreference("commute_time"));
        }

        // calorie information
        findPreference("calories").setOnPreferenceClickListener(new CaloriesClickListener(this));

        // If battery saving is supported and the experiment flag is not set, add listener to the power setting checkbox. Otherwise hide it.
        if (BatterySaver.isSupported() && !ExperimentManager.getInstance().isExperimentEnabled("batterysaving_20160725_android")) {
            findPreference("batterySavingEnabled").setOnPreferenceChangeListener(new BatterySavingChangeListener(this));
        }
        else {
            screen.removePreference(findPreference("batterySavingEnabled"));
        }

        // Update Daily Notification properties
        findPreference("notifications.daily").setOnPreferenceChangeListener(new NotificationToggleListener(this));

        // Update Account
        findPreference("account").setOnPreferenceClickListener(new AccountStatusClickListener(this));

        // The developer row has an intent but no click listener, so a tap falls through to the
        // default handling that starts DeveloperSettingsActivity.
        if (AppEnvironment.INSTANCE.isTestMode()) {
            Preference developer = new Preference(preferenceManager.getContext());
            developer.setKey("developer");
            developer.setTitle(R.string.m_preferences_screen_developer_title);
            developer.setIntent(new Intent(context, DeveloperSettingsActivity.class));
            screen.addPreference(developer);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().setTitle(R.string.m_activity_title_settings);

        updateBatterySavingSwitch(); // Ensure switch is showing correct toggle state
        updateCaloriesSummary();
        updateAccountTitle();

        if (trackingEngine.isEligible()) {
            setOnOffSummary("time_at_work", trackingEngine.isAtWork());
            setOnOffSummary("time_at_home", trackingEngine.isAtHome());
            setOnOffSummary("commute_time", trackingEngine.isCommuting());
        }

        // Registered on every resume and unregistered in onPause, so the ProfileStore listener is
        // only active while this screen is in front.
        userStore.registerListener();
    }

    @Override
    public void onPause() {
        super.onPause();
        userStore.unregisterListener();
        // The sync starts on pause only when the profile is marked dirty; a clean profile starts
        // nothing.
        if (userStore.isProfileDirty()) {
            userStore.startAccountSync();
        }
    }

    private void updateBatterySavingSwitch() {
        SwitchPreference p = (SwitchPreference) findPreference("batterySavingEnabled");
        // the switch is removed when battery saving is unavailable
        if (p != null) {
            // The switch shows on only when the tracking priority is exactly 2; any other priority
            // shows it off.
            p.setChecked(userStore.getTrackingPriority() == 2);
        }
    }

    private void updateCaloriesSummary() {
        Preference p = findPreference("calories");
        // Refreshed on each resume, so returning from CaloriePersonalDetailsActivity shows the
        // calorie flag as it now stands.
        if (userStore.isCalorieEnabled()) {
            p.setSummary(R.string.m_preferences_text_on);
        }
        else {
            p.setSummary(R.string.m_preferences_text_off);
        }
    }

    private void updateAccountTitle() {
        final Preference p = findPreference("account");
        // The summary is set to null when signed in so the no-account text from an earlier
        // signed-out state does not remain under the account title.
        if (accountManager.isSignedIn()) {
            if (accountManager.hasFacebookAccount()) {
                p.setTitle(accountManager.getFacebookUsername());
                p.setSummary(null);
            }
            else {
                p.setTitle(accountManager.getEmail());
                p.setSummary(null);
            }
        }
        else {
            p.setTitle(R.string.m_preferences_account_no_account_title);
            p.setSummary(R.string.m_preferences_account_no_account_summary);
        }
    }

    /**
     * Assumes the key is still on screen. The callers only pass the use-of-time keys, under the
     * same isEligible check that kept those rows in onCreate.
     */
    private void setOnOffSummary(String key, boolean isOn) {
        Preference pref = findPreference(key);

        if (isOn) {
            pref.setSummary(R.string.m_preferences_text_on);
        }
        else {
            pref.setSummary(R.string.m_preferences_text_off);
        }
    }
}
