/*
 * The top-level summary screen: it hosts a date-paged SummaryViewPager plus a menu button and a
 * back-to-today button, and it applies status-bar and navigation-bar offsets. attachFragments must
 * run after construction and before the pager is used; it also stores the FragmentManager that
 * menu actions need for their dialogs. The pager reports page dates through onDateSelected, which
 * toggles the back button and forwards the date to an optional listener. Menu choices go through
 * onMenuItemClick, and sharing keeps a running TaskController in shareSession until stopShare
 * cancels it. resumeSummary and pauseSummary start and stop the pager along with step detection.
 */
package com.allalix.moves.ui.summary;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import com.allalix.moves.AppEnvironment;
import com.allalix.moves.MovesApplication;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.R;
import com.allalix.moves.collector.service.CollectorService;
import com.allalix.moves.collector.steps.StepDetectorManager;
import com.allalix.moves.log.Event;
import com.allalix.moves.log.EventSender;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.ui.SummaryFragment;
import com.allalix.moves.ui.TrackingOffDialogFragment;
import com.allalix.moves.ui.phone.HelpActivity;
import com.allalix.moves.ui.phone.PopularRoutesMapActivity;
import com.allalix.moves.util.DateHelper;
import com.allalix.moves.util.Intents;
import com.allalix.moves.util.TaskBuilder;
import com.allalix.moves.util.TaskController;

import java.util.Date;

public class MainSummaryView extends RelativeLayout implements
        PopupMenu.OnMenuItemClickListener, DateSelectionListener {

    private static final String logTag = LogHelper.tagFor(MainSummaryView.class);

    /**
     * A singleton fetched once in init; tracking state is read from it each time the menu is built
     * or clicked.
     */
    private ProfileStore profileStore;

    /**
     * Null until attachFragments and again after releaseFragmentManager; the share and
     * tracking-off menu actions pass it to dialogs.
     */
    FragmentManager fragmentManager;
    SummaryViewPager pager;
    private ImageButton menuButton;
    private ImageButton backToTodayButton;

    private SummaryContentView contentView;
    /**
     * The share task that is currently running, or null when none is running or after stopShare.
     */
    TaskController shareSession;
    ShareProgressDialogFragment shareHelper;
    private SummaryOverScrollView overScrollView;

    /**
     * A one-shot flag: showForDate clears it and the first tryConsume afterwards sets it.
     */
    private boolean actionConsumed;
    private DateSelectionListener pageChangedListener;

    public MainSummaryView(Context context) {
        super(context);
        init();
    }

    public MainSummaryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MainSummaryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // get preference manager
        profileStore = ProfileStore.getInstance();

        // inflate layout
        inflate(getContext(), R.layout.m_view_main_summary, this);

        pager = (SummaryViewPager) findViewById(R.id.m_pager);
        // This view registers itself so every page change reaches onDateSelected.
        pager.setCurrentPageChangedListener(this);

        // keep hold to menu items and set on-click behavior
        menuButton = (ImageButton) findViewById(R.id.m_menu_icon);
        menuButton.setOnClickListener(new SummaryShareClickListener(this));

        backToTodayButton = (ImageButton) findViewById(R.id.m_back_to_today);
        backToTodayButton.setOnClickListener(new SummaryResetClickListener(this));

        overScrollView = (SummaryOverScrollView) findViewById(R.id.m_summary_over_scroll);
        contentView = (SummaryContentView) findViewById(R.id.m_summary_content);
    }

    /**
     * Attach fragment manager to get it hooked to ViewPager. Ensure it
     * is called before any usages of view pager.
     *
     * @param manager used to manage summary fragments
     */
    public void attachFragments(FragmentManager manager,
                                @Nullable String startDate) {

        fragmentManager = manager;
        // The pager is set up with the manager first, before the bar offsets are applied.
        pager.setup(manager, startDate);

        // handle navigation and status bar margin and gradient
        MovesApplication app = MovesApplication.getInstance();
        final int statusBarHeight = app.getStatusBarHeight();
        final int navBarHeight = app.getNavigationBarHeight();
        // Offsets are added only for bars with a positive height; each is added on top of the
        // margin already in the layout.
        if (statusBarHeight > 0) {
            addTopMargin(pager, statusBarHeight);
            addTopMargin(menuButton, statusBarHeight);
        }
        if (navBarHeight > 0) {
            addBottomMargin(backToTodayButton, navBarHeight);
            findViewById(R.id.m_summary_navigation_bar_gradient).setVisibility(VISIBLE);
        }
    }

    /**
     * Adds px to the existing top margin and keeps the other three; the cast needs the view's
     * parent to be a RelativeLayout.
     */
    private void addTopMargin(View view, int px) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        params.setMargins(
                params.leftMargin,
                params.topMargin + px,
                params.rightMargin,
                params.bottomMargin);
        view.setLayoutParams(params);
    }

    private void addBottomMargin(View view, int px) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        params.setMargins(
                params.leftMargin,
                params.topMargin,
                params.rightMargin,
                params.bottomMargin + px);
        view.setLayoutParams(params);
    }

    /**
     * A fresh popup is inflated on every call, so the tracking item's title always matches the
     * stored state at that moment.
     */
    final void showOptionsMenu() {

        PopupMenu popupMenu = new PopupMenu(getContext(), menuButton);
        final Menu menu = popupMenu.getMenu();
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.m_summary_activity, menu);

        MenuItem trackerMenu = menu.findItem(R.id.m_menu_item_tracking);
        if (profileStore.isTrackingEnabled()) {
            trackerMenu.setTitle(R.string.m_tracking_currently_tracking);
        } else {
            trackerMenu.setTitle(R.string.m_tracking_not_tracking);
        }

        // popular routes are only offered when the flag is set
        if (!AppEnvironment.INSTANCE.isTestMode()) {
            menu.findItem(R.id.m_menu_item_popular_routes).setVisible(false);
        }

        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();
    }

    public void resumeSummary() {
        pager.start();
        CollectorService.recycleCollection(getContext(), 60000);
        StepDetectorManager.startStepDetection();
    }

    public void pauseSummary() {
        // Undoes resumeSummary in reverse order: step detection stops first, then the pager.
        StepDetectorManager.stopStepDetection();
        pager.stop();
    }

    public void releaseFragmentManager() {
        fragmentManager = null;
    }

    public void setOnOverScrollListener(OverScrollListener listener) {
        overScrollView.setOnOverScrollListener(listener);
    }

    public void setCurrentPageChangedListener(DateSelectionListener listener) {
        pageChangedListener = listener;
    }

    @Override
    public void onDateSelected(Date date) {
        // The back button is hidden only when the date equals DateHelper.today() under
        // Date.equals; any other date shows it.
        if (DateHelper.today().equals(date)) {
            backToTodayButton.setVisibility(GONE);
        } else {
            backToTodayButton.setVisibility(VISIBLE);
        }
        if (pageChangedListener != null) {
            // notify interested listener
            pageChangedListener.onDateSelected(date);
        }
    }

    public SummaryFragment getCurrentSummaryFragment() {
        return pager.getCurrentSummaryFragment();
    }

    public void showForDate(Date date) {
        // Clearing the flag re-arms tryConsume, so the next action after showing a date is
        // accepted once.
        setVisibility(VISIBLE);
        actionConsumed = false;
        pager.showDate(date);
    }

    /**
     * Returns true only on the first call after showForDate, e.g. calls after showForDate return
     * true, false, false until the next showForDate.
     */
    public boolean tryConsume() {
        final boolean consumed = !actionConsumed;
        if (consumed) {
            actionConsumed = true;
        }
        return consumed;
    }

    public void hideSummary() {
        // hide myself and trigger refresh for current summary fragment
        setVisibility(GONE);
        pager.refresh();
    }

    void shareStory(boolean withStoryline) {
        Context context = getContext();
        Resources res = getResources();

        // A share-start event is sent before the task is built, carrying whether the storyline is
        // included.
        EventSender.send(Event.otherEvent("share.start", "storyline: " + withStoryline));

        ListView listView = pager.getCurrentSummaryFragment().getListView();
        ShareResultListener listener = new ShareResultListener(this, context, res);
        // The context must be a FragmentActivity or this cast throws ClassCastException; the built
        // task starts at once and is kept so stopShare can cancel it.
        shareSession = new TaskBuilder((FragmentActivity) context)
                .setContainer(contentView)
                .setListView(listView)
                .setAnchorView(pager)
                .setListener(listener)
                .setUseXerox(profileStore.isLegacyUploadEnabled())
                .setStoryline(withStoryline).buildAndStart();
    }

    final void stopShare() {
        // Does nothing when no share is running; it clears the field after cancelling so a second
        // call is harmless.
        if (shareSession != null) {
            shareSession.cancelAll();
            shareSession = null;
        }
    }

    /**
     * Returns true for the settings, share, help and connected-apps items, and false for tracking,
     * popular routes and any unmatched id.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        final int id = item.getItemId();
        Context context = getContext();
        if (id == R.id.m_menu_item_settings) {
            context.startActivity(Intents.settingsIntent(context));
        } else if (id == R.id.m_menu_item_share) {
            ShareChoiceDialogFragment dialogFragment = new ShareChoiceDialogFragment();
            dialogFragment.setSummaryView(this);
            // Needs attachFragments to have supplied a manager that releaseFragmentManager has not
            // yet cleared.
            dialogFragment.show(fragmentManager, null);
        } else if (id == R.id.m_menu_item_help) {
            context.startActivity(new Intent(context, HelpActivity.class));
        } else if (id == R.id.m_menu_item_connected_apps) {
            context.startActivity(Intents.appsIntent(context));
        } else {
            if (id == R.id.m_menu_item_tracking) {
                if (profileStore.isTrackingEnabled()) {
                    // turn off tracking
                    new TrackingOffDialogFragment().show(fragmentManager, null);
                } else {
                    // turn on tracking
                    profileStore.setTrackingEnabled(true).commitChanges();
                    // of course start collection
                    CollectorService.startCollectorIfNotRunning(true);
                }
            } else if (id == R.id.m_menu_item_popular_routes) {
                context.startActivity(new Intent(context, PopularRoutesMapActivity.class));
            }
            return false;
        }
        return true;
    }
}
