package com.allalix.moves;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;

import com.facebook.AccessToken;
import com.allalix.moves.api.ActivityTypes;
import com.allalix.moves.collector.service.BatterySaver;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.service.AccountSyncService;
import com.allalix.moves.util.DateHelper;
import com.allalix.moves.util.AppInfo;
import com.allalix.moves.util.JsonUtils;
import com.allalix.moves.util.MeasureUnit;
import com.allalix.moves.util.TextHelpers;
import com.allalix.moves.ui.format.UnitFormatters;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facade for user profile present in managed <code>SharedPreferences</code> storage. It handles all
 * values which are to be synced to server-side user profile as well as management of credentials.
 *
 * Most settings are modified using a single <code>Editor</code> and saved into preference store upon
 * calling {@link #commitChanges()} or {@link #saveAsync()}. See the following example:
 *
 * <pre>
 *  ProfileStore profile = ProfileStore.getInstance();
 *  profile.{@link #clearTransientKeys()}.{@link #setFirstTimeUse(boolean) setFirstTimeUse(true)}.{@link #commitChanges()};
 * </pre>
 */
public class ProfileStore {
    static final boolean debug = AppFlags.debugMode;
    static final String logTag = LogHelper.tagFor(ProfileStore.class);

    public static final String campaignsReceivedAction = AppEnvironment.intentAction
        ("ACTION_CAMPAIGNS_RECEIVED");
    public static final String ratingCampaignsReceivedAction = AppEnvironment.intentAction
        ("ACTION_RATING_CAMPAIGNS_RECEIVED");

    /**
     * Created lazily on the first getInstance call. The constructor reads
     * MovesApplication.getContext(), so the first call must come after the application context
     * exists.
     */
    private static volatile ProfileStore instance;

    public static ProfileStore getInstance() {
        if (instance == null) synchronized (ProfileStore.class) {
            if (instance == null) {
                instance = new ProfileStore();
            }
        }
        return instance;
    }

    private final Object lock = new Object();

    private final Context context;
    /**
     * Single shared editor. Setters only stage values here, and nothing reaches storage until
     * commitChanges, saveAsync or another method calls apply or commit on it. Any such call writes
     * every staged change, not just its own.
     */
    final SharedPreferences.Editor editor;
    final SharedPreferences prefs;

    private String authHeader; // memoized onto instance, else would have to parse reg json

    /**
     * Filled by the last profile read. Replaced, not merged, whenever the profile carries the
     * matching array.
     */
    private final List<JSONObject> campaigns = new ArrayList<JSONObject>();
    private final List<JSONObject> ratingCampaigns = new ArrayList<JSONObject>();

    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
        new ProfilePreferenceListener(this);

    private ProfileStore() {
        this.context = MovesApplication.getContext();
        prefs = context.getSharedPreferences("moves_prefs", Context.MODE_PRIVATE);
        editor = prefs.edit();
        initDefaults();
    }

    private void initDefaults() {
        // With readAgain false, the XML defaults are applied only if they were not applied before,
        // so later user changes survive.
        PreferenceManager.setDefaultValues(context, "moves_prefs", Context.MODE_PRIVATE, R.xml.m_preferences_normal, false);
        PreferenceManager.setDefaultValues(context, "moves_prefs", Context.MODE_PRIVATE, R.xml.m_preferences_developer, false);
        // Seeded from the current MeasureUnit only when no choice is stored. After clearAll it is
        // seeded again.
        if (!prefs.contains("metricSystem")) {
            editor.putBoolean("metricSystem", MeasureUnit.current() == MeasureUnit.METRIC);
        }
        // Committed synchronously so the defaults exist before the first getter runs. This also
        // commits anything already staged on the editor.
        editor.commit();
    }

    public void saveAsync() {
        // Asynchronous write of all staged changes. Reads through prefs see them at once, though
        // the disk write may finish later.
        editor.apply();
    }

    /**
     * Synchronous write of all staged changes; returns false when the write fails.
     */
    public boolean commitChanges() {
        return editor.commit();
    }

    /**
     * Clears transient information about the app state: named places counter, selected template
     * places and the last daily notification.
     *
     * @return This object to support chaining
     */
    public ProfileStore clearTransientKeys() {
        editor.remove("countNamedPlaces");
        editor.remove("selectedTemplatePlaces");
        editor.remove("notifications.daily.last");
        return this;
    }

    /**
     * Removes all profile store entries and restores the defaults.
     */
    public void clearAll() {
        // Same monitor as getBasicAuthHeader. The cached auth header is dropped so
        // it is rebuilt from whatever registration is stored next.
        synchronized (this) {
            editor.clear().commit();
            authHeader = null;
            // Reseeds the defaults, including metricSystem, after the wipe.
            initDefaults();
        }
    }

    /**
     * Applies the profile onto respective preferences.
     *
     * Note that the method only extracts data to stored <code>SharedPreferences</code>.
     */
    public ProfileStore setProfile(final JSONObject profile) throws JSONException {
        // Serialises profile reads against each other; the other setters do not take this lock.
        synchronized (lock) {
            if (debug) {
                LogHelper.logDebug(logTag, "reading profile: " + profile);
            }

            // The raw server profile and sync time are only staged; the caller must commit or save
            // them.
            editor.putString("profile.profile", profile.toString());
            editor.putLong("profile.lastSync", System.currentTimeMillis());

            // Must run before the dirty flag is cleared, because setCalorieEnabled inside it marks
            // the profile dirty. It can also apply the shared editor (through setActivityUnit and
            // setCalorieEnabled), which writes the values staged above early.
            readProfile(profile);

            // reset the dirty flag; the values just read come from the server profile
            editor.putBoolean("profile.isDirty", false);

            return this;
        }
    }

    /**
     * Copies server profile values into the staged editor. Missing sections and keys leave stored
     * values untouched, except profileFirstDate: putString with null removes it when the profile
     * has no firstDate.
     */
    private void readProfile(JSONObject profile) throws JSONException {
        JSONObject preferences;

        // first date may not exist
        editor.putString("profileFirstDate", profile.optString("firstDate", null));

        // Stays empty when the profile has no seenCampaigns, so no campaign is filtered out in
        // that case.
        final Set<String> seenCampaignIds = new HashSet<String>();
        final LocalBroadcastManager broadcastManager = MovesApplication.getLocalBroadcastManager();

        if (profile.has("preferences")) {
            preferences = profile.getJSONObject("preferences");
            if (preferences.has("summary")) {
                // reads units of each known activity to prefs
                JSONObject units = preferences.getJSONObject("summary");
                // Only known activity types are read; other keys under summary are ignored.
                for (String activity : ActivityTypes.ACTIVITY_TYPES) {
                    if (units.has(activity)) {
                        // loaded from profile, so the profile is not marked dirty
                        setActivityUnit(activity, units.getString(activity), false);
                    }
                }
            }
            if (preferences.has("notifications")) {
                JSONObject notifications = preferences.getJSONObject("notifications");
                if (notifications.has("daily")) {
                    editor.putBoolean("notifications.daily", JsonUtils.getFlexibleBoolean
                        (notifications, "daily"));
                }
                if (notifications.has("records")) {
                    editor.putBoolean("notifications.records", JsonUtils.getFlexibleBoolean
                        (notifications, "records"));
                }
            }
            if (preferences.has("units")) {
                JSONObject units = preferences.getJSONObject("units");
                if (units.has("metric")) {
                    editor.putBoolean("metricSystem", JsonUtils.getFlexibleBoolean(units, "metric"));
                }
            }
            if (preferences.has("tracker")) {
                JSONObject tracker = preferences.getJSONObject("tracker");
                if (tracker.has("androidBatterySaving")) {
                    // The server value may be the int priority (2 = battery saving) or a boolean.
                    // optInt gives 0 for a boolean and optBoolean gives false for a number, so
                    // either form works. Devices without BatterySaver support always get 1, e.g.
                    // true on such a device stores 1.
                    int batterySaving = tracker.optInt("androidBatterySaving");
                    boolean saveBattery =
                            (batterySaving == 2 || tracker.optBoolean("androidBatterySaving"))
                                    && BatterySaver.isSupported();
                    editor.putInt("trackingPriority", saveBattery ? 2 : 1);
                }
                // Use-of-time values go straight to UseOfTimeManager, not through this editor.
                final UseOfTimeManager useOfTime = UseOfTimeManager.getInstance();
                if (tracker.has("use_of_time.home")) {
                    useOfTime.setAtHome(tracker.getBoolean("use_of_time.home"));
                }
                if (tracker.has("use_of_time.work")) {
                    useOfTime.setAtWork(tracker.getBoolean("use_of_time.work"));
                }
                if (tracker.has("use_of_time.commute")) {
                    useOfTime.setCommuting(tracker.getBoolean("use_of_time.commute"));
                }
            }
            if (preferences.has("seenCampaigns")) {
                //noinspection unchecked
                for (Iterator i = preferences.getJSONObject("seenCampaigns").keys(); i.hasNext(); ) {
                    seenCampaignIds.add((String) i.next());
                }
                // Replaces the stored set wholesale, so ids seen locally but missing from the
                // server copy are dropped.
                editor.putStringSet("seenCampaigns", seenCampaignIds);
            }

            if (preferences.has("features")) {
                final JSONObject features = preferences.getJSONObject("features");
                // termsVersion falls back to -1, the same value getTermsVersion returns when
                // unset.
                editor.putInt    ("termsVersion",      features.optInt("termsVersion", -1));
                editor.putString("termsNotifyDate",    features.optString("termsNotifyDate", null));
                editor.putInt    ("termsNotifyPeriod", features.optInt("termsNotifyPeriod"));
            }

            if (preferences.has("user")) {
                int acceptedVersion = preferences.getJSONObject("user").optInt("acceptedTermsVersion", -1);
                // A missing accepted version leaves the locally stored one in place.
                if (acceptedVersion != -1) {
                    editor.putInt("termsAcceptedVersion", acceptedVersion);
                }
            }

            if (preferences.has("calories")) {
                JSONObject calorieEnable = preferences.getJSONObject("calories");
                // getInt throws JSONException when enabled is absent, which aborts the rest of the
                // read, including campaigns.
                setCalorieEnabled(calorieEnable.getInt("enabled") == 1);
            }
        }

        if (profile.has("campaigns")) {
            // A campaign array, even an empty one, replaces the list; without the key the previous
            // list is kept. The broadcast is sent even when every campaign was filtered out.
            loadCampaigns(profile.getJSONArray("campaigns"), seenCampaignIds, campaigns);

            // notify local receivers that campaigns were loaded
            broadcastManager.sendBroadcast(new Intent(campaignsReceivedAction));
        }
        if (profile.has("ratingCampaigns")) {
            loadCampaigns(profile.getJSONArray("ratingCampaigns"), seenCampaignIds, ratingCampaigns);

            // notify local receivers that rating campaigns were loaded
            broadcastManager.sendBroadcast(new Intent(ratingCampaignsReceivedAction));
        }
    }

    /**
     * Clears results, then adds each campaign that is not seen and passes both version checks. A
     * campaign without id throws JSONException, leaving results holding only the campaigns before
     * it.
     */
    private void loadCampaigns(JSONArray loadedCampaigns, Set<String> seenCampaignIds, List<JSONObject> results)
            throws JSONException {
        results.clear();

        JSONObject campaign;
        String campaignId, minVersion, maxVersion, installedVersion;
        for (int i = 0, l = loadedCampaigns.length(); i < l; i++) {
            campaign = loadedCampaigns.getJSONObject(i);
            campaignId = campaign.getString("id");

            if (seenCampaignIds.contains(campaignId)) {
                if (debug) {
                    LogHelper.logDebug(logTag, "skipping seen campaign " + campaign.toString());
                }
                continue;
            }

            // loads the campaign only when user's app version is within specified range
            minVersion = campaign.optString("minVersionAndroid", "0");
            // A campaign is skipped when compareVersions(installed, min) returns 1 or
            // compareVersions(installed, max) returns -1. Missing bounds default to "0" and the
            // text of Integer.MAX_VALUE.
            installedVersion = AppInfo.getVersionName(context);
            if (TextHelpers.compareVersions(installedVersion, minVersion) == 1) {
                if (debug) {
                    LogHelper.logDebug(logTag, "skipping campaign due to minVersion " + minVersion);
                }
                continue;
            }

            maxVersion = campaign.optString("maxVersionAndroid", String.valueOf(Integer.MAX_VALUE));
            if (TextHelpers.compareVersions(installedVersion, maxVersion) == -1) {
                if (debug) {
                    LogHelper.logDebug(logTag, "skipping campaign due to maxVersion " + maxVersion);
                }
                continue;
            }

            results.add(campaign);
        }
    }

    /**
     * Reads and stores profile info into JSON object, ready to post to server-side.
     *
     * @return Generated profile
     */
    public JSONObject buildProfileJson(Context context) throws JSONException {
        // activity unit prefs
        JSONObject summary = new JSONObject();
        // Activities with no stored unit are left out, not sent as empty.
        for (String activity : ActivityTypes.ACTIVITY_TYPES) {
            String activityUnitSystem = getActivityUnit(activity);
            if (!TextUtils.isEmpty(activityUnitSystem)) {
                summary.put(activity, activityUnitSystem);
            }
        }

        // notification prefs
        JSONObject notifications = new JSONObject();
        notifications.put("daily", isDailyNotificationsEnabled());
        notifications.put("records", isRecordNotificationsEnabled());

        // units prefs
        JSONObject units = new JSONObject();
        units.put("metric", isMetricSystem());

        // tracker and use of time prefs
        final UseOfTimeManager useOfTime = UseOfTimeManager.getInstance();
        JSONObject tracker = new JSONObject();
        // Sends the int priority, 1 or 2, which readProfile reads back with 2 meaning battery
        // saving.
        tracker.put("androidBatterySaving", getTrackingPriority());
        tracker.put("use_of_time.home",     useOfTime.isAtHome());
        tracker.put("use_of_time.work",     useOfTime.isAtWork());
        tracker.put("use_of_time.commute",  useOfTime.isCommuting());

        JSONObject userProps = new JSONObject();
        Locale locale = context.getResources().getConfiguration().locale;
        // A null locale is sent as empty strings rather than left out.
        userProps.put("locale", locale != null ? locale.toString() : "");
        userProps.put("language", locale != null ? locale.getLanguage() : "");

        userProps.put("timeZone", DateHelper.timeZoneOffset());
        userProps.put("timeZoneName", DateHelper.timeZoneId());
        // Calendar constant: 1 for Sunday through 7 for Saturday.
        userProps.put("firstWeekday", Calendar.getInstance().getFirstDayOfWeek());

        // accepted term versions stuff
        if (hasAcceptedTerms()) {
            // Sent only when some version was accepted, i.e. the stored value is above -1.
            userProps.put("acceptedTermsVersion", getTermsAcceptedVersion());
        }

        // some gcm values are held in profile
        JSONObject gcm = new JSONObject();
        // JSONObject.put with a null value removes the key, so token is left out when none is
        // stored. The timestamp is 0 if a token was never registered.
        gcm.put("token", getGcmToken());
        gcm.put("timestamp", getGcmRegisteredTime());

        JSONObject calorieProp = new JSONObject();
        calorieProp.put("enabled", isCalorieEnabled() ? 1 : 0);

        // assemble the profile json
        JSONObject preferences = new JSONObject();
        preferences.put("summary", summary);
        preferences.put("notifications", notifications);
        preferences.put("units", units);
        preferences.put("tracker", tracker);
        preferences.put("user", userProps);
        preferences.put("gcm", gcm);
        preferences.put("calories", calorieProp);

        // Ids are sent as keys mapped to true, and readProfile reads only the keys back. Nothing
        // is sent when no set is stored.
        Set<String> seen = getSeenCampaigns();
        if (seen != null) {
            JSONObject seenCampaigns = new JSONObject();
            for (String seenCampaign : seen) {
                seenCampaigns.put(seenCampaign, true);
            }
            preferences.put("seenCampaigns", seenCampaigns);
        }

        JSONObject profile = new JSONObject();
        profile.put("preferences", preferences);

        if (debug) {
            LogHelper.logDebug(logTag, "wrote profile as: " + profile);
        }

        return profile;
    }

    /**
     * Registers a listener for profile setting changes.
     */
    public void registerListener() {
        // SharedPreferences holds listeners weakly; the final field keeps this one alive as long
        // as the store.
        prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    /**
     * Removes the listener for profile setting changes.
     */
    public void unregisterListener() {
        prefs.unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    public void setCalorieEnabled(boolean isEnabled) {
        // apply writes every change staged on the shared editor. The dirty flag below is only
        // staged and persists with the next save.
        editor.putBoolean("profile.calorieEnabled", isEnabled).apply();
        markProfileDirty();
    }

    public boolean isCalorieEnabled() {
        return prefs.getBoolean("profile.calorieEnabled", false);
    }

    public void setCalorieBubbleEnabled(boolean isEnabled) {
        // Not part of the server profile, so the profile is not marked dirty.
        editor.putBoolean("profile.calorieBubbleEnabled", isEnabled).apply();
    }

    public boolean isCalorieBubbleEnabled() {
        return prefs.getBoolean("profile.calorieBubbleEnabled", false);
    }

    /**
     * Determines user registration status
     *
     * @return Whether a registration is stored
     */
    public boolean isRegistered() {
        // Presence of the key is enough, since storeRegistration writes only registrations with
        // status OK.
        return prefs.contains("registration");
    }

    /**
     * Getter for installation date in milliseconds
     *
     * @return Install timestamp
     */
    public long getInstallTimestamp() {
        // -1 means never set; hasInstallTimestamp checks for it.
        return prefs.getLong("install.timestamp", -1);
    }

    /**
     * Marks the install date and time.
     *
     * @param timestamp Time in milliseconds since epoch
     * @return This object as a chaining supporting wrapper
     */
    public ProfileStore setInstallTimestamp(final long timestamp) {
        editor.putLong("install.timestamp", timestamp);
        return this;
    }

    /**
     * Reads server-assigned user id from the stored registration.
     *
     * @return User id
     */
    public String getUserId() {
        // setUser stores userId as an int, hence toString rather than a cast.
        Object userId = getRegistrationProperty("userId");
        return (userId != null) ? userId.toString() : null;
    }

    /**
     * Retrieves timestamp of user's server-side record creation, as stored in the registration.
     *
     * @return Timestamp in milliseconds
     */
    public Long getCreated() {
        return (Long) getRegistrationProperty("created");
    }

    /**
     * Saves to the registration the time when server-side user record has been created.
     *
     * @param timestamp Timestamp in millis
     */
    public void setCreated(long timestamp) {
        // Rewrites the whole registration. storeRegistration throws IllegalStateException unless
        // the stored status is OK.
        try {
            JSONObject regJson = getRegistration();
            regJson.put("created", timestamp);
            storeRegistration(regJson);
        } catch (JSONException e) {
            LogHelper.logError(logTag, "Registration user created JSON error", e);
        }
    }

    /**
     * Reads the server value from the stored registration.
     *
     * @return Stored server address
     */
    public String getServer() {
        return (String) getRegistrationProperty("server");
    }

    /**
     * Saves the server value to the stored registration.
     *
     * @param host Hostname to set
     */
    public void setServer(String host) {
        try {
            JSONObject regJson = getRegistration();
            regJson.put("server", host);
            storeRegistration(regJson);
        } catch (JSONException e) {
            LogHelper.logError(logTag, "Registration user server JSON error", e);
        }
    }

    /**
     * Retrieves authentication secret required for basic-auth
     *
     * @return Authentication secret
     */
    public String getAuthKey() {
        return (String) getRegistrationProperty("authKey");
    }

    public boolean isDeveloperReadonly() {
        return prefs.getBoolean("developer.general.readonly", false);
    }

    /**
     * Switches to another user by setting the registration's user id and authentication key.
     *
     * @param userId User id to set
     * @param authKey Authentication key to set
     */
    public void setUser(final String userId, final String authKey) {
        try {
            JSONObject regJson = getRegistration();
            // userId must parse as a decimal int; NumberFormatException is not caught here.
            regJson.put("userId", Integer.parseInt(userId));
            regJson.put("authKey", authKey);
            storeRegistration(regJson);
            synchronized (this) {
                authHeader = null;
            }
            LogHelper.logDebug(logTag, "user changed to: " + userId);
        } catch (JSONException e) {
            LogHelper.logError(logTag, "changing user to " + userId + " failed", e);
        }
    }

    /**
     * Rejects anything whose status is not OK, and turns a missing status into
     * IllegalStateException. It commits synchronously, which also writes every other staged
     * change.
     */
    public void storeRegistration(JSONObject reg) {
        try {
            String status = reg.getString("status");
            if (!"OK".equals(status)) {
                throw new IllegalStateException
                    ("cannot store registration that's status is: " + status);
            }
            editor.putString("registration", reg.toString()).commit();
        } catch (JSONException e) {
            throw new IllegalStateException("unable to read status from registration response");
        }
    }

    /**
     * Returns null when no registration or no such property is stored. A stored registration that
     * fails to parse becomes IllegalStateException.
     */
    private Object getRegistrationProperty(final String property) {
        try {
            JSONObject reg = getRegistration();
            return (reg != null && reg.has(property)) ? reg.get(property) : null;
        } catch (JSONException e) {
            throw new IllegalStateException("error looking up registration property for " + property, e);
        }
    }

    public JSONObject getRegistration() throws JSONException {
        // Returns null, not an empty object, when nothing is stored. Stored text that is not valid
        // JSON throws JSONException.
        return prefs.contains("registration")
            ? new JSONObject(prefs.getString("registration", null)) : null;
    }

    /**
     * Starts the account synchronization service.
     *
     * @return This object to support chaining
     */
    public ProfileStore startAccountSync() {
        context.startService(AccountSyncService.profileSyncIntent());
        return this;
    }

    /**
     * Getter to check whether profile was marked as dirty and requires synchronization with server
     *
     * @return Dirty flag value
     */
    public boolean isProfileDirty() {
        return prefs.getBoolean("profile.isDirty", false);
    }

    public Set<String> getSeenCampaigns() {
        // Null when never stored. The returned set must not be modified.
        return prefs.getStringSet("seenCampaigns", null);
    }

    public ProfileStore markCampaignSeen(final String campaignId) {
        Set<String> storedCampaigns = prefs.getStringSet("seenCampaigns", null);
        // copy, the set returned by the preferences must not be modified
        Set<String> seenCampaigns = storedCampaigns == null
                ? new HashSet<String>() : new HashSet<String>(storedCampaigns);
        seenCampaigns.add(campaignId);
        // Staged only, together with the dirty flag; persisted on the next save.
        editor.putStringSet("seenCampaigns", seenCampaigns);
        markProfileDirty();
        if (debug) {
            LogHelper.logDebug(logTag, "Marked seen campaign: " + campaignId);
        }
        return this;
    }

    /**
     * Enables or disables tracking within the app
     *
     * @param isEnabled Enable
     * @return This object to support chaining
     */
    public ProfileStore setTrackingEnabled(boolean isEnabled) {
        editor.putBoolean("trackingEnabled", isEnabled);
        return this;
    }

    /**
     * Checks if tracking is enabled
     *
     * @return Whether enabled
     */
    public boolean isTrackingEnabled() {
        // Defaults to enabled when never set.
        return prefs.getBoolean("trackingEnabled", true);
    }

    public boolean isTrackingDisabled() {
        return !isTrackingEnabled();
    }

    public int getTrackingPriority() {
        // 2 after setBatterySavingEnabled(true) or server battery saving, otherwise 1, which is
        // also the default.
        return prefs.getInt("trackingPriority", 1);
    }

    public void setBatterySavingEnabled(boolean enableFlag) {
        editor.putInt("trackingPriority", enableFlag ? 2 : 1);
        markProfileDirty();
        // Applies the dirty flag together with the priority.
        editor.apply();
    }

    public boolean isBatterySavingEnabled() {
        return getTrackingPriority() == 2;
    }

    public boolean isMockServerEnabled() {
        return prefs.getBoolean("developer.use_mock_server", false);
    }

    public String getMockServerAddress() {
        return prefs.getString("developer.mock_server_address", null);
    }

    public boolean isMockSummaryData() {
        return prefs.getBoolean("developer.mock_summary_data", false);
    }


    /**
     * Determines the date of first use: the profile's first date, else the server create time,
     * else the local install time.
     *
     * @return the date
     */
    public Date getFirstUseDate() {
        // With no install timestamp stored, the last fallback is Date(-1), just before the epoch.
        Date firstDate;
        final String firstDateStr = getProfileFirstDate();
        if (firstDateStr != null) {
            firstDate = DateHelper.parseIso(firstDateStr);
        } else {
            Long created = getCreated(); // server create time
            if (created != null) {
                firstDate = new Date(created);
            } else {
                firstDate = new Date(getInstallTimestamp()); // fallback to local install time
            }
        }
        return firstDate;
    }

    /**
     * Returns number of days since the user started using the app.
     *
     * @return Days count.
     */
    public int getDaysSinceFirstUse() {
        final Date firstDate = getFirstUseDate();
        return DateHelper.daysBetween(firstDate.getTime(), System.currentTimeMillis());
    }

    /**
     * Returns number of minutes since the user started using the app, the history length that
     * ResourceStrings.formatHistoryLength words.
     *
     * @return Minutes count.
     */
    public int getMinutesSinceFirstUse() {
        final Date firstDate = getFirstUseDate();
        return DateHelper.minutesBetween(firstDate.getTime(), System.currentTimeMillis());
    }

    /**
     * Provides unit system used across the application.
     *
     * @return <code>true</code> for metric unit system, <code>false</code> for imperial
     */
    public Boolean isMetricSystem() {
        // The true default applies only if initDefaults has not seeded the key.
        return prefs.getBoolean("metricSystem", true);
    }

    /**
     * Provides active measure unit system used in the application.
     * @return MeasureUnit used.
     */
    public MeasureUnit getUnitSystem() {
        return isMetricSystem() ? MeasureUnit.METRIC : MeasureUnit.IMPERIAL;
    }

    public void requestGcmToken() {
        String token = getGcmToken();
        if (token == null) {
            // Fetches only when no token is stored, and runs on the application handler. After
            // clearGcmToken the next call fetches again.
            MovesApplication.getHandler().post(new GcmTokenFetcher(this));
        }
    }

    @Nullable
    public String getGcmToken() {
        return prefs.getString("gcm.token", null);
    }

    public long getGcmRegisteredTime() {
        return prefs.getLong("gcm.registered", 0);
    }

    /**
     * Clears stored GCM token and sets profile to dirty state to have it propagated to server
     */
    public void clearGcmToken() {
        // Separate editor, so only the token removal is applied, not the other staged changes.
        // putString with null removes the key.
        prefs.edit().putString("gcm.token", null).apply();
        // The dirty flag is only staged on the shared editor.
        markProfileDirty();
    }

    /**
     * Builds the basic authentication header from the stored registration. The encoded
     * userId:authKey pair is cached.
     *
     * @return Basic authentication mechanism header
     */
    public synchronized String getBasicAuthHeader() {
        // Built once and cached until clearAll or setUser resets it. Example: userId 42 and authKey k give
        // "42:k", sent as "Basic NDI6aw==". NO_WRAP keeps line breaks out of the header value.
        // getString also accepts the int userId that setUser stores.
        if (authHeader == null) {
            try {
                JSONObject registrationObject = getRegistration();
                if (registrationObject != null) {
                    String userPassPair = registrationObject.getString("userId")
                        + ":" + registrationObject.getString("authKey");
                    authHeader = "Basic " + Base64.encodeToString
                        (userPassPair.getBytes(), Base64.NO_WRAP);
                } else {
                    // Throws rather than returning null when no registration is stored.
                    throw new IllegalStateException("no user registration data available");
                }
            } catch (JSONException e) {
                throw new IllegalStateException("accessing registration json object failed", e);
            }
        }
        return authHeader;
    }

    /**
     * Adds place identifier of selected template place to set.
     *
     * @param templatePlaceId The place id to register
     * @return This object to support chaining
     */
    public ProfileStore addSelectedTemplatePlace(String templatePlaceId) {
        // The counter is incremented even when the id was already in the set, so it can exceed the
        // set size.
        addToStringSet("selectedTemplatePlaces", templatePlaceId);

        // also increments named places counter
        int cnt = prefs.getInt("countNamedPlaces", 0);
        editor.putInt("countNamedPlaces", cnt + 1);

        return this;
    }

    /**
     * Returns ids of selected template places.
     *
     * @return Selected template place ids
     */
    public Set<String> getSelectedTemplatePlaces() {
        // Returns an immutable empty set when none is stored; callers must copy it before changing
        // it.
        return prefs.getStringSet("selectedTemplatePlaces", Collections.EMPTY_SET);
    }

    public int getCountNamedPlaces() {
        return prefs.getInt("countNamedPlaces", 0);
    }

    private void addToStringSet(String key, String itemId) {
        Set<String> storedSet = prefs.getStringSet(key, null);
        // copy, the set returned by the preferences must not be modified
        Set<String> idSet = storedSet == null ? new HashSet<String>(1) : new HashSet<String>(storedSet);
        idSet.add(itemId);

        editor.putStringSet(key, idSet);
    }

    /**
     * Determines whether session expired. The threshold is 15 minutes non-activity time.
     *
     * @return Whether session expired
     */
    public boolean isSessionExpired() {
        final long lastAccess = getSessionLastAccess();
        final long timeout = System.currentTimeMillis() - lastAccess;
        // 15 * 60 * 1000 = 900000 ms. A last access of 0 (never touched) never counts as expired.
        return (lastAccess > 0 && timeout > (15 * 60 * 1000));
    }

    /**
     * Retrieves timestamp of last session access in milliseconds
     *
     * @return Timestamp
     */
    public long getSessionLastAccess() {
        return prefs.getLong("sessionLastAccess", 0);
    }

    /**
     * Updates the session last access timestamp to current time
     *
     * @return This object to support chaining
     */
    public ProfileStore touchSession() {
        if (debug) {
            LogHelper.logDebug(logTag, "updating session last access timestamp");
        }
        editor.putLong("sessionLastAccess", System.currentTimeMillis());
        return this;
    }

    /**
     * Updates the last sync record property to current time
     *
     * @return This object to support chaining
     */
    public ProfileStore updateLastSync() {
        editor.putLong("lastSyncTimestamp", System.currentTimeMillis());
        return this;
    }

    /**
     * Getter for timestamp of last successful sync
     *
     * @return Timestamp in milliseconds
     */
    public long getLastSyncTimestamp() {
        return prefs.getLong("lastSyncTimestamp", -1);
    }

    /**
     * Determines whether the app is at first use: no user id is stored and the first-time-use
     * flag is set.
     *
     * @return Whether first use
     */
    public boolean isFirstTimeUse() {
        // A stored user id alone ends first-time use, whatever the flag says.
        return (getUserId() == null) && prefs.getBoolean("firstTimeUse", true);
    }

    /**
     * Explicitly sets the first time use flag.
     * @param isFirstTime Whether to set first time use
     */
    public ProfileStore setFirstTimeUse(final boolean isFirstTime) {
        editor.putBoolean("firstTimeUse", isFirstTime);
        return this;
    }

    public boolean isDailyNotificationsEnabled() {
        return prefs.getBoolean("notifications.daily", true);
    }

    public String getDailyNotificationLast() {
        return prefs.getString("notifications.daily.last", null);
    }

    public ProfileStore setDailyNotificationLast(String segmentId) {
        editor.putString("notifications.daily.last", segmentId);
        return this;
    }

    public boolean isRecordNotificationsEnabled() {
        return prefs.getBoolean("notifications.records", true);
    }

    public boolean isLegacyUploadEnabled() {
        return false;
    }

    public boolean isBetaFeatureEnabled() {
        return false;
    }

    public boolean isExperimentalEnabled() {
        return false;
    }

    /**
     * Reads the Facebook id from store.
     *
     * @return Facebook account id
     */
    @Nullable
    public String getFacebookId() {
        return prefs.getString("accountFbID", null);
    }

    /**
     * Reads the Facebook username from store.
     *
     * @return Facebook account username
     */
    @Nullable
    public String getFacebookUsername() {
        return prefs.getString("accountFbUsername", null);
    }

    /**
     * @return Previously set email address or null
     */
    public String getEmailAddress() {
        return prefs.getString("accountEmailAddress", null);
    }

    public boolean isEmailVerified() {
        return prefs.getBoolean("accountEmailVerified", false);
    }

    /**
     * Clears all account-related profile properties
     */
    public ProfileStore clearAccount() {
        editor.remove("accountEmailAddress");
        editor.remove("accountFbID");
        editor.remove("accountFbUsername");
        editor.remove("accountAccessToken");
        editor.remove("accountEmailVerified");
        return this;
    }

    /**
     * Sets user email address and its verification state.
     *
     * @param emailAddress Address to set
     */
    public ProfileStore setEmail(final String emailAddress, final boolean verifiedFlag) {
        editor.putString("accountEmailAddress", emailAddress);
        editor.putBoolean("accountEmailVerified", verifiedFlag);
        return this;
    }

    /**
     * Stores the linked Facebook account details.
     */
    public ProfileStore linkFacebookAccount(final AccessToken session, final String login) {
        editor.putString("accountFbID", session.getUserId());
        editor.putString("accountFbUsername", login);
        editor.putString("accountAccessToken", session.getToken());
        // Linking a Facebook account also marks the email as verified.
        editor.putBoolean("accountEmailVerified", true);
        return this;
    }

    /**
     * @return Account creation timestamp, 0 when not set
     */
    public long getAccountCreated() {
        return prefs.getLong("accountCreated", 0);
    }

    public ProfileStore setAccountCreated(final long timestamp) {
        editor.putLong("accountCreated", timestamp);
        return this;
    }

    public ProfileStore setAccountCreatedNotified(final boolean isNotified) {
        editor.putBoolean("accountCreatedNotified", isNotified);
        return this;
    }

    public int getRetentionDays() {
        return 7;
    }

    public boolean isAutoSyncDisabled() {
        return false;
    }

    /**
     * Reads user's preferred unit for specified activity.
     *
     * @param activityType Activity type
     * @return Activity-preferred unit
     */
    public String getPrimaryActivityUnit(final String activityType) {
        // Takes the text before the first comma, e.g. "a,b" gives "a". Throws NullPointerException
        // when no unit is stored for the activity.
        return getActivityUnit(activityType).split(",")[0];
    }

    /**
     * Sets the unit for selected activity type, when it differs from the stored one.
     *
     * @param activityType Activity type
     * @param manualCall True for manual changes, which mark the profile dirty and save it
     * @return This object to support chaining
     */
    private ProfileStore setActivityUnit(
            final String activityType, final String unit, boolean manualCall) {
        String unitKey = activityUnitKey(activityType);
        String existingValue = prefs.getString(unitKey, null);
        // No write, formatter reset or dirty mark when the unit is unchanged.
        if (!unit.equals(existingValue)) {
            // apply writes all staged changes. The activity's formatter is invalidated so it picks
            // up the new unit; BY_ACTIVITY must hold an entry for every activity type passed in.
            editor.putString(activityUnitKey(activityType), unit).apply();
            UnitFormatters.BY_ACTIVITY.get(activityType).invalidate();

            if (manualCall) {
                // Only manual changes go back to the server, so values read from the server
                // profile do not mark it dirty again.
                markProfileDirty().saveAsync();
            }
        }
        return this;
    }

    private String activityUnitKey(String activityType) {
        // This prefix is what affectsProfile matches with startsWith.
        return "activityUnits" + activityType;
    }

    /**
     * Explicitly forces profile be dirty so that it gets synced upon next sync loop.
     *
     * @return This object to support chaining
     */
    public ProfileStore markProfileDirty() {
        // Staged only; persisted with the next save.
        editor.putBoolean("profile.isDirty", true);
        return this;
    }

    /**
     * Gets raw value of activity unit
     *
     * @param activity Activity type
     * @return Activity unit
     */
    @Nullable
    public String getActivityUnit(final String activity) {
        return prefs.getString(activityUnitKey(activity), null);
    }

    public ProfileStore setTermsAcceptedVersion(int version) {
        editor.putInt("termsAcceptedVersion", version);
        markProfileDirty();
        return this;
    }

    public int getTermsAcceptedVersion() {
        return prefs.getInt("termsAcceptedVersion", -1);
    }

    /**
     * Tells whether user has accepted any version of the terms
     *
     * @return Whether an accepted version is stored
     */
    public boolean hasAcceptedTerms() {
        return getTermsAcceptedVersion() > -1;
    }

    /**
     * Tells whether user has already accepted the latest terms and conditions
     *
     * @return Whether latest terms accepted
     */
    public boolean hasAcceptedLatestTerms() {
        if (debug) {
            LogHelper.logDebug(logTag, "hasAcceptedLatestTermsVersion, accepted: " +
                    getTermsAcceptedVersion() + ", current: " + getTermsVersion());
        }
        // With neither value stored both are -1, so this returns true.
        return getTermsAcceptedVersion() >= getTermsVersion();
    }

    /**
     * Tells whether current time is inside a terms "please accept" notification period
     *
     * @return True if inside notification period otherwise false.
     */
    public boolean isInsideTermsPeriod() {
        return getTermsPeriodState() == 0;
    }

    /**
     * Tells whether current time is after terms "please accept" notification period
     *
     * @return True if past notification period otherwise false.
     */
    public boolean isPastTermsPeriod() {
        return getTermsPeriodState() == 1;
    }

    /**
     * Tells whether current time is before, inside or after terms "please accept" notification
     * period.
     *
     * @return -1 before period, 0 inside period, 1 after period, -2 for error state
     */
    public int getTermsPeriodState() {
        final String termsNotifyDate = getTermsNotifyDate();
        final int termsNotifyPeriod = getTermsNotifyPeriod();

        // Returns -2 when the date or the period was never stored.
        if (termsNotifyDate == null || termsNotifyPeriod == -1) return -2;

        final long notifyDate  = DateHelper.parseIso(termsNotifyDate).getTime();
        // The period is in seconds. Example: 86400 gives an end 86,400,000 ms (one day) after the
        // notify date. The end instant itself counts as past the period.
        final long endDate     = notifyDate + (1000L * termsNotifyPeriod);
        final long currentDate = System.currentTimeMillis();

        int result = -1;

        if (currentDate < notifyDate) {
            LogHelper.logDebug(logTag, "terms period has not started " + currentDate + " < " + notifyDate);
        } else if (currentDate >= notifyDate && currentDate < endDate) {
            LogHelper.logDebug(logTag, "inside terms period " + notifyDate + " >= " + currentDate + " < " + endDate);
            result = 0;
        } else {
            LogHelper.logDebug(logTag, "past terms period " + endDate + " > " + currentDate);
            result = 1;
        }

        return result;
    }

    /**
     * Reads the raw value of beginning of terms notification, held as string.
     *
     * @return Date defining the begin of terms notification
     */
    public String getTermsNotifyDate() {
        return prefs.getString("termsNotifyDate", null);
    }

    /**
     * Reads the raw value for number of seconds denoting terms notification period
     *
     * @return Number of seconds, defining length of terms notification period
     */
    public int getTermsNotifyPeriod() {
        return prefs.getInt("termsNotifyPeriod", -1);
    }

    /**
     * Reads the current terms version
     *
     * @return Version as number
     */
    public int getTermsVersion() {
        return prefs.getInt("termsVersion", -1);
    }

    /**
     * Reads user's first date from the profile.
     *
     * @return First date
     */
    public String getProfileFirstDate() {
        return prefs.getString("profileFirstDate", null);
    }

    /**
     * Determines whether provided preference change affects the profile, which then gets marked
     * as dirty.
     *
     * @param preference Preference to check
     * @return Whether affects stored profile value
     */
    final boolean affectsProfile(String preference) {
        // Only these keys are watched by the listener. Calories, tracking priority and seen
        // campaigns mark the profile dirty in their own setters.
        return "metricSystem".equals(preference) ||
               "notifications.daily".equals(preference) ||
               "notifications.records".equals(preference) ||
               preference.startsWith("activityUnits");
    }

    public int getStaleDataDays() {
        return 15;
    }

    public List<JSONObject> getCampaigns() {
        // Live list, cleared and refilled on each profile read that carries campaigns.
        return campaigns;
    }

    public List<JSONObject> getRatingCampaigns() {
        return ratingCampaigns;
    }

    public boolean isSignedOut() {
        return prefs.getBoolean("signedOut", false);
    }

    public ProfileStore setSignedOut(final boolean flag) {
        editor.putBoolean("signedOut", flag);
        return this;
    }

    public boolean hasInstallTimestamp() {
        return (getInstallTimestamp() != -1);
    }

    public Locale getLocale() {
        return context.getResources().getConfiguration().locale;
    }
}
