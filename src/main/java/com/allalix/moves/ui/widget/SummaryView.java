package com.allalix.moves.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.allalix.moves.BuildConfig;
import com.allalix.moves.DimenRes;
import com.allalix.moves.IdRes;
import com.allalix.moves.Layouts;
import com.allalix.moves.log.Logger;
import com.allalix.moves.ui.gesture.SwipeGestureDetector;
import com.allalix.moves.ui.model.ProfileModel;
import com.allalix.moves.ui.model.SummaryModel;
import com.allalix.moves.ui.model.SummaryModel$Activity;

/**
 * a view that shows a representation summary for activities based on data from
 * a summary model
 * 
 */
public class SummaryView extends LinearLayout {
    static final String TAG = Logger.tagFor(SummaryView.class);

    private static final boolean LOCAL_LOGD = BuildConfig.DEBUG;
    
    /*
     * control view sizes with these values, use a linear range to determine the view sizes
     */
    private static final int WALK_GLOBAL_MIN = 2000;
    /**
     * Walking is ranged in steps, running and cycling in distance; see calculateActivitySizes.
     */
    private static final int WALK_GLOBAL_MAX = 12000;
    private static final int RUN_GLOBAL_MIN = 4000;
    private static final int RUN_GLOBAL_MAX = 13000;
    private static final int CYCLE_GLOBAL_MIN = 3000;
    private static final int CYCLE_GLOBAL_MAX = 35000;
    
    private ProfileModel mProfile;
    private SummaryModel mSummary;
    private GestureDetector mGestureDetector;
    
    private int mDisplayWidth;
    private int mBubbleMargin;
    private int mMinBubbleSize;
    private int mMaxBubbleSize;
    private int mBubbleSizeRange;
    private boolean mDragging;
    
    private float mWalkScale;
    private float mRunScale;
    private float mCycleScale;
    
    private ActivityView mWalkView;
    private ActivityView mRunView;
    private ActivityView mCycleView;

    private SummaryView$OnSummaryViewListener mOnSummaryViewListener;
    
    private ActivityView$OnActivityListener mOnActivityListener;
    private Resources mResources;


    /**
     * constructor to use when creating a view from code
     * 
     * @param context
     *            The Context the view is running in, through which it can
     *            access the current theme, resources, etc.
     * @param profile
     *            the profile used to initialize this view
     */
    public SummaryView(Context context, ProfileModel profile) {
        super(context);
        // init must run first, because setProfile calls into the child views that init looks up.
        init(context);
        setProfile(profile);
    }

    /**
     * constructor used by the inflation apparatus. Called when a view is
     * inflated from XML. This is called when a view is being constructed from
     * an XML file, supplying attributes that were specified in the XML file.
     * This version uses a default style of 0, so the only attribute values
     * applied are those in the Context's Theme and the given AttributeSet.
     * 
     * @param context
     *            The Context the view is running in, through which it can
     *            access the current theme, resources, etc.
     * @param attrs
     *            The attributes of the XML tag that is inflating the view.
     */
    public SummaryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflated views have no profile; mProfile stays null until setProfile, and null is what
        // handleDataChanged passes to the children.
        init(context);
    }
    
    /**
     * constructor used by the inflation apparatus. Same as
     * {@link #SummaryView(Context, AttributeSet)}, but is called when a view
     * is being constructed from an XML file, supplying attributes that were
     * specified in the XML file. This version uses a specified style resource to
     * supply default values for the view. Can be 0 to not look for defaults.
     * 
     * @param context
     *            The Context the view is running in, through which it can
     *            access the current theme, resources, etc.
     * @param attrs
     *            The attributes of the XML tag that is inflating the view.
     * @param defStyle
     *            An attribute in the current theme that contains a reference to
     *            a style resource that supplies default values for the view.
     *            Can be 0 to not look for defaults.
     */
    public SummaryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setOnSummaryViewListener(SummaryView$OnSummaryViewListener listener) {
        mOnSummaryViewListener = listener;
    }
    
    public void setOnActivityListener(ActivityView$OnActivityListener listener) {
        mOnActivityListener = listener;
    }

    private void init(Context context) {
        mResources = getResources();
        mDisplayWidth = mResources.getDisplayMetrics().widthPixels;
        mBubbleMargin = mResources.getDimensionPixelSize(DimenRes.m_summary_bubble_margin);
        // Bubble limits come from the full display width, not this view's measured width. For 1080
        // px: min 248 (23%), max 594 (55%), range 346.
        mMinBubbleSize = (int) (mDisplayWidth * 0.23f);
        mMaxBubbleSize = (int) (mDisplayWidth * 0.55f);
        mBubbleSizeRange = mMaxBubbleSize - mMinBubbleSize;
        
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(Layouts.m_snippet_summary_view, this);

        mRunView = (ActivityView) findViewById(IdRes.m_summary_running);
        mWalkView = (ActivityView) findViewById(IdRes.m_summary_walking);
        mCycleView = (ActivityView) findViewById(IdRes.m_summary_cycling);
    
        mGestureDetector = new GestureDetector(context, new SwipeGestureDetector(context) {

            @Override
            protected boolean onSwipeRight(float velocityX) {
                Logger.log(TAG, "right");
                
                return false;
            }

            @Override
            protected boolean onSwipeLeft(float velocityX) {
                Logger.log(TAG, "left");
                
                return false;
            }
        });
    }

    /**
     * gets all activity views, this is useful when other objects need to test against
     * the views, this array has a fixed size
     * 
     * @return all the ActivityView instances in this summary view
     */
    public ActivityView[] getAllActivityViews() {
        // A new array on each call, always in run, walk, cycle order.
        return new ActivityView[] {mRunView, mWalkView, mCycleView};
    }
    
    /**
     * set profile
     * 
     * @param profile
     *            a profile instance
     */
    public final void setProfile(ProfileModel profile) {
        mProfile = profile;
        
        mRunView.setProfile(mProfile);
        mWalkView.setProfile(mProfile);
        mCycleView.setProfile(mProfile);
    }

    /**
     * set summary to be shown on this view
     * 
     * @param summary
     *            to be shown
     * @param animateIfChanged
     *            if set to true, the view will add a little bounce to indicate
     *            the new summary is being shown only if the internal data
     *            changes. The bounce won't be set if the summary is set to the
     *            same model repeatedly
     */
    public void setSummary(SummaryModel summary, boolean animateIfChanged) {
        if (LOCAL_LOGD) Logger.log(TAG, "summary set to: " + summary);
        
        // The change check runs before mSummary is replaced, so the first summary, or one equal to
        // the current one, never bounces. summary must not be null: both following steps read its
        // activities.
        boolean animate = (mSummary != null && animateIfChanged && mSummary.equals(summary) == false);
        mSummary = summary;
        
        // Sizes first, then visibility, then the bounce, which only touches views left visible.
        calculateActivitySizes();
        handleDataChanged();
        
        if (animate) {
            animateValueChanged();
        }
    }
    
    public SummaryModel getSummary() {
        return mSummary;
    }
    
    public void onResume() {
        mWalkView.onResume();
        mRunView.onResume();
        mCycleView.onResume();
    }
    
    public void onPause() {
        hideSpinners();
        mWalkView.onPause();
        mRunView.onPause();
        mCycleView.onPause();
    }
    
    public void animateValueChanged() {
        if (mWalkView.getVisibility() == VISIBLE) {
            mWalkView.animateTouch();
        }
        
        if (mRunView.getVisibility() == VISIBLE) {
            mRunView.animateTouch();
        }
        
        if (mCycleView.getVisibility() == VISIBLE) {
            mCycleView.animateTouch();
        }
    }
    
    public void showSpinners() {
        mWalkView.showSpinner();
        mRunView.showSpinner();
        mCycleView.showSpinner();
    }
    
    public void hideSpinners() {
        mWalkView.hideSpinner();
        mRunView.hideSpinner();
        mCycleView.hideSpinner();
    }
    
    public void setCachedSteps(int steps, boolean animate) {
        // Only the walking bubble takes cached steps.
        mWalkView.setCachedSteps(steps, animate);
    }
    
    /**
     * shows the appropriate views depending on
     * which activities are in the summary
     */
    private void handleDataChanged() {
        // Hide all first so a kind missing from the new summary stays hidden; a kind listed twice
        // ends with the later entry's data.
        mWalkView.setVisibility(GONE);
        mRunView.setVisibility(GONE);
        mCycleView.setVisibility(GONE);
        
        boolean hasWalking = false;
        
        int numActivities = mSummary.getActivityCount();
        for (int i = 0; i < numActivities; i++) {
            SummaryModel$Activity a = mSummary.activities[i];
            
            // Entries that are neither walk, cycle nor run leave v null and are skipped.
            ActivityView v = null;
            
            if (a.isWalk()) {
                hasWalking = true;
                v = mWalkView;
            }
            else if (a.isCycle()) {
                v = mCycleView;
            }
            else if (a.isRun()) {
                v = mRunView;
            }
            
            if (v != null) {
                v.setVisibility(VISIBLE);
                v.init(mProfile, a);
                // The listener is applied only here and below, so a listener set later reaches the
                // children on the next setSummary.
                v.setOnActivityListener(mOnActivityListener);
            }
        }
        
        // walking is a special activity as it's always shown even if
        // it has no value assigned to it
        if (hasWalking == false) {
            if (LOCAL_LOGD) Logger.log(TAG, "no walking in summary, setting empty place holder");
            
            // Walking always ends visible, with the EMPTY placeholder when the summary has no
            // walk.
            mWalkView.setVisibility(VISIBLE);
            mWalkView.init(mProfile, SummaryModel$Activity.EMPTY);
            mWalkView.setOnActivityListener(mOnActivityListener);
        }
    }
    
    /*
     * calculate the scale (0..1) for all activities,
     * this is then used during measure to set the size by factoring in the bubble margins
     */
    private void calculateActivitySizes() {
        // Reset so a kind absent from the summary keeps scale 0, the minimum bubble size; if a
        // kind appears twice, the last entry wins.
        mRunScale = 0;
        mWalkScale = 0;
        mCycleScale = 0;
        
        for (SummaryModel$Activity a : mSummary.activities) {
            String act = a.activity;
            
            if ("wlk".equals(act)) {
                // Clamped linear map: 7000 steps gives (7000 - 2000) / 10000 = 0.5; 2000 or fewer
                // gives 0, 12000 or more gives 1.
                mWalkScale = ((float) Math.min(WALK_GLOBAL_MAX - WALK_GLOBAL_MIN, Math.max(a.steps - WALK_GLOBAL_MIN, 0))) / (float) (WALK_GLOBAL_MAX - WALK_GLOBAL_MIN);
            }
            else if ("run".equals(act)) {
                // Distance 8500 gives (8500 - 4000) / 9000 = 0.5.
                mRunScale = ((float) Math.min(RUN_GLOBAL_MAX - RUN_GLOBAL_MIN, Math.max(a.distance - RUN_GLOBAL_MIN, 0))) / (float) (RUN_GLOBAL_MAX - RUN_GLOBAL_MIN);
            }
            else if ("cyc".equals(act)) {
                // Distance 19000 gives (19000 - 3000) / 32000 = 0.5.
                mCycleScale = ((float) Math.min(CYCLE_GLOBAL_MAX - CYCLE_GLOBAL_MIN, Math.max(a.distance - CYCLE_GLOBAL_MIN, 0))) / (float) (CYCLE_GLOBAL_MAX - CYCLE_GLOBAL_MIN);
            }
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Stays 0 when walking is GONE, so run and cycle are then limited only by the full display
        // width.
        int childWidth = 0;
        
        if (mWalkView.getVisibility() != GONE) {
            // With the 1080 px example and scale 0.5: 248 + 173 = 421 px; the scale passed on is
            // 421 / 1080, about 0.39.
            childWidth = mMinBubbleSize + (int) (mBubbleSizeRange * mWalkScale);
            float scale = (float) childWidth / (float) mDisplayWidth;
            mWalkView.setBubbleSize(childWidth, scale);
        }
        
        final int availableWidth = mDisplayWidth - childWidth; // remaining view space
        final int marginsWidth = mBubbleMargin * 4; // bubbles are separated by 2 margins each
        
        if (mRunView.getVisibility() != GONE) {
            childWidth = mMinBubbleSize + (int) (mBubbleSizeRange * mRunScale);
            // Run and cycle are each capped on their own against the width walking leaves, e.g.
            // 1080 - 421 = 659, less four margins.
            if (childWidth + marginsWidth > availableWidth) {
                // if the bubbles exceed the maximum width, just cap it
                // otherwise one bubble may overlap another
                childWidth = availableWidth - marginsWidth;
            }
            float scale = (float) childWidth / (float) mDisplayWidth;
            mRunView.setBubbleSize(childWidth, scale);
        }
       
        if (mCycleView.getVisibility() != GONE) {
            childWidth = mMinBubbleSize + (int) (mBubbleSizeRange * mCycleScale);
            if (childWidth + marginsWidth > availableWidth) {
                // if the bubbles exceed the maximum width, just cap it
                // otherwise one bubble may overlap another
                childWidth = availableWidth - marginsWidth;
            }
            float scale = (float) childWidth / (float) mDisplayWidth;
            mCycleView.setBubbleSize(childWidth, scale);
        }

        // Bubble sizes are set on the children before super.onMeasure measures them.
        super.onMeasure(widthSpec, heightSpec);
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }
}
