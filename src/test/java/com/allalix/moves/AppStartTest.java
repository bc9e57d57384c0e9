/*
 * Robolectric smoke tests of app start-up, each run against the local test server that
 * MovesServerRule starts. The first test resolves the launcher intent to StartActivity and builds
 * that activity. It then checks that the sign-in and start-from-scratch buttons show with their
 * English labels and that the activity is not finishing. The second test opens each activity of
 * the app's own package declared in the manifest, other than StartActivity, with the intent
 * Start.callerIntent builds for it. It collects failures rather than stopping at the first, so one
 * run reports them all.
 */
package com.allalix.moves;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Button;

import com.allalix.moves.account.AccountManager;
import com.allalix.moves.ui.phone.StartActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Rule
    public final MovesServerRule rule = new MovesServerRule();

    @Test
    public void launcherIntentOpensStartScreenWithItsTwoButtons() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(StartActivity.class.getName(), launch.getComponent().getClassName());

        Activity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        // Idling the main looper runs the work posted during setup, so the checks see the screen
        // after start-up has settled.
        shadowOf(Looper.getMainLooper()).idle();

        Button signIn = start.findViewById(R.id.m_button_signin);
        Button scratch = start.findViewById(R.id.m_button_scratch);
        assertEquals("Sign in", signIn.getText().toString());
        assertEquals("Start from scratch", scratch.getText().toString());
        assertTrue(signIn.isShown() && scratch.isShown() && !start.isFinishing());
    }

    /**
     * Opens each of the app's activities in the manifest (the start screen is opened above) with
     * the intent its callers build, for the account activated as the start screen leaves.
     */
    @Test
    public void everyManifestActivityOpensWithItsCallersIntent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Providers are installed and an account activated before any activity is built, so each
        // activity runs with an active account.
        Start.installProviders(context);
        AccountManager.getInstance().activateAccount(System.currentTimeMillis());
        List<String> failures = new ArrayList<>();
        ActivityInfo[] declared = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        for (ActivityInfo info : declared) {
            // Activities of other packages are skipped, and StartActivity is already covered by
            // the first test.
            if (!info.name.startsWith(context.getPackageName()) || info.name.equals(StartActivity.class.getName())) {
                continue;
            }
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.name);
                Activity activity = Robolectric.buildActivity(type, Start.callerIntent(context, info.name)).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                if (activity.isFinishing()) failures.add(info.name + ": finished");
            } catch (Throwable t) {
                failures.add(info.name + ": " + t);
            }
        }
        // The failure list is the assertion message, so a failing run names each broken activity
        // and its cause.
        assertEquals(failures.toString(), 0, failures.size());
    }
}
