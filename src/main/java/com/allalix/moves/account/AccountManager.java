package com.allalix.moves.account;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.allalix.moves.AppEnvironment;
import com.allalix.moves.MovesApplication;
import com.allalix.moves.ExperimentManager;
import com.allalix.moves.NuxManager;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.UseOfTimeManager;
import com.allalix.moves.UserAttributes;
import com.allalix.moves.api.MovesApiProvider;
import com.allalix.moves.collector.CollectionManager;
import com.allalix.moves.collector.CollectorState;
import com.allalix.moves.collector.service.CollectorService;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.service.AccountSyncService;
import com.allalix.trace.PipelineFacade;

import org.json.JSONObject;

/**
 * Singleton that signs users in and out, resets local state, and broadcasts session changes.
 */
public class AccountManager {
    private static final String TAG = LogHelper.tagFor(AccountManager.class);

    private static volatile AccountManager instance;

    /**
     * The broadcast action to notify when a user signs out.
     * <p>To receive the broadcast, a listener should use the {@link #signInFilter} filter.
     */
    public static final String signOutAction = AppEnvironment.intentAction("ACTION_SIGN_OUT");
    /**
     * The broadcast action to notify when a user signs in.
     * <p>To receive the broadcast, a listener should use the {@link #signInFilter} filter.
     */
    public static final String signInAction = AppEnvironment.intentAction("ACTION_SIGN_IN");
    /**
     * The broadcast action to notify when an account is updated.
     * <p>If the user remains logged in, this is sent instead of the sign in / sign out
     * broadcast pair.
     */
    public static final String accountUpdatedAction =
            AppEnvironment.intentAction("ACTION_ACCOUNT_UPDATED");
    /**
     * The filter to use in detecting when a user's session state changes.
     * <p>The filter is updated with the sign in action, the sign out action, and the account
     * updated action.
     */
    public static final IntentFilter signInFilter = new IntentFilter(signInAction);

    static {
        // One filter matches all three actions, so a single receiver hears every session change.
        signInFilter.addAction(signOutAction);
        signInFilter.addAction(accountUpdatedAction);
    }

    public static AccountManager getInstance() {
        if (instance == null) {
            synchronized (AccountManager.class) {
                if (instance == null) {
                    instance = new AccountManager();
                }
            }
        }
        return instance;
    }

    private final Context context;
    private final ProfileStore userState;

    private AccountManager() {
        context = MovesApplication.getContext();
        this.userState = ProfileStore.getInstance();
    }

    private void broadcastSignOutSync() {
        // sendBroadcastSync runs the receivers before returning. The other two broadcasts are
        // queued and delivered later.
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent(signOutAction));
    }

    public void broadcastSignIn() {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(signInAction));
    }

    private void broadcastAccountUpdated() {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(accountUpdatedAction));
    }

    /**
     * Check whether the user has a valid Facebook user account.
     * @return {@code true} if they have an account; {@code false} otherwise
     */
    public boolean hasFacebookAccount() {
        return !TextUtils.isEmpty(userState.getFacebookId());
    }

    /**
     * Check whether a user has linked an email address to their account.
     * @return {@code true} if they have linked an address; {@code false} otherwise
     */
    public boolean hasEmailAccount() {
        return !TextUtils.isEmpty(userState.getEmailAddress());
    }

    /**
     * Check whether a user is signed into their account.
     * @return {@code true} if signed in; {@code false} otherwise
     */
    public boolean isSignedIn() {
        // Signed in means a non-empty email or Facebook id; device registration alone does not
        // count.
        return hasEmailAccount() || hasFacebookAccount();
    }

    public boolean isSignedOutUser() {
        // True only with no email, no Facebook id, no registration, and the signed-out flag that
        // resetSession sets.
        return !isSignedIn() && !isRegistered() && userState.isSignedOut();
    }

    /**
     * Check whether this device has been registered with the Moves server.
     * @return {@code true} if registered; {@code false} otherwise
     */
    public synchronized boolean isRegistered() {
        // Exactly the device registration state.
        return userState.isRegistered();
    }

    public String getFacebookUsername() {
        return userState.getFacebookUsername();
    }

    /**
     * Get the email address linked to the user's account.
     * @return the address, or {@code null} if none has been set
     */
    public String getEmail() {
        return userState.getEmailAddress();
    }

    /**
     * Check whether or not the user's email has been verified.
     * @return {@code true} if it has been verified
     */
    public synchronized boolean isVerified() {
        return userState.isEmailVerified();
    }

    /**
     * Sign in using an account linked to an email address.
     * @param email the email address to sign in with
     * @param verified whether or not the email address is verified
     */
    public synchronized void signInWithEmail(String email, boolean verified) {
        // Keeps an existing creation time; only the first sign-in records one.
        ensureAccountCreated();
        userState.setEmail(email, verified).commitChanges();
        broadcastAccountUpdated();
    }

    /**
     * Sign in using an account linked to the user's Facebook account.
     * @param fbToken the access token from facebook.
     * @param email the email address from facebook
     */
    public synchronized void signInWithFacebook(AccessToken fbToken, String email) {
        ensureAccountCreated();
        userState.linkFacebookAccount(fbToken, email).commitChanges();
        broadcastAccountUpdated();
    }

    private void ensureAccountCreated() {
        // 0 means "not set". clearAccountData writes 0 back on sign-out.
        if (userState.getAccountCreated() == 0) {
            userState.setAccountCreated(System.currentTimeMillis());
        }
    }

    /**
     * Change the email address stored in the local account.
     * @param email the new email address
     */
    public synchronized void registerEmail(String email) {
        // Null or empty addresses are rejected. A new address is saved as unverified.
        if (TextUtils.isEmpty(email)) {
            throw new IllegalArgumentException("account email address cannot be empty");
        }
        userState.setEmail(email, false).commitChanges();
    }

    private void clearAccountData() {
        userState.setAccountCreated(0);
        userState.clearAccount();
    }

    private void clearCollection() {
        CollectionManager.getInstance().reset();
    }

    private void clearLocalState() {
        userState.clearAll();
        NuxManager.getInstance().clearState();
        UseOfTimeManager.getInstance().clear();
        UserAttributes.getInstance().clear();
        ExperimentManager.getInstance().clear();
        CollectorState.getInstance().clearAll();
        // commit() writes synchronously, so default preferences are empty before the provider
        // reset.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        MovesApiProvider.reset();
    }

    private void resetSession() {
        // The collector is stopped and the pipeline directory deleted before any stores are
        // cleared.
        CollectorService.stopCollector();
        PipelineFacade.deletePipelineDirectory();
        // Checked before clearLocalState() and clearAccountData() run further down.
        if (hasFacebookAccount()) {
            LoginManager.getInstance().logOut();
        }
        clearLocalState();
        clearAccountData();
        clearCollection();
        // isSignedOutUser() reads this flag. It is set after all clearing steps and then
        // committed.
        userState.setSignedOut(true);
        userState.commitChanges();
    }

    /**
     * Complete the transition to a full account, enabling tracking and collection.
     * @param firstSyncTimestamp the install timestamp to store
     */
    public synchronized void activateAccount(long firstSyncTimestamp) {
        // The pipeline is initialized before the collector is started.
        PipelineFacade.initialize();
        userState.setFirstTimeUse(false).setInstallTimestamp(firstSyncTimestamp)
                .setTrackingEnabled(true).saveAsync();
        CollectorService.startCollectorIfNotRunning(true);
        NuxManager.getInstance().setNuxAvailable(true);
    }

    /**
     * Compute and store the user's state from registration response data.
     * @param json the json response from the registration request
     */
    public synchronized void loadFromJson(JSONObject json) {
        // Read before the clearing steps, so activateAccount gets the timestamp stored beforehand.
        long installTime = userState.getInstallTimestamp();
        clearCollection();
        clearLocalState();
        // Stored after the clearing steps so the new registration is kept.
        userState.storeRegistration(json);
        userState.setAccountCreatedNotified(true).saveAsync();
        MovesApplication.getContext().startService(AccountSyncService.historySyncIntent());
        activateAccount(installTime);
        // The sign-in broadcast goes out only after activation.
        broadcastSignIn();
    }

    /**
     * Delete the locally stored user data.
     */
    public synchronized void signOut() {
        // The reset finishes before the synchronous broadcast, so receivers see the cleared state.
        resetSession();
        broadcastSignOutSync();
    }
}
