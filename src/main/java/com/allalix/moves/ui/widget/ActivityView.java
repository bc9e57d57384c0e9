/*
 * Shows one activity (walk, run, cycle or anything else) as a round bubble with a title, a large
 * value and a unit label, plus press and bounce animations and an optional loading spinner.
 * Inflation binds the child views in onFinishInflate, then init(profile, activity) stores the
 * measure system and model, and readActivity picks the title, color and background before
 * updateActivityValue fills in the value. The unit shown for each activity type lives in the
 * shared UnitMap: a click advances it, and the listener registered in onResume re-renders any
 * bubble of the same type. Sizing flows from setBubbleSize into the center BubbleText, whose size
 * changes come back through onTextSizeChanged to place and size the unit label. init and
 * setBubbleSize dereference the inflated children, so they must run after inflation.
 */
package com.allalix.moves.ui.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allalix.moves.BuildConfig;
import com.allalix.moves.ColorRes;
import com.allalix.moves.DimenRes;
import com.allalix.moves.DrawableRes;
import com.allalix.moves.IdRes;
import com.allalix.moves.PluralsRes;
import com.allalix.moves.StringRes;
import com.allalix.moves.d.Logger;
import com.allalix.moves.e.AnimationEndAdapter;
import com.allalix.moves.e.MeasureSystem;
import com.allalix.moves.e.ValueFormatter;
import com.allalix.moves.ui.a.BubbleAnimations;
import com.allalix.moves.ui.a.SwipeGestureDetector;
import com.allalix.moves.ui.a.UnitChangeListener;
import com.allalix.moves.ui.a.UnitMap;
import com.allalix.moves.ui.model.ProfileModel;
import com.allalix.moves.ui.model.SummaryModel.Activity;

/**
 * Implements the text size listener so that each resize of the center value also resizes and
 * repositions the unit label below it.
 */
public class ActivityView extends RelativeLayout implements BubbleText.OnTextSizeChangeListener {

	static final String TAG = Logger.makeTag(ActivityView.class);
	/**
	 * Gates the debug logging blocks so that they only run in debug builds.
	 */
	static final boolean LOCAL_LOGD = BuildConfig.DEBUG;
	
	// max center text size as a fraction of the bubble diameter
	private static final float DEFAULT_BUBBLE_TEXT_SIZE = .35f;
	// unit text size as a fraction of the center text size
	private static final float DEFAULT_UNIT_TEXT_SIZE = .45f;
	// upper bound for the unit text's negative top margin
	private static final int MAX_UNIT_MARGIN_OFFSET = 60;

	/**
	 * One interpolator shared by every instance's scale animators.
	 */
	private static AccelerateDecelerateInterpolator sInterpolator = new AccelerateDecelerateInterpolator();

	public interface OnActivityListener {
		public void onActivityClick(ActivityView view, Activity model);
	}
	
	// member variables
	private Resources mResources;
	
	/** step count that should not be included in the model, included in display only */
	private int mCachedSteps;
	/**
	 * Reused buffer handed to ValueFormatter.formatDuration on each duration update, so one
	 * builder serves this view.
	 */
	private StringBuilder mRecycledBuilder = new StringBuilder();
	/**
	 * Null until setProfile runs; the distance branch of updateActivityValue calls equals on it,
	 * so a profile must be set before distance can be shown, which init guarantees.
	 */
	private MeasureSystem mMeasureSystem;
	
	// activity model
	Activity mActivity;
	/**
	 * Shared per-context map from activity type to the unit currently shown; other bubbles see the
	 * same choice.
	 */
	private UnitMap mUnitMap;
	
	// listeners
	private OnActivityListener mOnActivityListener;
	
	// widgets
	private ViewGroup mBubbleContainer;
	/**
	 * Last fraction passed to setBubbleSize, 0 before the first call; it picks the spinner
	 * drawable and adds to the unit label's upward pull.
	 */
	private float mBubbleSizePercentage;
	private BubbleText mCenterText;
	private TextView mTopText;
	private TextView mBottomText;
	/**
	 * Bound at inflation, while its container below is only looked up lazily in initSpinner.
	 */
	ImageView mSpinnerImage;
	ViewGroup mSpinnerContainer;

	private int mUnitMarginBaseOffset;
	/**
	 * Pixel sizes read once from dimension resources in init; the unit pair clamps the unit
	 * label's size.
	 */
	private int mTopTextMinSize;
	private float mUnitTextMinSize;
	private float mUnitTextMaxSize;
	
	// animations
	AnimatorSet mSelectAnimation;
	/**
	 * Restores full scale and opacity when a press is cancelled instead of released.
	 */
	AnimatorSet mCancelAnimation;
	private AnimatorSet mBounceAnimation;

	private AnimatorSet mSmallBounceAnimator;
	/**
	 * One-shot override for the next bounce, taken and cleared by getNextBounceAnimator.
	 */
	private AnimatorSet mNextBounceAnimator;
	
	Animation mSpinnerAnimation;
	private Animation mSpinnerShowAnimation;
	private Animation mSpinnerHideAnimation;
	/**
	 * True from showSpinner until hideSpinner; it stops a second start and, when set, implies
	 * initSpinner has already run.
	 */
	boolean mIsSpinning;

	public ActivityView(Context context) {
		super(context);
		// Each constructor funnels into the same one-time setup.
		init();
	}
	
	public ActivityView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ActivityView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/** view specific initialization that only needs to be called once */
	private void init() {
		
		mResources = getResources();
		mUnitMap = UnitMap.getInstance(getContext());

		// selection animation
		ObjectAnimator alpha1 = ObjectAnimator.ofFloat(this, "alpha", 1f, 0.9f);
		// Press shrinks to 0.925 and dims to 0.9 over 50 ms; the second of each pair runs the
		// reverse for a cancelled press.
		ObjectAnimator alpha2 = ObjectAnimator.ofFloat(this, "alpha", 0.9f, 1f);
		ObjectAnimator sx1 = ObjectAnimator.ofFloat(this, "scaleX", 1f, 0.925f);
		ObjectAnimator sy1 = ObjectAnimator.ofFloat(this, "scaleY", 1f, 0.925f);
		ObjectAnimator sx2 = ObjectAnimator.ofFloat(this, "scaleX", 0.925f, 1f);
		ObjectAnimator sy2 = ObjectAnimator.ofFloat(this, "scaleY", 0.925f, 1f);
		
		// bounce animation
		ObjectAnimator sx3 = ObjectAnimator.ofFloat(this, "scaleX", 0.925f, 1.075f);
		// The bounce starts at 0.925, the pressed scale, so a release continues from the end of
		// the press: 0.925 to 1.075 to 0.95 to 1.025 to 1, 100 ms per step, 400 ms in all.
		ObjectAnimator sy3 = ObjectAnimator.ofFloat(this, "scaleY", 0.925f, 1.075f);
		ObjectAnimator sx4 = ObjectAnimator.ofFloat(this, "scaleX", 1.075f, 0.95f);
		ObjectAnimator sy4 = ObjectAnimator.ofFloat(this, "scaleY", 1.075f, 0.95f);
		ObjectAnimator sx5 = ObjectAnimator.ofFloat(this, "scaleX", 0.95f, 1.025f);
		ObjectAnimator sy5 = ObjectAnimator.ofFloat(this, "scaleY", 0.95f, 1.025f);
		ObjectAnimator sx6 = ObjectAnimator.ofFloat(this, "scaleX", 1.025f, 1f);
		ObjectAnimator sy6 = ObjectAnimator.ofFloat(this, "scaleY", 1.025f, 1f);
		
		alpha1.setDuration(50);
		alpha2.setDuration(50);
		sx1.setDuration(50);
		sy1.setDuration(50);
		sx2.setDuration(50);
		sy2.setDuration(50);
		sx3.setDuration(100);
		sy3.setDuration(100);
		sx4.setDuration(100);
		sy4.setDuration(100);
		sx5.setDuration(100);
		sy5.setDuration(100);
		sx6.setDuration(100);
		sy6.setDuration(100);
		
		// Only the scale animators get the ease-in-out curve; the alpha animators keep their
		// default.
		sx1.setInterpolator(sInterpolator);
		sy1.setInterpolator(sInterpolator);
		sx2.setInterpolator(sInterpolator);
		sy2.setInterpolator(sInterpolator);
		sx3.setInterpolator(sInterpolator);
		sy3.setInterpolator(sInterpolator);
		sx4.setInterpolator(sInterpolator);
		sy4.setInterpolator(sInterpolator);
		sx5.setInterpolator(sInterpolator);
		sy5.setInterpolator(sInterpolator);
		sx6.setInterpolator(sInterpolator);
		sy6.setInterpolator(sInterpolator);
		
		mSelectAnimation = new AnimatorSet();
		mSelectAnimation.playTogether(sx1, sy1, alpha1);
		mCancelAnimation = new AnimatorSet();
		mCancelAnimation.playTogether(sx2, sy2, alpha2);
		mBounceAnimation = new AnimatorSet();
		// The first stage plays the y scale with the x scale and the opacity restore; each later
		// stage starts after the previous x animator ends, with its y partner playing alongside.
		mBounceAnimation.play(sy3).with(sx3);
		mBounceAnimation.play(sy3).with(alpha2);
		mBounceAnimation.play(sx4).after(sx3);
		mBounceAnimation.play(sx4).with(sy4);
		mBounceAnimation.play(sx5).after(sx4);
		mBounceAnimation.play(sx5).with(sy5);
		mBounceAnimation.play(sx6).after(sx5);
		mBounceAnimation.play(sx6).with(sy6);
		
		// prep text resources
		mTopTextMinSize = mResources.getDimensionPixelSize(DimenRes.m_summary_bubble_top_text_min_size);
		mUnitTextMinSize = mResources.getDimensionPixelSize(DimenRes.m_summary_bubble_unit_text_min_size);
		mUnitTextMaxSize = mResources.getDimensionPixelSize(DimenRes.m_summary_bubble_unit_text_max_size);
		// Converts 4 dp to pixels and truncates, for example 8 px at a density of 2.
		mUnitMarginBaseOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, mResources.getDisplayMetrics());
		
		// Gentler bounce built with a factor of .5, used only when animateSmallTouch sets it as
		// the override.
		mSmallBounceAnimator = BubbleAnimations.createBounce(this, .5f);
		
	}
	
	/** display unit configuration functions */
	
	public void setProfile(ProfileModel profile) {
		// A true metrics flag selects METRIC and anything else IMPERIAL; an already set model is
		// re-read so the distance label follows the new system.
		mMeasureSystem = profile.preferences.units.metrics.booleanValue() ? MeasureSystem.METRIC : MeasureSystem.IMPERIAL;
		if (this.mActivity != null) {
			readActivity();			
		}
	}
	
	public void init(ProfileModel profile, Activity activity) {
		// The profile goes first while the old model is still in place; the model is then replaced
		// and read once.
		setProfile(profile); // reads the display unit system
		this.mActivity = activity;
		readActivity();
	}
	
	public Activity getActivityModel() {
		return mActivity;
	}
	
	/** basic animation and view resize functions */

	public void showSpinner() {
		// Ignored while the view is not visible, so no spinner state changes then.
		if (getVisibility() == View.VISIBLE) {
			// lazily set up the spinner animations
			initSpinner();
			if (!mIsSpinning) {
				mIsSpinning = true;
				mSpinnerImage.startAnimation(mSpinnerAnimation);
				// The container fades in over 100 ms while the image starts rotating.
				mSpinnerContainer.startAnimation(mSpinnerShowAnimation);
				mSpinnerContainer.setVisibility(View.VISIBLE);				
			}
		}
	}
	
	public void hideSpinner() {
		// Reaching this branch means initSpinner has run, so the container and the hide animation
		// exist; after the 300 ms fade its listener hides the container and stops the rotation.
		if (mIsSpinning) {
			mIsSpinning = false;
			mSpinnerContainer.startAnimation(mSpinnerHideAnimation);
		}
	}

	public void animateTouch() {
		if (getVisibility() == View.VISIBLE) {
			// play the animation
			getNextBounceAnimator().start();
		}
	}

	public void animateSmallTouch() {
		// Queues the small bounce and plays it at once; if the view is not visible the override
		// stays queued and the next release or animateTouch uses it.
		mNextBounceAnimator = mSmallBounceAnimator;
		animateTouch();
	}
	
	/**
	 * Hands out the queued override once and clears it, falling back to the full bounce, so
	 * animateSmallTouch while hidden followed by two releases gives one small bounce and then one
	 * full one.
	 */
	final AnimatorSet getNextBounceAnimator() {
		AnimatorSet ret;
		if (mNextBounceAnimator != null) {
			ret = mNextBounceAnimator;
			mNextBounceAnimator = null;
		} else {
			ret = mBounceAnimation;
		}
		return ret;
	}
	
	/** configures spinner animation and listeners if needed */
	private void initSpinner() {
		
		// Lazy setup runs only once; later calls return here.
		if (mSpinnerAnimation != null) {
			// already initialized
			return;			
		}
		
		// One full turn about the image's own center, every 1000 ms at a constant speed, repeating
		// without end.
		mSpinnerAnimation = new RotateAnimation(0f, 360f,
				Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
		
		mSpinnerAnimation.setDuration(1000L);
		mSpinnerAnimation.setInterpolator(new LinearInterpolator());
		mSpinnerAnimation.setRepeatCount(Animation.INFINITE);
		mSpinnerAnimation.setRepeatMode(Animation.INFINITE);
		
		// restart the spinner when the bubble's bounds change while spinning
		mBubbleContainer.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				
				// Any bound change while spinning restarts the rotation; this listener needs
				// mBubbleContainer, which is bound during inflation.
				if ((left != oldLeft || right != oldRight || top != oldTop || bottom != oldBottom) && mIsSpinning) {
					if (LOCAL_LOGD) {
						Logger.debug(TAG, "onLayoutChange, restarting spinner: "
								+ "left: " + left + ", oldLeft: " + oldLeft
								+ ", right: " + right + ", oldRight: " + oldRight
								+ ", top: " + top + ", oldTop: " + oldTop
								+ ", bottom: " + bottom + ", oldBottom: " + oldBottom);
					}
					// Cancel, reset and start again so the rotation restarts from 0 degrees
					// against the new bounds.
					mSpinnerAnimation.cancel();
					mSpinnerAnimation.reset();
					mSpinnerAnimation.start();
				}
			}
		});
		
		mSpinnerContainer = (ViewGroup) findViewById(IdRes.m_spinner_container);

		mSpinnerShowAnimation = new AlphaAnimation(0f, 1f);
		mSpinnerShowAnimation.setDuration(100);

		mSpinnerHideAnimation = new AlphaAnimation(1f, 0f);
		mSpinnerHideAnimation.setDuration(300);

		mSpinnerHideAnimation.setAnimationListener(new AnimationEndAdapter() {
			@Override
			public void onAnimationEnd(final Animation animation) {
				// INVISIBLE keeps the container's layout space, so hiding the spinner does not
				// shift the bubble.
				mSpinnerContainer.setVisibility(View.INVISIBLE);
				mSpinnerImage.clearAnimation();
			}
		});
		
	}
	
	/** real work of view manipulation */
	
	public void setBubbleSize(int newLength, float sizePercentage) {
		if (LOCAL_LOGD) {
			Logger.debug(TAG, "setBubbleSize " + newLength + " with text " + mCenterText.getText()
					+ ", percentage of max: " + sizePercentage);
		}
		
		// Stored for getSpinnerImageResource and for the unit margin in onTextSizeChanged.
		mBubbleSizePercentage = sizePercentage;
		
		// set spinner resource here
		mSpinnerImage.setImageResource(getSpinnerImageResource(sizePercentage));

		ViewGroup.LayoutParams params = mBubbleContainer.getLayoutParams();
		// The existing params are changed in place to make the bubble square; requestLayout below
		// makes the new size take effect.
		params.width = params.height = newLength;

		// adjust how big the center text can grow based on new resize
		mCenterText.setMaxTextSize((int) (newLength * DEFAULT_BUBBLE_TEXT_SIZE));
		
		// adjust text size for top
		int topPadding = Math.max(newLength / 10, mTopTextMinSize);
		// Title size is a tenth of the bubble side, never below the minimum: a 300 px bubble gives
		// 30 px, raised to 36 if the minimum is 36; the center text for it may grow to 105 px.
		mTopText.setTextSize(TypedValue.COMPLEX_UNIT_PX, topPadding);
		
		mBubbleContainer.requestLayout();

	}
	
	private int getSpinnerImageResource(float sizePercentage) {		
		int ret;
		// Size fraction up to .31 picks the small indicator, up to .43 the medium one and anything
		// larger the large one; for example .4 gives medium.
		if (sizePercentage <= .31) {
			ret = DrawableRes.m_loading_indicator_small;
		} else if (sizePercentage <= .43) {
			ret = DrawableRes.m_loading_indicator_medium;
		} else {
			ret = DrawableRes.m_loading_indicator_large;
		}
		return ret;
	}
	
	private void readActivity() {
		
		int bubbleResource;
		
		// Unknown activity types get their own title but reuse the walk color and bubble.
		if (mActivity.isWalk()) {
			mTopText.setText(mResources.getString(StringRes.m_activity_title_walking));
			mTopText.setTextColor(mResources.getColor(ColorRes.m_global_color_walk));
			bubbleResource = DrawableRes.m_bubble_walk;
		} else if (mActivity.isRun()) {
			mTopText.setText(mResources.getString(StringRes.m_activity_title_running));
			mTopText.setTextColor(mResources.getColor(ColorRes.m_global_color_run));
			bubbleResource = DrawableRes.m_bubble_run;
		} else if (mActivity.isCycle()) {
			mTopText.setText(mResources.getString(StringRes.m_activity_title_cycling));
			mTopText.setTextColor(mResources.getColor(ColorRes.m_global_color_cycle));
			bubbleResource = DrawableRes.m_bubble_cycle;
		} else {
			mTopText.setText(mResources.getString(StringRes.m_activity_title_unknown));
			mTopText.setTextColor(mResources.getColor(ColorRes.m_global_color_walk));
			bubbleResource = DrawableRes.m_bubble_walk;
		}
		
		// update display value
		updateActivityValue(null);
		
		// The background is set after the value, once the type-specific drawable is known.
		mBubbleContainer.setBackgroundResource(bubbleResource);
		
	}
	
	final void toggleUnits() {
		// Advances the shared unit for this activity type and renders it directly instead of
		// reading it back.
		updateActivityValue(mUnitMap.nextUnit(mActivity.activity));
	}

	public void onPause() {
		// Pairs with onResume so that unit changes reach this view only while it is resumed.
		mUnitMap.unregisterListener(mActivityUnitChangeListener);
	}
	
	public void onResume() {
		mUnitMap.registerListener(mActivityUnitChangeListener);
	}

	final void updateActivityValue(String units) {
		// Without a model only a warning is logged and nothing on screen changes.
		if (mActivity == null) {
			Logger.warn(TAG, "trying to update activity value when model not set"); //$NON-NLS-1$
		} else {
			if (units == null) {
				// Null means the unit currently stored for this activity type.
				units = mUnitMap.getUnit(mActivity.activity);
			}
			if ("distance".equals(units)) {
				// Picks the km or mile label by the stored measure system; ValueFormatter converts
				// the distance with the same system.
				mBottomText.setText((mMeasureSystem.equals(MeasureSystem.METRIC)) ?
						StringRes.m_activity_unit_distance_km : StringRes.m_activity_unit_distance_mile);
				mCenterText.setText(ValueFormatter.formatDistance(mResources, mMeasureSystem, mActivity.distance));
			} else if ("duration".equals(units)) {
				// different formatting if representing hours or minutes
				int hourDuration = (int) (mActivity.duration / 3600d);
				// Whole hours by truncation, treating duration as seconds: 5400 gives 1 and the
				// hours plural, 3000 gives 0 and the minutes label.
				mBottomText.setText(hourDuration >= 1 ?
						mResources.getQuantityString(PluralsRes.m_activity_unit_duration_hours, hourDuration) :
							mResources.getString(StringRes.m_activity_unit_duration_minutes));
				mCenterText.setText(ValueFormatter.formatDuration(mRecycledBuilder, mActivity.duration));
			} else if ("steps".equals(units)) {
				// Cached steps are added for display only; the model's step count is left as is.
				mCenterText.setText(ValueFormatter.formatNumber(mActivity.steps + mCachedSteps));
				mBottomText.setText(StringRes.m_activity_unit_steps);
			} else {
				Logger.warn(TAG, "unknown measure unit: " + units); //$NON-NLS-1$
				// An unknown unit clears only the unit label; the center value keeps its old text.
				mBottomText.setText(null);
			}
		}
	}
	
	/** simple getters and setters */
	
	public void setOnActivityListener(OnActivityListener l) {
		this.mOnActivityListener = l;
	}
		
	public void setCachedSteps(int steps, boolean update) {
		// Re-renders with the new cached count, then plays the full bounce only when the count is
		// positive and the caller asked for it.
		mCachedSteps = steps;
		updateActivityValue(null);
		if (steps > 0 && update) {
			mBounceAnimation.start();
		}
	}
	
	/** listeners for view configuration */
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// gesture detector that only logs, it is not attached to any view
		GestureDetector detector = new GestureDetector(getContext(), new SwipeGestureDetector(getContext()) {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				Logger.debug(TAG, "onSingleTapConfirmed"); //$NON-NLS-1$
				return super.onSingleTapConfirmed(e);
			}

			@Override
			public boolean onDown(MotionEvent e) {
				Logger.debug(TAG, "onDown"); //$NON-NLS-1$
				return super.onDown(e);
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				Logger.debug(TAG, "onSingleTapUp"); //$NON-NLS-1$
				return super.onSingleTapUp(e);
			}

			@Override
			protected boolean onSwipeLeft(float velocityX) {
				Logger.debug(TAG, "onSwipeLeft"); //$NON-NLS-1$
				return super.onSwipeLeft(velocityX);
			}

			@Override
			protected boolean onSwipeRight(float velocityX) {
				Logger.debug(TAG, "onSwipeRight"); //$NON-NLS-1$
				return super.onSwipeRight(velocityX);
			}
			
		});
		
		// The layout must contain these ids; every later method relies on these fields being bound
		// here.
		mBubbleContainer = (ViewGroup) findViewById(IdRes.m_bubble_container);
		mTopText = (TextView) findViewById(IdRes.m_title);
		mCenterText = (BubbleText) findViewById(IdRes.m_value);
		// Registers this view so that BubbleText size changes reach onTextSizeChanged.
		mCenterText.setOnTextSizeChangeListener(this);
		mBottomText = (TextView) findViewById(IdRes.m_units);
		mSpinnerImage = (ImageView) findViewById(IdRes.m_spinner);

		mBubbleContainer.setOnClickListener(mOnClickHandler);
		// Press shrinks, release bounces and cancel restores; returning false leaves the event
		// unconsumed, so the click handler still fires.
		mBubbleContainer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mSelectAnimation.start();
					break;
				case MotionEvent.ACTION_UP:
					// A release consumes any queued small bounce.
					getNextBounceAnimator().start();
					break;
				case MotionEvent.ACTION_CANCEL:
					mCancelAnimation.start();
					break;
				}
				return false;
			}
		});
		
		// attempt basic sizing
		onTextSizeChanged(0, mCenterText.getTextSize());
		
	}
	
	/**
	 * Reacts only to changes for this bubble's own activity type, and only once a model is set.
	 */
	private UnitChangeListener mActivityUnitChangeListener = new UnitChangeListener() {
		@Override
		public void onActivityUnitChange(String type, String newMeasureUnit) {
			// display value update (distance, duration, steps)
			if (mActivity != null && mActivity.activity.equals(type)) {
				if (LOCAL_LOGD) {
					Logger.debug(TAG, "unit changed, activity: " + type + ", newUnit: " + newMeasureUnit
							+ ", model: " + String.valueOf(mActivity));
				}
				updateActivityValue(newMeasureUnit);
			}
		}
	};
	
	/**
	 * A click cycles this activity type's unit through toggleUnits, and nothing happens while no
	 * model is set.
	 */
	private View.OnClickListener mOnClickHandler = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (LOCAL_LOGD) {
				Logger.debug(TAG, "onClick");
			}
			if (mActivity != null) {
				toggleUnits();
			}
		}
	};

	@Override
	public void onTextSizeChanged(float oldSize, float newSize) {
		
		// Empty text, such as before the first value is set, leaves the unit label unchanged.
		String centerText = mCenterText.getText().toString();
		if (!TextUtils.isEmpty(centerText)) {

			int baseMarginOffset;
			// match margin offset to center text length
			int numChars = centerText.length();
			// Shorter values get a larger base offset: 10 dp for one character, 9 for two, 8 for
			// more.
			if (numChars == 1) {
				baseMarginOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, mResources.getDisplayMetrics());
			} else if (numChars == 2) {
				baseMarginOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, mResources.getDisplayMetrics());
			} else {
				baseMarginOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, mResources.getDisplayMetrics());
			}
			
			// unit text size follows the center text size
			float unitSize = newSize * DEFAULT_UNIT_TEXT_SIZE;
			
			// keep units text between the defined min and max sizes
			unitSize = Math.max(mUnitTextMinSize, Math.min(mUnitTextMaxSize, unitSize));
			
			// pull the units textview up, more for bigger center text and bubbles
			int marginOffset = Math.min(MAX_UNIT_MARGIN_OFFSET,
					(int) (newSize * .2f) + baseMarginOffset + (int) (mBubbleSizePercentage * 5f));
			
			// Example at density 2 with a three-character value, new size 100 px and size fraction
			// .5: base is 16 px and the offset is min(60, 20 + 16 + 2) = 38, so the top margin
			// becomes -38; the unit size is 45 px, clamped to the min and max sizes.
			ViewGroup.MarginLayoutParams unitParams = (MarginLayoutParams) mBottomText.getLayoutParams();
			unitParams.topMargin = -marginOffset;
			
			mBottomText.setTextSize(TypedValue.COMPLEX_UNIT_PX, unitSize);
			
			// The center text is offset by the same base amount used for the unit margin, keeping
			// the two in step.
			BubbleAnimations.applyTextOffset(mCenterText, baseMarginOffset);
			
			if (LOCAL_LOGD) {
				Logger.debug(TAG, "new size selected: " + newSize + " -> " + unitSize
						+ ", text: " + mCenterText.getText().toString()
						+ ", bubble size: " + getWidth() + "x" + getHeight()
						+ ", max: " + mUnitTextMaxSize
						+ ", min: " + mUnitTextMinSize
						+ ", baseOffset: " + baseMarginOffset
						+ ", margin offset: " + marginOffset);
			}

		}
	}


	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Debug text with visibility, center value and its measured size.
		builder.append("visible: ").append(getVisibility() == View.VISIBLE).append(", ");
		builder.append("center: ").append(mCenterText.getText()).append(", ");
		builder.append("dimen: ").append(mCenterText.getMeasuredWidth()).append("x").append(mCenterText.getMeasuredHeight());
		return builder.toString();
	}
	
}
