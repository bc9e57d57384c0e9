/*
 * Shows one calendar day as a bubble summary in the list header, with that day's storyline
 * segments listed below it; both are read from the local database. reloadSummary reads the day's
 * summary row and uses its dirty flag and sync bookkeeping to decide whether to show spinners and
 * start an upload or a download, then fills the bubbles. reloadSegments hands the segments row to
 * SegmentsLoadTask, which fills the adapter. Local broadcasts for summary, segment and step
 * changes trigger reloads while the fragment is resumed. SummaryHandler delivers the delayed
 * segment load and the spinner timeout. Views and singletons are set up in onActivityCreated, and
 * the receivers and loads run between onResume and onPause.
 */
package com.allalix.moves.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.allalix.moves.AppFlags;
import com.allalix.moves.MovesApplication;
import com.allalix.moves.NuxManager;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.R;
import com.allalix.moves.UserAttributes;
import com.allalix.moves.base.SafeHandler;
import com.allalix.moves.collector.CollectorState;
import com.allalix.moves.collector.steps.StepDetectorManager;
import com.allalix.moves.database.DatabaseHelper;
import com.allalix.moves.database.SegmentTable;
import com.allalix.moves.database.SummaryTable;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.place.PlaceResolver;
import com.allalix.moves.service.DownloadService;
import com.allalix.moves.service.UploadService;
import com.allalix.moves.ui.model.RecordsModel;
import com.allalix.moves.ui.model.StorylineItemModel;
import com.allalix.moves.ui.model.SummaryModel;
import com.allalix.moves.ui.phone.MapActivity;
import com.allalix.moves.ui.phone.SummaryActivity;
import com.allalix.moves.ui.summary.BubbleLayout;
import com.allalix.moves.ui.summary.SummaryBubbleManager;
import com.allalix.moves.ui.widget.SegmentsAdapter;
import com.allalix.moves.util.DateHelper;
import com.allalix.moves.util.DatabaseFiles;
import com.allalix.trace.PipelineFacade;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

/**
 * Displays place + activity data for one calendar day in the timeline.
 */
public class SummaryFragment extends ListFragment {

    static final String LOG_TAG = LogHelper.tagFor(SummaryFragment.class);
    static final boolean DEBUG = AppFlags.debugMode;

    /**
     * Day key in SummaryTable's string form, used for queries, intent filters and matching record
     * days.
     */
    String mDateLabel;
    Date mDate;
    /**
     * Fixed in onCreate; getDateTitle checks for today afresh on each call instead.
     */
    boolean mIsToday;
    SegmentsAdapter mAdapter;
    private LinearLayout mHeaderLayout;

    /**
     * Message codes handled by SummaryHandler.
     */
    static final int MSG_LOAD_SEGMENTS = 1;
    static final int MSG_HIDE_SPINNERS = 2;

    //how long to wait for a sync
    private static final long SYNC_WINDOW_MS = 60 * 1000 + 5 * 1000;
    //period to throttle sync attempts if the previous sync was successful
    private static final long SUCCESSFUL_SYNC_WINDOW_MS = 3 * 60 * 1000;
    //period to throttle sync attempts if the previous sync failed
    private static final long FAILED_SYNC_WINDOW_MS = 10 * 60 * 1000;
    //delay before showing the new records
    private static final long POST_LOAD_RECORDS_DELAY_MS = 500;

    /**
     * Null until onActivityCreated, which the reload paths and delayed runnables check before use.
     */
    SummaryBubbleManager mSummaryView;
    BubbleLayout mBubbleLayout;
    private View mPlaceholderView; //frees up space to reserve for the floating summary
    private TextView mHeaderText;
    /**
     * One params object shared by the bubble layout and the placeholder, whichever sits in the
     * header; expandSummary and restoreSummary resize it before each swap.
     */
    private LinearLayout.LayoutParams mLayoutParams;
    CollectorState mCollector;
    PipelineFacade mPipeline;
    private ProfileStore mSettings;
    private UserAttributes mTrackingController;
    TextView mFirstTimeReminder;
    NuxManager mSyncManager;
    private SQLiteDatabase mDb;
    /**
     * Dirty flag from the previous non-empty summary load. Spinners start when a day turns dirty,
     * not on every reload while it stays dirty.
     */
    private boolean mPreviousIsDirty = false;
    /**
     * Elapsed-realtime base used by the debug timing in reloadSegments.
     */
    long mStartTime;
    private LocalBroadcastManager mLbm;
    /**
     * The handler holds only a weak reference back, so pending delayed messages do not keep a
     * destroyed fragment alive.
     */
    private final SafeHandler mHandler = new SummaryHandler(this);

    /**
     * Registered in onResume with a filter for this day's summary; it reloads only while the
     * fragment is visible.
     */
    private final BroadcastReceiver mSummaryChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isVisible()) {
                LogHelper.logDebug(LOG_TAG,
                        mDateLabel + ", summary changed, reloading, date: " + mDateLabel);
                reloadSummary();
            }
        }
    };
    private final BroadcastReceiver mSegmentsChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isVisible()) {
                LogHelper.logDebug(LOG_TAG,
                        mDateLabel + ", segments changed, reloading");
                // Restarts the timer so the debug log in reloadSegments measures from this change.
                mStartTime = SystemClock.elapsedRealtime();
                reloadSegments();
            }
        }
    };

    private final BroadcastReceiver mStepsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Live step broadcasts matter only on today's page.
            if (mIsToday &&
                    StepDetectorManager.ACTION_STEP_RECOGNIZED.equals(action)) {
                final int steps = intent.getIntExtra(StepDetectorManager.EXTRA_STEPS, 0);
                final int filteredSteps = intent.getIntExtra(StepDetectorManager.EXTRA_FILTERED_STEPS, 0);
                // The total is read when the broadcast arrives and captured for the posted
                // runnable.
                final int totalSteps = mCollector.getCachedSteps();
                if (DEBUG) {
                    LogHelper.logDebug(LOG_TAG, "Steps recognized " + steps +
                            " filtered " + filteredSteps + " cached " + totalSteps);
                }
                // Nothing changes unless some filtered steps arrived. The update is posted to the
                // bubble layout so it runs on that view's thread.
                if (filteredSteps > 0 && mBubbleLayout != null) {
                    mBubbleLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mBubbleLayout != null) {
                                mSummaryView.updateWalkingSteps(totalSteps);
                                mSummaryView.pulseWalking();
                            }
                        }
                    });
                }
            }
        }
    };

    /**
     * Registered in onActivityCreated and removed in onDestroy, so records also refresh while
     * paused; hosts other than SummaryActivity ignore it.
     */
    private final BroadcastReceiver mSummaryRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Activity activity = getActivity();
            if (activity instanceof SummaryActivity) {
                final SummaryActivity summaryActivity = (SummaryActivity) activity;
                summaryActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RecordsModel records = summaryActivity.getRecordsModel();
                        showRecords(records);
                    }
                });
            }
        }
    };

    /**
     * True from showSpinners until hideSpinners; it keeps the spinner start and its timeout from
     * being scheduled twice.
     */
    private boolean mIsLoading;
    /**
     * Set when runPendingAnimation finds no model yet; reloadSummary replays it after the next
     * load.
     */
    private boolean mPendingRecordsAnimation;

    /**
     * onCreate reads back only the date string; pos and count are stored alongside it in the
     * arguments.
     */
    private static SummaryFragment newFragmentFromDate(String date, int pos, int count) {
        SummaryFragment f = new SummaryFragment();
        Bundle b = new Bundle();
        b.putString("date", date);
        b.putInt("pos", pos);
        b.putInt("count", count);
        f.setArguments(b);
        return f;
    }

    /**
     * A new instance for the provided {@link Date}, with the given position and count stored
     * in its arguments.
     */
    public static SummaryFragment newInstance(Date date, int pos, int count) {
        // Stored in SummaryTable's string form so onCreate can parse it back with
        // SummaryTable.parseDate.
        String dateString = SummaryTable.formatDate(date);
        return newFragmentFromDate(dateString, pos, count);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        mDateLabel = getArguments().getString("date");
        mDate = SummaryTable.parseDate(mDateLabel);
        mIsToday = DateHelper.isToday(mDate);
        // Shared writable database used for the synchronous queries in reloadSummary and
        // reloadSegments.
        mDb = DatabaseHelper.getInstance().getWritableDatabase();

        if (DEBUG) {
            LogHelper.logDebug(LOG_TAG,
                    "onCreate, mDate: " + mDateLabel + "activity: " + getActivity());
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onActivityCreated; the three resume-time receivers are
        // removed in onPause instead.
        mLbm.unregisterReceiver(mSummaryRefreshReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.m_fragment_summary, container, false);
        mFirstTimeReminder = (TextView) v.findViewById(R.id.m_first_time_reminder);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setDivider(null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (DEBUG) {
            LogHelper.logDebug(LOG_TAG, "onActivityCreated: " + mDateLabel);
        }
        FragmentActivity activity = getActivity();
        ListView listView = getListView();
        // The receivers and reload paths rely on these singletons being set here, before onResume.
        mLbm = LocalBroadcastManager.getInstance(activity);
        mSettings = ProfileStore.getInstance();
        mTrackingController = UserAttributes.getInstance();
        mSyncManager = NuxManager.getInstance();
        LayoutInflater inflater = getLayoutInflater(savedInstanceState);
        // The header holds the date text and the bubble layout; it is added to the list below as a
        // non-selectable header.
        mHeaderLayout = (LinearLayout) inflater.inflate(R.layout.m_view_summary_header, listView, false);
        mBubbleLayout = (BubbleLayout) mHeaderLayout.findViewById(R.id.m_summary_bubble_layout);
        mSummaryView = new SummaryBubbleManager(activity, mBubbleLayout);

        // Created once; expandSummary swaps it into the header while the bubble layout is
        // detached.
        mPlaceholderView = new View(activity);
        mHeaderText = (TextView) mHeaderLayout.findViewById(R.id.m_summary_header_text);
        int margin = getResources().getDimensionPixelOffset(R.dimen.m_summary_header_margin);
        mLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mLayoutParams.setMargins(0, margin, 0, margin);

        mCollector = CollectorState.getInstance();
        mPipeline = PipelineFacade.getInstance();

        //reload records on broadcast
        mLbm.registerReceiver(mSummaryRefreshReceiver, new IntentFilter(SummaryActivity.ACTION_RECORDS_LOADED));

        // On first-time use the bubble layout gets an entry animation for its children.
        if (mSettings.isFirstTimeUse()) {
            //Animate everything.
            mBubbleLayout.setLayoutAnimation(new LayoutAnimationController(AnimationUtils.loadAnimation(activity, R.anim.m_activity_summary_in)));
        }

        //only load records for SummaryActivity instances
        final int bottomSpringHeight;
        PlaceResolver placeResolver = null;
        LruCache<Object, Bitmap> thumbCache = null;
        // Records, the place resolver and the thumbnail cache come only from a SummaryActivity
        // host. Without the last two no adapter is set, so mAdapter stays null.
        if (activity instanceof SummaryActivity) {
            final SummaryActivity summaryActivity = (SummaryActivity) activity;
            RecordsModel records = summaryActivity.getRecordsModel();
            showRecords(records);
            placeResolver = summaryActivity.getPlaceManager();
            thumbCache = summaryActivity.getThumbnailCache();
            mHeaderText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    summaryActivity.showNavigation();
                }
            });
        }
        listView.addHeaderView(mHeaderLayout, null, false);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        Resources r = getResources();
        View footerView = new View(activity);
        footerView.setMinimumWidth(1);
        // The footer reserves the bottom spring height plus the navigation bar height below the
        // last segment.
        bottomSpringHeight = r.getDimensionPixelSize(R.dimen.m_summary_bottom_spring_height)
                + MovesApplication.getInstance().getNavigationBarHeight();
        footerView.setMinimumHeight(bottomSpringHeight);
        listView.addFooterView(footerView, null, false);

        if (placeResolver != null && thumbCache != null) {
            mAdapter = new SegmentsAdapter(getActivity(), null, mDate, placeResolver, thumbCache);
            setListAdapter(mAdapter);
        } else {
            LogHelper.logErrorMessage(LOG_TAG, "Place manager or image cache is not set");
        }

        // The summary loads now; segments wait for the delayed message sent in onResume.
        reloadSummary();
        mStartTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void onResume() {
        super.onResume();
        final Activity activity = getActivity();
        // These three receivers live only between onResume and onPause.
        mLbm.registerReceiver(mSummaryChangeReceiver,
                SummaryTable.createSummaryFilterForDate(mDateLabel));
        mLbm.registerReceiver(mSegmentsChangeReceiver,
                SegmentTable.createSegmentPathFilter(mDateLabel));
        mLbm.registerReceiver(mStepsReceiver,
                StepDetectorManager.createStepIntentFilter());

        // onPause removed the pending spinner timeout, so a load that is still running gets a
        // fresh 65 s timeout here.
        if (mIsLoading) {
            mHandler.sendEmptyMessageDelayed(MSG_HIDE_SPINNERS, SYNC_WINDOW_MS);
        }
        reloadSummary();
        // Segments load 50 ms later through the handler; onPause cancels the load if the fragment
        // pauses first.
        mHandler.sendEmptyMessageDelayed(MSG_LOAD_SEGMENTS, 50);

        //refresh header title
        mHeaderText.setText(getDateTitle());

        // consumeBounce is asked only on resume. When it returns true, all bubbles pulse after one
        // second if the summary view still exists.
        if (activity instanceof SummaryActivity &&
                ((SummaryActivity) activity).consumeBounce()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mSummaryView != null) {
                        mSummaryView.pulseAll();
                    }
                }
            }, 1000);
        }
    }

    @Override
    public void onPause() {
        // Cancelling these keeps delayed work from touching a paused fragment; onResume schedules
        // both again.
        mHandler.removeMessages(MSG_LOAD_SEGMENTS);
        mHandler.removeMessages(MSG_HIDE_SPINNERS);

        mLbm.unregisterReceiver(mSummaryChangeReceiver);
        mLbm.unregisterReceiver(mStepsReceiver);
        mLbm.unregisterReceiver(mSegmentsChangeReceiver);
        mTrackingController.setDisplayCalorieFirst(false);
        super.onPause();
    }

    @Override
    public void onDetach() {
        LoaderManager lm = getLoaderManager();
        try {
            // Loader id 1 is destroyed on detach. Any failure is swallowed so the detach always
            // proceeds.
            lm.destroyLoader(1);
        } catch (Throwable t) {
            //ignored
        }
        super.onDetach();
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        hideSpinners();
        // Position 0 is the list header, so positions run one ahead of segment indices; for
        // example, position 3 marks segment 2.
        if (position > 0) {
            StorylineItemModel item = (StorylineItemModel) mAdapter.getSegments().get(position - 1);
            if (item != null && item.segmentType != null) {
                mSyncManager.markSummaryNuxClicked(item.segmentType);
            }
        }
        Intent mapIntent = new Intent(getActivity(), MapActivity.class);
        mapIntent.putExtra("date_label", mDateLabel);
        // The map receives the segment index, so position 0 passes -1.
        mapIntent.putExtra("selected_index", position - 1);
        mapIntent.putExtra("target_date", mDate);
        getActivity().startActivity(mapIntent);
    }

    public boolean isListAtTop() {
        AbsListView listView = getListView();
        // True for an empty list, or when the first row is showing and its top edge is not above
        // the list padding.
        return listView.getChildCount() == 0 ||
                (listView.getFirstVisiblePosition() == 0 && listView.getChildAt(0).getTop() >= listView.getPaddingTop());
    }

    public Date getDate() {
        return mDate;
    }

    @Override
    public String toString() {
        return "{mDateLabel: " + mDateLabel + "}";
    }

    /**
     * Writes into {@code xy} the on-screen location of the summary placeholder, or of the
     * bubble layout if the placeholder is not attached.
     */
    public void getSummaryLocation(int[] xy) {
        if (mPlaceholderView != null && ViewCompat.isAttachedToWindow(mPlaceholderView)) {
            mPlaceholderView.getLocationOnScreen(xy);
        } else if (mBubbleLayout != null) {
            mBubbleLayout.getLocationOnScreen(xy);
        }
    }

    @UiThread
    public void showRecords(@Nullable RecordsModel records) {
        if (DEBUG) {
            LogHelper.logDebug(LOG_TAG, "setRecords, day: " + mDateLabel + ", records: " + records);
        }
        // A null model clears the shown records; a model without records leaves the existing ones
        // in place.
        if (records == null) {
            mSummaryView.clearRecords();
        } else if (records.hasRecords()) {
            addRecords(records.monthlyRecords);
            addRecords(records.allTimeRecords);
        }
    }

    public void runPendingAnimation() {
        // Stopping the bubble animations needs a loaded model; without one, the request is
        // remembered in mPendingRecordsAnimation.
        if (mSummaryView != null && mSummaryView.getSummaryModel() != null) {
            mSummaryView.stopAll();
            mPendingRecordsAnimation = false;
        } else {
            //wait for a summary to load, or a model
            mPendingRecordsAnimation = true;
            if (DEBUG) {
                LogHelper.logDebug(LOG_TAG, "no summary/model view yet, setting pending animation, this: " + this);
            }
        }
    }

    public int getHeaderHeight() {
        // Measuring with unspecified specs gives the text's natural height, even before layout.
        mHeaderText.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return mHeaderText.getMeasuredHeight();
    }

    /**
     * Replaces the summary view with a placeholder of the same size.
     * @return the view that is being detached (the visible one)
     */
    public BubbleLayout expandSummary() {
        //size the placeholder like the visible one and return the visible one
        mBubbleLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Copies the bubble layout's natural size into the shared params, so the placeholder keeps
        // the header the same height.
        mLayoutParams.height = mBubbleLayout.getMeasuredHeight();
        mLayoutParams.width = mBubbleLayout.getMeasuredWidth();
        return (BubbleLayout) swapViews(mBubbleLayout, mPlaceholderView);
    }

    public void restoreSummary() {
        // Resets the shared params, which expandSummary set to fixed pixels, before the bubble
        // layout goes back.
        mLayoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        mLayoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        mLayoutParams.gravity = Gravity.CENTER;
        swapViews(mPlaceholderView, mBubbleLayout);
    }

    private View swapViews(View toRemove, View toAdd) {
        // toAdd is attached hidden with the shared params, then toRemove is hidden and toAdd
        // shown, and only then is toRemove removed; the header never shows both.
        toAdd.setVisibility(View.GONE);
        toAdd.setLayoutParams(mLayoutParams);
        mHeaderLayout.addView(toAdd);

        toRemove.setVisibility(View.GONE);
        toAdd.setVisibility(View.VISIBLE);
        mHeaderLayout.removeView(toRemove);

        return toRemove;
    }

    private void addRecords(List<RecordsModel.ActivityRecord> records) {
        if (mSummaryView != null) {
            int len = records.size();
            for (int i = 0; i < len; i++) {
                RecordsModel.ActivityRecord record = records.get(i);
                // Records for other days in the monthly or all-time lists are skipped by comparing
                // the record's day string with mDateLabel.
                if (record.day.equals(mDateLabel)) {
                    mSummaryView.updateRecord(record);
                }
            }
        }
    }

    final void reloadSummary() {
        Activity activity = getActivity();
        // There is nothing to update before onActivityCreated or once the activity is finishing.
        if (activity == null || activity.isFinishing() || mSummaryView == null) {
            return;
        }

        // Today's walking steps come from the collector's live cache and are set before the stored
        // summary.
        if (mIsToday) {
            int cachedSteps = mCollector.getCachedSteps();
            mSummaryView.updateWalkingSteps(cachedSteps);
        }

        Cursor cursor = SummaryTable.queryByDate(mDb, mDateLabel);
        // No summary row exists yet for this day.
        if (!cursor.moveToFirst()) {

            mSummaryView.updateSummary(SummaryModel.PLACEHOLDER);

            String pipelineStartDate = mCollector.getPipelineStartDate();
            // Without a recorded pipeline start, today is used, so every past day counts as before
            // the history.
            if (pipelineStartDate == null || pipelineStartDate.isEmpty()) {
                pipelineStartDate = SummaryTable.formatDate(DateHelper.today());
            }
            // Example: the pipeline started three days ago. Viewing today or two days ago starts
            // an upload; viewing a week ago shows spinners and asks DownloadService for that day.
            boolean preMovesHistory = mDate.before(SummaryTable.parseDate(pipelineStartDate));
            if (mIsToday || !preMovesHistory) {
                activity.startService(UploadService.createUploadIntent(activity));
            } else {
                LogHelper.logDebug(LOG_TAG, "no match for date: " + mDateLabel + ", asking sync");
                showSpinners();
                DownloadService.startSync(getActivity(), mDateLabel);
            }
            // This early return skips the mPreviousIsDirty update at the end.
            DatabaseFiles.closeQuietly(cursor);
            return;
        }
        // Columns read: 1 summary JSON, 2 ETag, 3 sync id, 4 last HTTP status, 5 last sync start,
        // 6 last sync success, 7 dirty flag stored as 1.
        boolean isDirty = cursor.getInt(7) == 1;
        String syncId = cursor.getString(3);
        int lastHttpStatus = cursor.getInt(4);
        long syncStart = cursor.getLong(5);
        long syncSuccess = cursor.getLong(6);
        if (DEBUG) {
            String eTag = cursor.getString(2);
            LogHelper.logDebug(LOG_TAG, mDateLabel +
                    ", onSummaryLoaded, isDirty: " + isDirty +
                    ", syncState: " + syncId + ", mPreviousDirty: " + mPreviousIsDirty +
                    ", lastStatus: " + lastHttpStatus + ", lastStart: " + syncStart +
                    ", lastSuccess: " + syncSuccess + ", etag: " + eTag);
        }
        if (isDirty) {
            //show spinners when the day turns dirty or a sync state is set
            if (!mPreviousIsDirty || syncId != null) {
                // Spinners start when a clean day turns dirty, or on any dirty reload that has a
                // sync id.
                showSpinners();
            }
            // The upload is throttled by the timing rules in shouldSyncSummary.
            if (shouldSyncSummary(isDirty, syncId, lastHttpStatus, syncStart, syncSuccess)) {
                final Context context = getContext();
                context.startService(UploadService.createUploadIntent(context));
            }
        } else {
            hideSpinners();
        }
        SummaryModel summaryModel;
        // Debug-only mock data: a random summary replaces the stored one, animations stop, and
        // records are not shown on this path.
        if (AppFlags.debugMode && mSettings.isMockSummaryData()) {
            summaryModel = SummaryModel.randomSummary(true, true, true);
            mSummaryView.updateSummary(summaryModel);
            mSummaryView.stopAll();
        } else {
            String summaryJson = cursor.getString(1);
            summaryModel = SummaryModel.parse(summaryJson);
            if (summaryModel != null) {
                // Parsing may return null; the null model is still passed to updateSummary below.
                summaryModel.ensureWalkingActivityExists();
                //extra activity to show total calories
                if (mSettings.isCalorieBubbleEnabled() && mSettings.isCalorieEnabled()) {
                    if (mIsToday) {
                        summaryModel.addTotalCalorieActivityForToday();
                    } else {
                        summaryModel.addTotalCalorieActivityForPreviousDay();
                    }
                }
            }
            // Pulse only when a parsed model differs from the one already shown, so an unchanged
            // reload stays still.
            boolean shouldPulse = summaryModel != null && !summaryModel.equals(mSummaryView.getSummaryModel());
            mSummaryView.updateSummary(summaryModel);
            // The bubbles come back from the pool in another order, so the records are set anew.
            mSummaryView.clearRecords();
            if (activity instanceof SummaryActivity) {
                showRecords(((SummaryActivity) activity).getRecordsModel());
            }

            if (shouldPulse) {
                mSummaryView.pulseAll();
            }
            // The pending animation is replayed 500 ms after the load. runPendingAnimation checks
            // again and re-arms itself if there is still no model.
            if (mPendingRecordsAnimation) {
                if (DEBUG) {
                    LogHelper.logDebug(LOG_TAG, "summary loaded with pending records animation");
                }
                mBubbleLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runPendingAnimation();
                    }
                }, POST_LOAD_RECORDS_DELAY_MS);
            }
        }
        DatabaseFiles.closeQuietly(cursor);
        // Remembered only after a row was found; the next load compares against it.
        mPreviousIsDirty = isDirty;
    }

    final void reloadSegments() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (mSyncManager.isInitialNuxWindow()) {
            mFirstTimeReminder.setVisibility(View.VISIBLE);
        }
        // Returns this day's segments row; column 2 (last update) is read here and column 1 (JSON)
        // by the task.
        Cursor cursor = SegmentTable.queryBySdate(mDb, mDateLabel);
        if (DEBUG) {
            LogHelper.logDebug(LOG_TAG,
                    mDateLabel + ", onSegmentsLoaded in (ms): " + (SystemClock.elapsedRealtime() - mStartTime));
        }
        if (!cursor.moveToFirst()) {
            DatabaseFiles.closeQuietly(cursor);
            return;
        }
        // The open cursor, positioned on its first row, passes to the task, which reads and closes
        // it.
        long segmentLastUpdate = cursor.getLong(2);
        try {
            new SegmentsLoadTask(
                    this, cursor, activity, segmentLastUpdate).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (RejectedExecutionException e) {
            LogHelper.logError(LOG_TAG, "executing task to parse segments was rejected", e);
        }
    }

    void syncBySegments(ArrayList<StorylineItemModel> segments, long syncStartTime) {
        // Today is never synced from here, and a detached fragment has no context to start a
        // service with.
        if (getActivity() == null || mIsToday) {
            if (DEBUG) {
                LogHelper.logDebug(LOG_TAG, "activity detached or today, no need to sync by segments");
            }
            return; //activity detached or showing today
        }
        // 86400000 ms is 24 hours. syncStartTime is the segments row's last-update time from
        // reloadSegments, so a recently updated day skips the sync.
        if (System.currentTimeMillis() - syncStartTime < 86400000L) {
            if (DEBUG) {
                LogHelper.logDebug(LOG_TAG, "segments last loaded within 24hrs, no need to sync by segments");
            }
            return; //segments loaded within last 24 hours
        }
        if (segments == null || segments.isEmpty()) {
            return;
        }
        StorylineItemModel lastSegment = segments.get(segments.size() - 1);
        // Sync only when the last segment ends on the shown calendar day; a last segment that ends
        // on the next day leaves the day alone.
        boolean syncBySegments = DateHelper.compareDatesOnly(mDate, lastSegment.endTime) == 0;
        if (syncBySegments) {
            if (DEBUG) {
                LogHelper.logDebug(LOG_TAG, "end time for last segment <= midnight, and last loaded timestamp is from +24hrs, calling sync, date: " + mDate + ", last segment endtime: " + lastSegment.endTime);
            }
            final Context context = getContext();
            context.startService(UploadService.createUploadIntent(context));
        }
    }

    private void showSpinners() {
        if (DEBUG) {
            LogHelper.logDebug(LOG_TAG, mDateLabel + ", showing spinners");
        }
        // While loading, a second call neither restarts the animations nor queues another timeout.
        if (!mIsLoading) {
            mSummaryView.startAll();
            if (mAdapter != null) {
                mAdapter.showLoadingIndicator(true);
            }
            mIsLoading = true;
            //hide the spinners after a timeout
            mHandler.sendEmptyMessageDelayed(MSG_HIDE_SPINNERS, SYNC_WINDOW_MS);
        }
    }

    final void hideSpinners() {
        if (DEBUG) {
            LogHelper.logDebug(LOG_TAG, mDateLabel + ", hiding spinners");
        }
        // Unlike showSpinners this runs unconditionally, from list clicks and from the handler
        // timeout too.
        mSummaryView.finishAll();
        if (mAdapter != null) {
            mAdapter.hideLoadingIndicator();
        }
        mIsLoading = false;
    }

    private static boolean shouldSyncSummary(boolean isDirty, String syncId, int lastHttpStatus,
                                             long lastSyncAttempt, long lastSyncSuccess) {
        if (!isDirty) {
            return false;
        }
        // Time since the later of the last attempt and the last success.
        final long elapsed = System.currentTimeMillis() -
                Math.max(lastSyncAttempt, lastSyncSuccess);
        // Status 0 counts as no failure, like 200 and 304. Example: status 500 with the last
        // attempt 4 min ago gives 240000 < 600000, so there is no retry yet.
        if (lastHttpStatus != 200 &&
                lastHttpStatus != 304 &&
                lastHttpStatus != 0) {
            // last attempt failed
            return elapsed >= FAILED_SYNC_WINDOW_MS;
        }
        // After a success, sync at once when there is no sync id; otherwise wait more than 3 min.
        // For example, 240000 > 180000 syncs.
        return syncId == null || elapsed > SUCCESSFUL_SYNC_WINDOW_MS;
    }

    private String getDateTitle() {
        Resources r = getResources();
        String dateTitle;
        // Checked afresh on each call, unlike mIsToday, so the title set on each resume follows
        // the current date.
        if (DateHelper.isToday(mDate)) {
            dateTitle = r.getString(R.string.m_general_today);
        } else if (DateHelper.isYesterday(mDate)) {
            dateTitle = r.getString(R.string.m_general_yesterday);
        } else { //dated summary
            dateTitle = DateHelper.formatDate(getContext(), mDate.getTime());
        }
        return dateTitle;
    }
}
