/*
 * Runs the app under Robolectric and prints what the first settled screen shows. start() prepares
 * the environment (clock, content providers, Play services packages, storage stats, optional
 * account activation), then builds the launch intent, either from the launcher or from
 * callerIntent's table of per-screen intents. It follows activities that finish and start another,
 * up to five launches. launch() takes each activity through its setup lifecycle and advances the
 * main looper two seconds. printTexts walks the final window, which is then drawn into a bitmap
 * and saved as a PNG.
 */
package com.allalix.moves;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import com.allalix.moves.account.AccountManager;
import com.allalix.moves.c.ConnectedApp;
import com.allalix.moves.database.SummaryTable;
import com.allalix.moves.ui.developer.CollectionsDataActivity;
import com.allalix.moves.ui.model.PlaceModel;
import com.allalix.moves.ui.phone.CreateFbAccountActivity;
import com.allalix.moves.ui.phone.FeedbackActivity;
import com.allalix.moves.ui.phone.MapActivity;
import com.allalix.moves.ui.phone.PermissionActivity;
import com.allalix.moves.ui.phone.PlaceEditorActivity;
import com.allalix.moves.ui.phone.SignInFbAccountActivity;
import com.allalix.moves.ui.phone.SignInSelectorActivity;
import com.allalix.moves.ui.phone.SimpleAccountActivity;
import com.allalix.moves.ui.phone.SimpleWebViewActivity;
import com.allalix.moves.ui.phone.SummaryActivity;
import com.allalix.moves.ui.phone.SurveyActivity;
import com.allalix.moves.ui.phone.apps.AppInfoActivity;
import com.allalix.moves.ui.phone.apps.AppsActivity;
import com.allalix.moves.ui.setting.calorie.CaloriePersonalDetailsActivity;
import com.allalix.moves.ui.setting.useoftime.UseOfTimePlaceDetailActivity;
import com.allalix.moves.ui.setting.useoftime.UseOfTimePlacePickingActivity;
import com.allalix.moves.util.DateHelper;
import com.allalix.moves.util.Intents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: launches the app under Robolectric as a phone launcher does (on a phone with
 * Play services), the manifest's
 * Application and content providers, then the launcher activity or the one named with -Dactivity
 * (opened as its callers open it, extras added as -Dextras=key=value,...; a screen past the start
 * one opens for an activated account), follows the screens it opens, prints the texts on screen
 * and writes a PNG of the window to target/start-<Activity>.png. The server stand-in
 * (stubs/server) runs on a free port of 127.0.0.1 meanwhile, the app's settings pointed at it.
 *
 *     mvn -B test -Dtest=Start [-Dactivity=.ui.phone.SummaryActivity] [-Dextras=k=v,...]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Rule
    public final MovesServerRule server = new MovesServerRule();

    @Test
    public void start() throws Exception {
        // Printed first, so the base URL appears in the log even if a later step throws.
        System.out.println("== server stand-in: " + server.get().baseUrl());
        // Set before the providers, account activation and callerIntent read the time, so the
        // dates they derive are today's.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli()); // the phone's clock, not 1970
        Context context = RuntimeEnvironment.getApplication();
        // The manifest's providers are created before the Play services packages are registered
        // and before any activity starts, in the order a real process start would give.
        installProviders(context);
        PlayServicesOnPhone.install(context);
        // registerStats takes total, free and available block counts for the data directory path:
        // 1000000 total with 500000 free and available, so screens that check storage see half of
        // it free.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 500000, 500000); // free storage
        String name = System.getProperty("activity", "");
        // An empty property means the launcher activity; naming StartActivity explicitly is
        // treated the same way, so in both cases the start screen meets an account that is not yet
        // activated.
        if (!name.isEmpty() && !name.endsWith(".ui.phone.StartActivity")) {
            // a screen past the start one: the account is activated, as the start screen does on leaving
            AccountManager.getInstance().activateAccount(System.currentTimeMillis());
        }
        // A name starting with a dot is relative to the package, so ".ui.phone.SummaryActivity"
        // becomes the package name followed by ".ui.phone.SummaryActivity"; any other name is
        // taken as a full class name.
        Intent intent = name.isEmpty()
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : callerIntent(context, name.startsWith(".") ? context.getPackageName() + name : name);
        // Each comma-separated piece without '=' is skipped, including the single empty piece when
        // -Dextras is unset; splitting at the first '=' turns "k=a=b" into key "k" and value
        // "a=b", and every value is added as a String.
        for (String extra : System.getProperty("extras", "").split(",")) {
            if (extra.contains("=")) {
                intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
            }
        }
        Activity activity = null;
        // If an activity finished itself during setup, the activity it started becomes the next
        // intent; the loop stops when a screen stays open, when a finishing one started nothing,
        // or after five launches, and activity is left holding the last one launched.
        for (int hop = 0; intent != null && hop < 5; hop++) {
            activity = launch(intent);
            intent = activity.isFinishing() ? shadowOf(activity).getNextStartedActivity() : null;
        }
        // The decor view is the window's root, so both the printed texts and the PNG cover the
        // whole window, not only the content view.
        View window = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getName() + " ==");
        printTexts(window);
        // A window with zero width or height would make createBitmap fail, so each side is at
        // least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(window.getWidth(), 1), Math.max(window.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so under Maven the image lands in the
        // module's target folder.
        File png = new File("target/start-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== window: " + png.getAbsolutePath());
    }

    /** The intent a screen's callers open it with (the screens' own factories, util/Intents). */
    static Intent callerIntent(Context context, String name) {
        // One sample place with id 1 at 60.17, 24.94 serves both the place editor and the
        // use-of-time detail intents.
        Date today = DateHelper.today();
        PlaceModel place = new PlaceModel(1, "user", "Cafe", "", 60.17, 24.94);
        // Keys are fully qualified class names, the same form start() resolves the -Dactivity
        // value to, so the lookup is exact.
        Map<String, Intent> callers = new HashMap<>();
        callers.put(SummaryActivity.class.getName(),
                new Intent(context, SummaryActivity.class).putExtra(SummaryActivity.EXTRA_BOUNCE, true));
        // MapActivity gets raw-string extras: today's date formatted by SummaryTable as its label,
        // selected index 0, and the Date itself as the target date.
        callers.put(MapActivity.class.getName(), new Intent(context, MapActivity.class)
                .putExtra("date_label", SummaryTable.formatDate(today)).putExtra("selected_index", 0)
                .putExtra("target_date", today));
        callers.put(SignInSelectorActivity.class.getName(),
                SignInSelectorActivity.createIntent("ACTION_FB_CREATE_WITH_MINI_TUTORIAL", "newUser"));
        callers.put(SignInFbAccountActivity.class.getName(), SignInFbAccountActivity.createIntent("a@b.c"));
        callers.put(CreateFbAccountActivity.class.getName(), CreateFbAccountActivity.createIntent(null, "accountCreation"));
        callers.put(SimpleAccountActivity.class.getName(), Intents.accountIntent(context));
        callers.put(PlaceEditorActivity.class.getName(), PlaceEditorActivity.createIntent(context, place));
        callers.put(SimpleWebViewActivity.class.getName(),
                Intents.newWebViewIntent(context, "http://127.0.0.1/", "Page"));
        callers.put(SurveyActivity.class.getName(), SurveyActivity.surveyIntent("http://127.0.0.1/survey"));
        callers.put(FeedbackActivity.class.getName(), FeedbackActivity.createIntent(context, 1));
        callers.put(PermissionActivity.class.getName(), Intents.locationPermissionIntent(context));
        callers.put(AppsActivity.class.getName(), Intents.appsIntent(context));
        callers.put(AppInfoActivity.class.getName(), Intents.appInfoIntent(context,
                new ConnectedApp("x", "App", "Company", "http://127.0.0.1/cb", "http://127.0.0.1/info", 1)));
        callers.put(CaloriePersonalDetailsActivity.class.getName(), CaloriePersonalDetailsActivity.createIntent(context));
        callers.put(UseOfTimePlacePickingActivity.class.getName(), UseOfTimePlacePickingActivity.createIntent("home"));
        callers.put(UseOfTimePlaceDetailActivity.class.getName(), UseOfTimePlaceDetailActivity.createAddIntent("home", place));
        callers.put(CollectionsDataActivity.class.getName(), CollectionsDataActivity.newIntent(context, "collection"));
        // A screen that is not in the table opens with an explicit intent that carries only its
        // class name, plus any extras from -Dextras.
        return callers.containsKey(name) ? callers.get(name) : new Intent().setClassName(context, name);
    }

    /** Creates the manifest's content providers, as the phone does when the app's process starts. */
    @SuppressWarnings("unchecked")
    static void installProviders(Context context) throws Exception {
        MovesServerRule.quietFacebookSdk(context);
        // GET_PROVIDERS fills info.providers from the manifest; each provider class is loaded by
        // name and created with its ProviderInfo, so it receives its declared authority.
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : info.providers) {
            Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(provider.name)).create(provider);
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // The intent has to name a component, because its class name is what gets loaded to build
        // the activity.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and visible, so the screen is fully shown
        // before the looper is advanced.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // idleFor moves the main looper's clock ahead two seconds and runs every task that falls
        // due in that span, so work a screen posts on opening has run before isFinishing is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        return activity;
    }

    private static void printTexts(View view) {
        // An invisible or gone view is skipped together with its whole subtree, so hidden texts
        // are not printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews are skipped; buttons and edit fields are TextViews too, so their texts
        // print as well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        // Depth-first traversal: a group's children print in index order, each fully before the
        // next.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
