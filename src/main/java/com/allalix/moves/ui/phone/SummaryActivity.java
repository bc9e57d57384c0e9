/*
 * Hosts the daily summary pager and the navigation view and switches between "summary mode" and
 * "navigation mode" with pull-driven animations. onCreate builds the views, loads the records
 * model from ReportsTable and may start account and profile syncs; onResume registers broadcast
 * receivers and restores the current mode, and onPause undoes this. onPullRelease and
 * animateToSummary both fill the shared fields startPosition, targetPosition, endPosition,
 * animationSplit, interpolator and transitionView, which onAnimationUpdate reads on every frame,
 * so they must be set before the animator starts. touchEnabled is cleared when these transitions
 * start, which blocks input. Static helpers build the PendingIntents that open the activity, and
 * the terms dialog callbacks are handled here.
 */
package com.allalix.moves.ui.phone;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LruCache;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.allalix.moves.AppEnvironment;
import com.allalix.moves.AppFlags;
import com.allalix.moves.MovesApplication;
import com.allalix.moves.NuxManager;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.R;
import com.allalix.moves.account.AccountManager;
import com.allalix.moves.base.MovesFragmentActivity;
import com.allalix.moves.collector.CollectionManager;
import com.allalix.moves.collector.CollectorState;
import com.allalix.moves.collector.service.CollectorService;
import com.allalix.moves.database.DatabaseHelper;
import com.allalix.moves.database.ReportsTable;
import com.allalix.moves.database.SummaryTable;
import com.allalix.moves.log.Event;
import com.allalix.moves.log.EventSender;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.log.TimingTracker;
import com.allalix.moves.place.PlaceResolver;
import com.allalix.moves.service.AccountSyncService;
import com.allalix.moves.ui.SummaryFragment;
import com.allalix.moves.ui.common.DialogHelper;
import com.allalix.moves.ui.model.RecordsModel;
import com.allalix.moves.ui.navigation.NavigationView;
import com.allalix.moves.ui.prompt.controller.SummaryPromptControllerFragment;
import com.allalix.moves.ui.summary.BubbleLayout;
import com.allalix.moves.ui.summary.DateSelectionListener;
import com.allalix.moves.ui.summary.MainSummaryView;
import com.allalix.moves.ui.summary.OverScrollListener;
import com.allalix.moves.ui.summary.SummaryActivityView;
import com.allalix.moves.util.DateHelper;
import com.allalix.moves.util.DatabaseFiles;
import com.allalix.moves.util.Intents;

import java.util.Calendar;
import java.util.Date;

public class SummaryActivity extends MovesFragmentActivity implements ValueAnimator.AnimatorUpdateListener,
        OverScrollListener, DateSelectionListener {

    public static final String ACTION_RECORDS_LOADED
            = AppEnvironment.intentAction("ACTION_RECORDS_LOADED");
    public static final String ACTION_LOCATION_SERVICE_UPSELL
            = AppEnvironment.intentAction("ACTION_LOCATION_SERVICE_UPSELL");
    public static final String EXTRA_BOUNCE = AppEnvironment.extraKey("EXTRA_BOUNCE");
    public static final String EXTRA_DATE = AppEnvironment.extraKey("EXTRA_DATE");

    /**
     * Gates the full bubble transition and the navigation shade; API 21 and above.
     */
    private static final boolean isLollipop = Build.VERSION.SDK_INT >= 21;
    /**
     * True only on API 11 to 17 inclusive, where onCreate puts the navigation view on a software
     * layer.
     */
    private static final boolean needsLayerTypeFix =
            Build.VERSION.SDK_INT < 18 && Build.VERSION.SDK_INT >= 11;
    /**
     * Shared by every transition bubble: full width, natural height, centred horizontally.
     */
    private static final FrameLayout.LayoutParams matchParentLayoutParams
            = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);

    /**
     * Static scratch arrays shared by all instances, filled by getSummaryLocation and locateDate
     * with x in [0] and y in [1].
     */
    private static final int[] summaryLocation = new int[2];
    private static final int[] navigationLocation = new int[2];
    static final String TAG = LogHelper.tagFor(SummaryActivity.class);
    static final boolean DEBUG = AppFlags.debugMode;

    private ValueAnimator animator;
    private int headerMargin;
    private int navigationBarHeight;
    private int statusBarHeight;
    /**
     * Fraction of the animator's progress spent on the bubble phase; progress above it drives the
     * navigation view instead.
     */
    private float animationSplit;
    private Interpolator interpolator;
    /*package*/ SummaryActivityView summaryRoot;
    /*package*/ MainSummaryView mainSummaryView;
    /*package*/ NavigationView navigationView;
    private SummaryPromptControllerFragment promptController;
    private View navigationShade;
    private Date pendingDate;
    private PlaceResolver placeManager;
    private LruCache<Object, Bitmap> thumbnailCache;
    /*package*/ BubbleLayout transitionView;
    private LocalBroadcastManager localBroadcastManager;
    private RecordsModel recordsModel;
    /**
     * One-shot flag from EXTRA_BOUNCE, cleared by consumeBounce.
     */
    private boolean bounce;
    private final ColorDrawable shadeDrawable = new ColorDrawable();

    /**
     * Lets playPullTutorial check whether the activity is between onResume and onPause.
     */
    private boolean resumed = false;
    private final NuxManager serviceSettings = NuxManager.getInstance();
    private final ProfileStore appState = ProfileStore.getInstance();

    /**
     * Persisted in onSaveInstanceState and decides which mode onResume restores, which timer
     * onPause stops and what Back does.
     */
    private boolean summaryMode = true;
    /*package*/ boolean touchEnabled = true;
    /**
     * Each array holds {start, end} for interpolateRange: summary view Y, bubble X and bubble Y
     * respectively.
     */
    private final int[] startPosition = new int[2];
    private final int[] targetPosition = new int[2];
    private final int[] endPosition = new int[2];

    /**
     * The four receivers are registered in onResume and unregistered in onPause.
     */
    private final BroadcastReceiver collectionReceiver = new CollectionCreatedReceiver(this);
    private final BroadcastReceiver connectivityReceiver = new SummaryResumeReceiver(this);
    private final BroadcastReceiver settingsReceiver = new SummaryRefreshReceiver(this);
    private final BroadcastReceiver syncReceiver = new DelayedRefreshReceiver(this);

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings an existing instance forward and clears activities above it
     * instead of stacking a new summary.
     */
    private static Intent buildSummaryIntent(Context context, Date date) {
        return new Intent(Intent.ACTION_VIEW, null, context, SummaryActivity.class)
                .putExtra(EXTRA_DATE, SummaryTable.formatDate(date))
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .addCategory(Intent.CATEGORY_LAUNCHER);
    }

    public static PendingIntent getPendingIntentDaysAgo(Context context, int numDaysAgo) {
        Calendar calendar = Calendar.getInstance();
        // The sign is ignored, so both 3 and -3 mean three days before now.
        calendar.add(Calendar.DAY_OF_MONTH, -Math.abs(numDaysAgo));
        return getSummaryPendingIntent(context, calendar.getTime());
    }

    public static PendingIntent getUpsellPendingIntent() {
        final Context context = MovesApplication.getContext();
        // Request code 2 keeps this PendingIntent separate from the summary ones on code 1, since
        // extras play no part in PendingIntent matching; FLAG_UPDATE_CURRENT replaces the extras
        // of a matching PendingIntent that already exists.
        return PendingIntent.getActivity(context, 2, new Intent(ACTION_LOCATION_SERVICE_UPSELL, null, context, SummaryActivity.class)
                .putExtra(EXTRA_DATE, SummaryTable.formatDate(DateHelper.today()))
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * All summary PendingIntents share request code 1 and an equal intent, so each call refreshes
     * the EXTRA_DATE of the one existing PendingIntent.
     */
    public static PendingIntent getSummaryPendingIntent(Context context, Date date) {
        return PendingIntent.getActivity(context, 1, buildSummaryIntent(context, date),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();
        MovesApplication app = MovesApplication.getInstance();
        navigationBarHeight = app.getNavigationBarHeight();
        statusBarHeight = app.getStatusBarHeight();
        headerMargin = getResources().getDimensionPixelSize(R.dimen.m_summary_header_margin);

        setContentView(R.layout.m_activity_summary);
        summaryRoot = (SummaryActivityView)findViewById(R.id.m_summary_root);
        navigationView = (NavigationView)findViewById(R.id.m_navigation_view);
        navigationView.attachPromptFragment(fm);
        navigationShade = findViewById(R.id.m_navigation_shade);
        mainSummaryView = (MainSummaryView)findViewById(R.id.m_main_summary_view);
        // EXTRA_DATE may be absent, in which case attachFragments receives null.
        mainSummaryView.attachFragments(fm, getIntent().getStringExtra(EXTRA_DATE));
        mainSummaryView.setOnOverScrollListener(this);
        mainSummaryView.setCurrentPageChangedListener(this);
        promptController = (SummaryPromptControllerFragment)fm.findFragmentById(R.id.m_summary_prompt);
        bounce = getIntent().getBooleanExtra(EXTRA_BOUNCE, false);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // With the default sizeOf of one per entry, at most 50 bitmaps are kept.
        thumbnailCache = new LruCache<>(50);
        placeManager = new PlaceResolver(this);

        // Runs before any receiver is registered; it broadcasts ACTION_RECORDS_LOADED only if a
        // non-null model differs from the initial null.
        loadRecords();

        // start sync if necessary
        if(!AccountManager.getInstance().isVerified()) startService(Intents.accountSyncIntent(this));

        // sync the profile at most once a minute
        CollectorState state = CollectorState.getInstance();
        long lastCreate = state.getLastSummaryActivityCreate();
        // Throttle: a previous create 30 s ago skips the profile sync, while 61 s ago starts it
        // and stamps the new time.
        if(System.currentTimeMillis() - lastCreate > 60*1000L) {
            startService(AccountSyncService.profileSyncIntent());
            state.markSummaryActivityCreate();
        }

        // Logs a funnel click when the activity was opened from the location-services upsell
        // notification.
        if (ACTION_LOCATION_SERVICE_UPSELL.equals(getIntent().getAction())) {
            EventSender.send(Event.funnelEvent("click", "lsNotificationUpsell.notification"));
        }

        // the semi-transparent shade is only used before Lollipop is not
        if (!isLollipop) {
            // The shade stays visible only on API 21 and above.
            navigationShade.setVisibility(View.GONE);
        }
        if (needsLayerTypeFix) {
            navigationView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        Window window = getWindow();
        View decor = window.getDecorView();

        // transparent system bars, lay out behind the navigation bar
        if(Build.VERSION.SDK_INT >= 21) {
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
        else {
            // Before API 21, clears any system UI flags so the layout does not extend behind the
            // bars.
            decor.setSystemUiVisibility(0);
        }

        final int bottomPadding = app.getNavigationBarHeight();
        final View promptHint = findViewById(R.id.m_summary_prompt);
        // Lifts the prompt above the navigation bar, e.g. bottom margin 16 px plus a 48 px bar
        // gives 64 px; nothing changes when the bar height is 0.
        if(promptHint != null && bottomPadding > 0) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)promptHint.getLayoutParams();
            params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, bottomPadding+params.bottomMargin);
            promptHint.setLayoutParams(params);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy().
        mainSummaryView.releaseFragmentManager();
        placeManager.shutdown(appState.isTrackingEnabled());
        // The cache is also set to null, so getThumbnailCache returns null from here on.
        thumbnailCache.evictAll();
        thumbnailCache = null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        thumbnailCache.evictAll();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        AppEventsLogger.activateApp(this);
        // Checked on every resume, so the terms dialog reappears until the latest terms are
        // accepted.
        showTermsIfNeeded();
        updateConnectivity();

        // The first three receivers use the in-process LocalBroadcastManager; connectivity changes
        // come from the system, so that receiver is registered on the context.
        localBroadcastManager.registerReceiver(collectionReceiver, new IntentFilter(CollectionManager.ACTION_COLLECTION_UPDATE));
        localBroadcastManager.registerReceiver(settingsReceiver, ReportsTable.createUpdateFilter());
        localBroadcastManager.registerReceiver(syncReceiver, new IntentFilter(NuxManager.actionShowPullDownNux));
        registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        CollectionManager.getInstance().notifyForeground();

        if (summaryMode) {
            showSummaryMode();
            // Position 0 gives the darkest shade (alpha 204) once the navigation view has a
            // height.
            updateShadeAlpha(0);
            if (isLollipop) {
                summaryRoot.setOnLayoutFinishedListener(new SummaryDataListener(this));
            }
        }
        else {
            showNavigationMode();
            mainSummaryView.setVisibility(View.GONE);
            // The navigation view's full height as the position gives alpha 0, a clear shade.
            updateShadeAlpha(navigationView.getHeight());
        }

        // check for Google Play Services
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // When Play services are unavailable, the error dialog is shown with request code 0, and
        // the collector, summary resume and navigation registration below are skipped.
        if (status != ConnectionResult.SUCCESS) {
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, 0);
            LogHelper.logWarning(TAG, "Google Play Services not available (result "+ status +"), displaying the error dialog");
            dialog.show();
        }
        else {
            CollectorService.startCollectorIfNotRunning(false);
            mainSummaryView.resumeSummary();
            navigationView.register();
        }
    }

    @Override
    protected void onPause() {
        resumed = false;
        localBroadcastManager.unregisterReceiver(collectionReceiver);
        localBroadcastManager.unregisterReceiver(settingsReceiver);
        localBroadcastManager.unregisterReceiver(syncReceiver);

        // unregisterReceiver throws if the receiver is not registered; the failure is logged and
        // pause continues.
        try {
            unregisterReceiver(connectivityReceiver);
        }
        catch(Exception ex) {
            LogHelper.logErrorMessage(TAG, "Unable to unregister connectivity receiver");
        }

        // Touches and saves the session state in the background on every pause.
        appState.touchSession().saveAsync();
        AppEventsLogger.deactivateApp(this);

        mainSummaryView.pauseSummary();
        navigationView.unregister();

        // stop timing activity time if appropriate
        if (summaryMode) {
            // Stops whichever timer showSummaryMode or showNavigationMode started for the current
            // mode.
            TimingTracker.stopTimed("summaryViewTimeSpent");
        }
        else {
            TimingTracker.stopTimed("navigationViewTimeSpent");
        }

        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("summary_mode", summaryMode);
        // elapsedRealtime counts from boot and ignores wall-clock changes, so the restore check
        // measures real elapsed time.
        outState.putLong("last_active", SystemClock.elapsedRealtime());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        boolean summaryModeSaved = savedInstanceState.getBoolean("summary_mode");

        // reset summary mode if enough time has elapsed
        long lastActive = savedInstanceState.getLong("last_active");
        long now = SystemClock.elapsedRealtime();
        // More than 10 minutes away resets to summary mode, e.g. saved at 1,000,000 ms and
        // restored at 1,700,000 ms gives 1,600,000 < 1,700,000.
        if (lastActive + 10*60*1000L < now) {
            summaryMode = true;
        }
        else {
            summaryMode = summaryModeSaved;
        }
    }

    @Override
    public void onDateSelected(Date date) {
        // Dates are tracked only in summary mode; on API 21+ the navigation view also moves to the
        // date so the return animation can find it.
        if (summaryMode) {
            pendingDate = date;
            if (isLollipop) {
                navigationView.animateToDate(date);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (summaryMode) {
            super.onBackPressed();
        }
        else {
            // In navigation mode, Back animates to the last selected date, or to the current time
            // when none was selected.
            if (pendingDate != null) {
                animateToSummary(pendingDate);
            }
            else {
                animateToSummary(new Date());
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returns true without dispatching while touch is disabled, which swallows every touch
        // event during transitions.
        return !touchEnabled || super.dispatchTouchEvent(ev);
    }

    /**
     * Hides the summary view and shows the navigation view, as if the summary had been pulled
     * down from its resting position.
     */
    public void showNavigation() {
        // Treated as a release with zero pull distance.
        onPullRelease(0);
    }

    @Override
    public void onOverScroll(int distance) {
        // The shade lightens as the summary is pulled further down.
        updateShadeAlpha(distance);
    }

    @Override
    public void onPullRelease(int distance) {
        // Nothing happens unless the summary view agrees to consume the release.
        if (mainSummaryView.tryConsume()) {
            touchEnabled = false;

            // basic animation before Lollipop
            if (!isLollipop) {
                mainSummaryView.setTranslationY(distance);
                // Before API 21, the summary just slides from the pull distance down to the
                // navigation view's height over 600 ms.
                mainSummaryView.animate().translationY(navigationView.getHeight()).setDuration(600L)
                        .setListener(new SummaryShowAnimationListener(this)).start();
            }

            // in Lollipop, there is more to do
            else {
                showNavigationMode();
                // The previous transition is cancelled first because the new one overwrites the
                // shared fields it reads.
                if (animator != null) animator.cancel();
                animator = null;

                // find the visible fragment, and locate it as well as the new date
                SummaryFragment fragment = mainSummaryView.getCurrentSummaryFragment();
                fragment.getSummaryLocation(summaryLocation);
                navigationView.locateDate(fragment.getDate(), navigationLocation);

                mainSummaryView.setTranslationY(distance);
                transitionView = fragment.expandSummary();
                // Bubble start Y sits below the header, e.g. header 100, margin 16, status bar 24
                // and distance 50 give 100 + 32 + 24 + 50 = 206.
                int startY = fragment.getHeaderHeight() + headerMargin * 2 + statusBarHeight + distance;
                // Shifting up by half the bubble's measured height centres it on the located date,
                // e.g. date y 400 and height 120 give 340.
                int endY = navigationLocation[1] - (transitionView.getMeasuredHeight()>>1);

                transitionView.setLayoutParams(matchParentLayoutParams);
                // Inserted just below the last child so that child stays on top; max() gives index
                // 0 for an empty root.
                summaryRoot.addView(transitionView, Math.max(summaryRoot.getChildCount() - 1, 0));
                transitionView.setTranslationY(startY);
                transitionView.setVisibility(View.VISIBLE);

                navigationView.setAnimationDate(fragment.getDate());
                navigationView.setAnimationProgress(0);

                // the split represents the division between the bubble animation and the navigation animation
                animationSplit = 0.83f;
                // The first 83% of progress moves the summary from the pull distance to below the
                // screen, the bubble X from 0 to the date's x and the bubble Y from startY to
                // endY; the last 17% advances the navigation view.
                startPosition[0] = distance;
                startPosition[1] = mainSummaryView.getHeight() + navigationBarHeight;
                targetPosition[0] = 0;
                targetPosition[1] = navigationLocation[0];
                endPosition[0] = startY;
                endPosition[1] = endY;

                // Only the bubble's Y uses this: an upward move (endY < startY) overshoots with
                // tension 2, a downward one anticipates with tension 0.5.
                interpolator = endPosition[1] < endPosition[0] ? new OvershootInterpolator(2f)
                        : new AnticipateInterpolator(.5f);
                animator = ValueAnimator.ofFloat(0, 1);
                animator.addUpdateListener(this);
                animator.setDuration(600L);
                // Progress runs 0 to 1 over 600 ms, and the hide listener receives the end of the
                // animation.
                animator.addListener(new SummaryHideAnimationListener(this));
                animator.start();
            }
        }
    }

    /**
     * Animates from the navigation view to the summary that represents the given date.
     * @param date The date of the summary that is being animated to
     */
    public void animateToSummary(final Date date) {
        touchEnabled = false;

        pendingDate = date;
        // The summary pager moves to the date before the animation so the current fragment below
        // is the target one.
        mainSummaryView.showForDate(date);

        // basic pre-Lollipop animation if compatibility is needed
        if (!isLollipop) {
            // Before API 21, the summary just slides back to its resting position over 600 ms.
            mainSummaryView.animate().setDuration(600L).translationY(0f)
                    .setListener(new SummaryUpdateAnimationListener(this)).start();
        }

        // Lollipop supports a more advanced animation
        else {
            showSummaryMode();
            if (animator != null) animator.cancel();
            animator = null;

            // find the selected fragment and locate its date in the navigation view
            SummaryFragment fragment = mainSummaryView.getCurrentSummaryFragment();

            // fall back to the left edge at the navigation view's height if the date isn't located
            boolean hasLocation = navigationView.locateDate(fragment.getDate(), summaryLocation);
            if(!hasLocation) {
                summaryLocation[0] = 0;
                summaryLocation[1] = navigationView.getHeight();
            }

            // The summary starts off screen, below the navigation view and the navigation bar.
            mainSummaryView.setTranslationY(navigationView.getHeight()+navigationBarHeight);
            transitionView = fragment.expandSummary();

            int startY = fragment.getHeaderHeight() + headerMargin * 2 + statusBarHeight;
            int endY = summaryLocation[1] - (transitionView.getMeasuredHeight()>>1);
            // The bubble starts invisible at zero scale on the date's position; onAnimationUpdate
            // overwrites these values on each frame.
            transitionView.setAlpha(0f);
            transitionView.setScaleX(0f);
            transitionView.setScaleY(0f);
            transitionView.setTranslationX(summaryLocation[0]);
            transitionView.setTranslationY(endY);
            transitionView.setLayoutParams(matchParentLayoutParams);
            summaryRoot.addView(transitionView, Math.max(summaryRoot.getChildCount() - 1, 0));
            transitionView.setVisibility(View.VISIBLE);

            // set the date now, then fade in later
            navigationView.setAnimationDate(fragment.getDate());
            // The navigation view starts fully advanced and runs back toward 0 as progress falls.
            navigationView.setAnimationProgress(1);

            // without a located date, the whole animation is spent on the bubble
            animationSplit = hasLocation ? 0.83f : 2f;
            // With split 2, progress (at most 0.9) never passes the split, so only the bubble
            // phase runs and its normalised progress falls from 0.45 to 0.
            startPosition[0] = 0;
            startPosition[1] = navigationView.getHeight() + navigationBarHeight;
            targetPosition[0] = 0;
            targetPosition[1] = summaryLocation[0];
            endPosition[0] = startY;
            endPosition[1] = endY;

            interpolator = endPosition[1] < endPosition[0] ? new OvershootInterpolator() : new AnticipateInterpolator(.2f);
            // Runs in reverse from 0.9 to 0: with split 0.83 the navigation view first runs from
            // about 0.41 to 0, then the bubble grows from scale 0 to 1 while the summary rises to
            // 0.
            animator = ValueAnimator.ofFloat(1 - .1f, 0);
            animator.addUpdateListener(this);
            animator.setDuration(600L);
            // The listener receives the target date and fragment for when the animation ends.
            animator.addListener(new SummaryDateAnimationListener(this, date, fragment));
            animator.start();
        }
    }

    /**
     * Updates the position of the main summary view, the bubble layout, the color of the
     * shade, and the progress of the navigation view based on the animation progress.
     * @param a The animator providing the animation progress
     */
    @Override
    public void onAnimationUpdate(ValueAnimator a) {
        // The animator is built with ofFloat, so the value is a Float.
        float progress = (Float)a.getAnimatedValue();
        if (progress <= animationSplit) {
            // The navigation view is held at its starting state during the bubble phase.
            navigationView.setAnimationProgress(0);
            // progress normalised to 0-1 within the bubble part of the animation
            float normalProgress = progress / animationSplit;

            // update the summary location, bubble scale, and bubble position
            float summaryY = interpolateRange(startPosition, normalProgress);
            // E.g. startPosition {50, 1300} at normalised progress 0.5 gives a translation of 675.
            mainSummaryView.setTranslationY(summaryY);
            transitionView.setTranslationX(interpolateRange(targetPosition, normalProgress));
            // X moves linearly, while Y goes through the chosen overshoot or anticipate curve.
            transitionView.setTranslationY(interpolateRange(endPosition, interpolator.getInterpolation(normalProgress)));
            // The bubble shrinks as it travels and reaches zero scale at the split.
            float scale = 1f - normalProgress;
            transitionView.setScaleX(scale);
            transitionView.setScaleY(scale);
            transitionView.setAlpha(1);

            // Keeps the shade in step with the summary's position.
            updateShadeAlpha((int)summaryY);
        }
        else {
            // otherwise, the navigation view animation should occur
            float normalProgress = (progress - animationSplit) / (1f - animationSplit);

            // hide the bubble and advance the navigation view
            transitionView.setAlpha(0);
            // E.g. progress 0.915 with split 0.83 gives (0.085) / 0.17 = 0.5.
            navigationView.setAnimationProgress(normalProgress);
        }
    }

    /**
     * Maps a value 0-1 into the range represented by the given array.
     * @param range int[]{start, end} range to be mapped into
     * @param value the value to map
     */
    private static float interpolateRange(int[] range, float value) {
        // E.g. {100, 300} at 0.25 gives 150; values outside 0 to 1 from an overshoot curve extend
        // past either end.
        return (range[1] - range[0]) * value + range[0];
    }

    /**
     * Pulls the summary view down and lets it spring back twice, to show that it can be pulled.
     */
    /*package*/ final void playPullTutorial() {

        // only play the pull tutorial if this activity is visible
        if (resumed) {

            // ensure scroll offset is still at 0; if there is a scroll, abort the animation
            if (mainSummaryView.getTranslationY() == 0) {
                // Touch stays disabled while the pull tutorial plays.
                mainSummaryView.clearAnimation();
                touchEnabled = false;

                // decelerate on the way down, accelerate on the way back up, twice
                int distance = getResources().getDimensionPixelSize(R.dimen.m_summary_pull_tutorial_y_distance);
                // Accelerate on the way up, decelerate on the way down.
                AccelerateInterpolator accel = new AccelerateInterpolator();
                DecelerateInterpolator decel = new DecelerateInterpolator();
                AnimatorSet animatorSet = new AnimatorSet();
                ObjectAnimator pullDownOne = ObjectAnimator.ofFloat(mainSummaryView, View.TRANSLATION_Y, 0, distance);
                pullDownOne.setInterpolator(decel);
                ObjectAnimator pullUpOne = ObjectAnimator.ofFloat(mainSummaryView, View.TRANSLATION_Y, distance, 0);
                pullUpOne.setInterpolator(accel);
                ObjectAnimator pullDownTwo = ObjectAnimator.ofFloat(mainSummaryView, View.TRANSLATION_Y, 0, distance);
                pullDownTwo.setInterpolator(decel);
                ObjectAnimator pullUpTwo = ObjectAnimator.ofFloat(mainSummaryView, View.TRANSLATION_Y, distance, 0);
                pullUpTwo.setInterpolator(accel);
                animatorSet.playSequentially(pullDownOne, pullUpOne, pullDownTwo, pullUpTwo);
                // AnimatorSet.setDuration applies to each child, so four steps of 500 ms play one
                // after another for 2 s in all.
                animatorSet.setDuration(500L);
                animatorSet.addListener(new SummaryEnterAnimationListener(this));
                animatorSet.start();
            }
        }
    }

    /**
     * Retrieves the place manager, in charge of processing locations into place names.
     * @return SummaryActivity's place manager instance
     */
    public PlaceResolver getPlaceManager() { return placeManager; }

    /**
     * Retrieves the memory cache containing bitmaps loaded recently.
     * @return the object in charge of holding recently used bitmaps
     */
    public LruCache<Object, Bitmap> getThumbnailCache() { return thumbnailCache; }

    /**
     * Updates the transparent black shade that covers the summary mainSummaryView.
     * @param position The current summary position; the further down, the lighter the shade.
     */
    final void updateShadeAlpha(int position) {
        int alpha;
        // Before the navigation view is laid out its height is 0, so the division is avoided: 204
        // in summary mode, 0 otherwise.
        if (navigationView.getHeight() == 0) {
            alpha = (summaryMode ? 204 : 0);
        }
        else {
            // Linear from 204 at position 0 to 0 at the navigation view's height, e.g. height 400
            // and position 100 give 204 - 51 = 153.
            alpha = 204 - Math.min(204, (int)(204f * ((float)position/(float)navigationView.getHeight())));
        }
        shadeDrawable.setColor(Color.argb(alpha, 0, 0, 0));
        // The same drawable is recoloured and set again on every update.
        navigationShade.setBackgroundDrawable(shadeDrawable);
    }

    final void loadRecords() {
        // Only the first row's first column is read, as the serialised records; with no rows the
        // model is set to null.
        Cursor cursor = ReportsTable.queryRecords(DatabaseHelper.getInstance().getReadableDatabase());
        try {
            if (cursor.moveToFirst()) {
                setRecordsModel(RecordsModel.parse(cursor.getString(0)));
            }
            else {
                setRecordsModel(null);
            }
        }
        finally {
            // Closed in finally so the cursor is released even if parsing throws.
            DatabaseFiles.closeQuietly(cursor);
        }
    }

    private void setRecordsModel(RecordsModel model) {
        if (SummaryActivity.DEBUG) {
            LogHelper.logDebug(TAG, "setRecordsModel: "+ model);
        }
        // Compares references, so ACTION_RECORDS_LOADED goes out only when the instance changes;
        // setting null again sends nothing.
        if (recordsModel != model) {
            this.recordsModel = model;
            localBroadcastManager.sendBroadcast(new Intent(ACTION_RECORDS_LOADED));
        }
    }

    public RecordsModel getRecordsModel() {
        return recordsModel;
    }

    /**
     * Show terms and conditions dialog if the latest terms are not accepted and the terms period is over.
     */
    private void showTermsIfNeeded() {
        if(appState.hasAcceptedLatestTerms()) return;

        // Unaccepted terms block the user only after the terms period has passed.
        if(appState.isPastTermsPeriod()) {
            DialogHelper.showTermsDialog(this,
                    appState.getTermsVersion(),
                    false);
        }
    }

    /**
     * Handles acceptance of the terms dialog.
     * @param dialog the calling dialog
     */
    @Override
    public void onPositive(DialogFragment dialog) {

        // Only the terms dialog is handled here; other dialogs go to the superclass.
        if("dialogTermsLearnMore".equals(dialog.getTag())) {

            // user accepts terms
            Bundle extras = dialog.getArguments();
            int version = extras.getInt("version", -1);
            // -1 marks a missing version, and accepting without one is an error.
            if(version == -1) throw new IllegalStateException("accepted version not in extras");
            if(DEBUG) LogHelper.logDebug(TAG, "user accepted terms version: "+ version);
            appState.setTermsAcceptedVersion(version).saveAsync();
            appState.startAccountSync();

        }
        else {
            super.onPositive(dialog);
        }
    }

    @Override
    public void onNegative(DialogFragment dialog) {

        // A negative answer on the terms dialog is ignored and leaves it to the cancel path.
        if(!"dialogTermsLearnMore".equals(dialog.getTag())) {
            super.onNegative(dialog);
        }
    }

    @Override
    public void onCancel(DialogFragment dialog) {
        if(DEBUG) LogHelper.logDebug(TAG, "onCancel: "+ dialog.getTag());

        if("dialogTermsLearnMore".equals(dialog.getTag())) {
            // Cancelling the terms dialog after the terms period closes the summary.
            if(appState.isPastTermsPeriod()) {
                finish();
            }
        }
        else {
            super.onCancel(dialog);
        }
    }

    /**
     * Returns true if the NUX pull down animation is to occur.
     * @return whether or not to play the NUX pull down animation
     */
    public boolean consumeBounce() {
        // Read-and-clear: the first call returns the EXTRA_BOUNCE value, and later calls return
        // false.
        boolean bounce = this.bounce;
        this.bounce = false;
        return bounce;
    }

    /**
     * Restores the UI and internal state to show the SummaryView page.
     */
    /*package*/ final void showSummaryMode() {
        // Swaps the timers so only the summary view's time is counted, then refreshes the prompts.
        summaryMode = true;
        TimingTracker.stopTimed("navigationViewTimeSpent");
        TimingTracker.startTimed("summaryViewTimeSpent");
        promptController.refreshPrompts();
    }

    /**
     * Restores the UI and internal state to show the NavigationView.
     */
    /*package*/ final void showNavigationMode() {
        // Prompts are reset and the navigation view is marked as shown before the mode flag and
        // timers switch.
        promptController.resetPrompts();
        serviceSettings.markNavigationViewShown();
        summaryMode = false;
        TimingTracker.stopTimed("summaryViewTimeSpent");
        TimingTracker.startTimed("navigationViewTimeSpent");
        navigationView.updatePrompt();
    }

    /**
     * Tells the place manager whether a network connection is available.
     */
    final void updateConnectivity() {
        NetworkInfo network = MovesApplication.getConnectivityManager().getActiveNetworkInfo();
        // A null active network counts as no connection; connecting also counts as connected.
        placeManager.setNetworkEnabled(network != null && network.isConnectedOrConnecting());
    }
}
