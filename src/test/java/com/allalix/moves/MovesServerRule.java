package com.allalix.moves;

import android.content.Context;
import android.content.SharedPreferences;

import com.allalix.moves.api.MovesApiProvider;
import com.allalix.stubs.server.MovesServer;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;

/**
 * The rule every test class uses. Each test starts from fresh app state (Singletons.reset before
 * and after it) with the Facebook SDK quieted, and with the server stand-in (stubs/server) on a
 * free port of 127.0.0.1, the app pointed at it through its own settings; the server stops after
 * the test.
 *
 *     @Rule public final MovesServerRule server = new MovesServerRule();
 *     ... server.get().addAccount("a@b.example", "secret1") ...
 */
public class MovesServerRule extends ExternalResource {

    /** Held here: SharedPreferences keeps its listeners only weakly. */
    private static SharedPreferences.OnSharedPreferenceChangeListener keeper;

    private final MovesServer server = new MovesServer();
    private boolean asyncTasksAtOnce;

    public MovesServer get() {
        return server;
    }

    /** AsyncTasks run at once on the calling thread; their results come back through the main looper. */
    public MovesServerRule runningAsyncTasksAtOnce() {
        asyncTasksAtOnce = true;
        return this;
    }

    @Override
    protected void before() throws IOException {
        quietFacebookSdk(RuntimeEnvironment.getApplication());
        // The singletons outlive the application of one test: each test starts afresh, unregistered.
        Singletons.reset();
        server.start(0);
        pointApp(server.baseUrl());
        if (asyncTasksAtOnce) {
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        }
    }

    @Override
    protected void after() {
        server.stop();
        System.clearProperty("moves.api_base_url");
        MovesApiProvider.reset();
        Singletons.reset();
    }

    /**
     * The device registered as AccountRegistrationTask registers it (without its analytics call);
     * returns the server's user behind it.
     */
    public MovesServer.User register() throws Exception {
        ProfileStore.getInstance().storeRegistration(MovesApiProvider
                .getApiInstance(RuntimeEnvironment.getApplication()).createAccount("1.0", "Robo"));
        MovesApiProvider.reset();
        return server.users.get(Long.parseLong(ProfileStore.getInstance().getUserId()));
    }

    /**
     * The account calls go to AppEnvironment's API base URL (system property moves.api_base_url),
     * the per-user calls to the developer mock server (developer.use_mock_server and
     * developer.mock_server_address in "moves_prefs"). Sign-out wipes "moves_prefs"; the mock
     * settings are written again on its next change notice (on the main looper).
     */
    public static void pointApp(final String baseUrl) {
        System.setProperty("moves.api_base_url", baseUrl);
        // ProfileStore's own preferences object: the singleton outlives the application of one test.
        SharedPreferences prefs = ProfileStore.getInstance().prefs;
        if (keeper != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(keeper);
        }
        keeper = (changed, key) -> {
            if (!baseUrl.equals(changed.getString("developer.mock_server_address", null))) {
                setMockServer(changed, baseUrl);
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(keeper);
        setMockServer(prefs, baseUrl);
        MovesApiProvider.reset();
    }

    /**
     * The Facebook SDK initialised as the manifest's FacebookInitProvider would (Robolectric does
     * not create it), but reaching no Facebook host: its executor runs nothing (app settings,
     * install ping, token and profile refresh), no activity is tracked automatically, and app
     * events are kept, never flushed. The logger made here runs the SDK's daily app-settings check
     * while no event is kept, so it asks for nothing. The app's own calls
     * (AppEventsLogger.newLogger(...).logEvent, activateApp, LoginManager, AccessToken) then run as
     * they would.
     */
    public static void quietFacebookSdk(Context context) {
        if (FacebookSdk.isInitialized()) {
            return;
        }
        FacebookSdk.setExecutor(command -> { });
        FacebookSdk.setAutoLogAppEventsEnabled(false);
        AppEventsLogger.setFlushBehavior(AppEventsLogger.FlushBehavior.EXPLICIT_ONLY);
        FacebookSdk.sdkInitialize(context);
        AppEventsLogger.newLogger(context);
    }

    private static void setMockServer(SharedPreferences prefs, String baseUrl) {
        prefs.edit().putBoolean("developer.use_mock_server", true)
                .putString("developer.mock_server_address", baseUrl).commit();
    }
}
