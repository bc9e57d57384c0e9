/*
 * A LinearLayout that shows a title above a colored circle holding a value and its units, with an
 * optional record view below. setCircleDiameterPx sizes the circle container and the text limits.
 * setUserActivityValues picks the first entry to show, and setUserActivityIndex formats that entry
 * and hands it to bindValue. Fields and methods left package-private, such as the value and unit
 * views and playScaleAlpha and playBounce, can be used by the click, touch and text-size listener
 * classes created in init. The measured half-width and half-height getters describe the view's
 * extent around the circle's center and are only valid after a measure pass.
 */
package com.allalix.moves.ui.summary;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allalix.moves.R;
import com.allalix.moves.UserAttributes;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.ui.common.ActivityValue;
import com.allalix.moves.ui.model.RecordsModel;
import com.allalix.moves.ui.widget.AutofitTextView;
import com.allalix.moves.ui.widget.RecordView;

import java.util.List;

public class BubbleView extends LinearLayout {

    private static final String logTag = LogHelper.tagFor(BubbleView.class);

    /**
     * Static and shared by every instance; the interpolator keeps no state of its own.
     */
    private static final AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
    /**
     * Both listeners are built once in init, and setUserActivityIndex chooses between them (or
     * none) for each bound value.
     */
    private AutofitTextView.OnTextSizeChangeListener defaultSizeListener;
    private AutofitTextView.OnTextSizeChangeListener durationSizeListener;
    /**
     * Two prebuilt layouts for the units label, swapped by bindValue so no params are allocated on
     * each rebinding.
     */
    private RelativeLayout.LayoutParams belowValueParams;
    private RelativeLayout.LayoutParams besideValueParams;

    private int minTopTextSizePx;
    /**
     * Filled from dimension resources in init and left package-private so other classes in this
     * package can read them.
     */
    int minUnitTextSizePx;
    int maxUnitTextSizePx;

    private int circleRadiusPx;
    /**
     * Stays -1 until setBubbleId is called.
     */
    private int bubbleId = -1;
    /**
     * Circle diameter as a fraction of screen width, e.g. 540 px on a 1080 px wide screen gives
     * 0.5.
     */
    float circleWidthRatio;

    private TextView titleView;
    private RelativeLayout containerLayout;
    private BubbleCircleView circleView;
    AutofitTextView valueView;
    TextView unitsView;
    /**
     * Stays null until setRecord first gets a non-null record, because only then is the stub
     * inflated.
     */
    @Nullable private RecordView recordView;

    List<ActivityValue> userActivityValues;
    /**
     * Stays -1 until setUserActivityIndex runs; it can then hold an index the list does not have.
     */
    int userActivityIndex = -1;

    public BubbleView(Context context) {
        super(context);
        init(context);
    }

    public BubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BubbleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Every public setter dereferences the child views and params set here, so this must finish
     * before any of them is used.
     */
    private void init(Context context) {
        Resources res = getResources();

        // Inflating with this view as the root attaches the layout's children here, which lets the
        // findViewById calls below find them.
        inflate(context, R.layout.m_view_bubble, this);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setOrientation(VERTICAL);

        // allow children to exceed bounds for certain animations
        setClipChildren(false);

        final int margin = res.getDimensionPixelSize(R.dimen.m_summary_bubble_margin);
        setPadding(margin, margin, margin, margin);

        titleView = (TextView) findViewById(R.id.m_bubble_title);
        containerLayout = (RelativeLayout) findViewById(R.id.m_bubble_container);
        circleView = (BubbleCircleView) findViewById(R.id.m_bubble_circle);
        valueView = (AutofitTextView) findViewById(R.id.m_bubble_value);
        unitsView = (TextView) findViewById(R.id.m_bubble_units);

        // The circle-based title size computed in setCircleDiameterPx never goes below this floor.
        minTopTextSizePx = res.getDimensionPixelSize(R.dimen.m_summary_bubble_top_text_min_size);

        minUnitTextSizePx = res.getDimensionPixelSize(R.dimen.m_summary_bubble_unit_text_min_size);
        maxUnitTextSizePx = res.getDimensionPixelSize(R.dimen.m_summary_bubble_unit_text_max_size);

        // animate on touches
        containerLayout.setOnClickListener(new BubbleClickListener(this));
        containerLayout.setOnTouchListener(new BubbleTouchListener(this));

        // handles automatic size changes for the normal mode
        defaultSizeListener = new BubbleTitleSizeListener(this);
        // used while a duration is displayed
        durationSizeListener = new BubbleValuePaddingListener(this);

        // regular text below the value label
        belowValueParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        belowValueParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        belowValueParams.addRule(RelativeLayout.BELOW, R.id.m_bubble_value);
        // The gap between value and units applies only to the regular below-value placement, not
        // to the duration layout.
        belowValueParams.topMargin = res.getDimensionPixelSize(R.dimen.m_bubble_unit_regular_vertical_margin);

        // units aligned to the bottom right of the value when displaying duration
        besideValueParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        besideValueParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.m_bubble_value);
        besideValueParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.m_bubble_value);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitle(@StringRes int resId) {
        titleView.setText(resId);
    }

    public void setColor(int color) {
        titleView.setTextColor(color);
        circleView.setColor(color);
    }

    /**
     * A null or empty list is stored but triggers no rebinding, so the bubble keeps showing
     * whatever it showed before.
     */
    public void setUserActivityValues(@Nullable List<ActivityValue> userActivityValues) {
        this.userActivityValues = userActivityValues;
        if (userActivityValues != null && !userActivityValues.isEmpty()) {
            // When the preference asks for calories first but no entry has the calories key,
            // findCaloriesIndex falls back to index 0.
            setUserActivityIndex(
                    UserAttributes.getInstance().isDisplayCalorieFirst() ? findCaloriesIndex() : 0);
        }
    }

    public void setCircleDiameterPx(int circleDiameterPx) {
        // The shift halves the diameter and truncates odd values, e.g. 101 px gives a radius of
        // 50.
        circleRadiusPx = circleDiameterPx >> 1;
        // The cast forces float division; plain int division would give 0 for any circle narrower
        // than the screen.
        circleWidthRatio = (float) circleDiameterPx / getResources().getDisplayMetrics().widthPixels;

        ViewGroup.LayoutParams containerParams = containerLayout.getLayoutParams();
        // The container is made square so the circle view inside gets equal width and height.
        containerParams.height = circleDiameterPx;
        containerParams.width = circleDiameterPx;
        containerLayout.setLayoutParams(containerParams);

        // set text size of top label
        int topTextSize = Math.max((int) (circleDiameterPx * .1f), minTopTextSizePx);
        // 10% of the diameter, floored at the minimum, e.g. a 300 px circle gives 30 px unless the
        // minimum is larger; the value's maximum size then becomes 35%, i.e. 105 px.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, topTextSize);

        // set max text size of value display
        valueView.setMaxTextSizePx((int) (circleDiameterPx * .35f));

        // The container size and text sizes changed above, so a new layout pass is requested.
        requestLayout();
    }

    public int getCircleRadiusPx() {
        return circleRadiusPx;
    }

    /**
     * The half-width above the circle's center is whichever is wider, the radius or half the
     * measured title.
     */
    public int getMeasuredTopHalfWidth() {
        return Math.max(circleRadiusPx, titleView.getMeasuredWidth()/2);
    }

    /**
     * The record view only widens the lower half when it exists and is not GONE; a hidden record
     * leaves just the radius.
     */
    public int getMeasuredBottomHalfWidth() {
        return recordView == null || recordView.getVisibility() == GONE ?
                circleRadiusPx : Math.max(circleRadiusPx, recordView.getMeasuredWidth()/2);
    }

    /**
     * The title's height plus the radius, i.e. the distance from the top of the title to the
     * circle's center; padding is not included.
     */
    public int getMeasuredTopHalfHeight() {
        return titleView.getMeasuredHeight() + circleRadiusPx;
    }

    public int getMeasuredBottomHalfHeight() {
        // Whatever remains of the total measured height, so padding and any visible record view
        // land in the bottom half.
        return getMeasuredHeight() - getMeasuredTopHalfHeight();
    }

    /**
     * A null record only hides an existing record view; a non-null one inflates the stub on first
     * use and then reuses that view.
     */
    public void setRecord(@Nullable RecordsModel.ActivityRecord activityRecord) {
        if (activityRecord == null) {
            if (recordView != null) {
                recordView.setVisibility(GONE);
            }
        } else {
            if (recordView == null) {
                // inflate
                ViewStub recordStub = (ViewStub) findViewById(R.id.m_bubble_record_stub);
                // A ViewStub can only be inflated once, which is why the resulting view is kept in
                // recordView instead of being looked up again.
                recordView = (RecordView) recordStub.inflate();
            }
            recordView.setRecord(activityRecord);
            recordView.setVisibility(VISIBLE);
        }
    }

    public int getBubbleId() {
        return bubbleId;
    }

    public void setBubbleId(int bubbleId) {
        this.bubbleId = bubbleId;
    }

    public void startCircleAnimation() {
        circleView.startSpinner();
    }

    public void stopCircleAnimation() {
        circleView.stopSpinner();
    }

    public void animateRecordReflection() {
        if (recordView != null) {
            recordView.animateReflection();
        }
    }

    public void playFullBounce() {
        // The bounce amplitude factor z is 1 here and 0.5 for the half bounce.
        playBounce(1);
    }

    public void playHalfBounce() {
        playBounce(0.5f);
    }

    /**
     * The index is stored before the bounds check; an index past the end is logged, and the view
     * keeps its previous content.
     */
    final void setUserActivityIndex(int index) {
        userActivityIndex = index;

        if (userActivityValues == null || userActivityValues.size() <= index) {
            LogHelper.logErrorMessage(logTag, "User activity is null or index not in bound");
            return;
        }

        // get the data to display in bubble view
        ActivityValue activity = userActivityValues.get(index);
        String key = activity.getKey();
        String units = activity.getUnit();
        String value = activity.getValue();

        // handle customized layout
        AutofitTextView.OnTextSizeChangeListener sizeListener = defaultSizeListener;
        RelativeLayout.LayoutParams unitParams = belowValueParams;
        CharSequence valueSequence = value;

        // A percentage of the day shows no units and attaches no size listener.
        if ("percentage_of_day".equals(key)) {
            // percentage of day is displayed without units
            units = null;
            sizeListener = null;
        } else if ("duration".equals(key)) {
            // ensure correct format for duration
            String[] hrMinTokens = value.split(":");
            // Only a value with exactly one colon gets the special layout; anything else falls
            // through with the default listener and units below the value.
            if (hrMinTokens.length == 2) {
                // shrink the separator and the minutes relative to the hours
                int hrLength = hrMinTokens[0].length();
                int minLength = hrMinTokens[1].length();

                SpannableString smaller = new SpannableString(value);
                smaller.setSpan(new RelativeScaleSpan(this, 0.6f), hrLength, hrLength + 1, 0);
                smaller.setSpan(new RelativeScaleSpan(this, 0.5f), hrLength + 1, hrLength + minLength + 1, 0);
                valueSequence = smaller;

                // The duration layout uses the padding-based listener and places the units at the
                // bottom-right of the value instead of below it.
                sizeListener = durationSizeListener;
                unitParams = besideValueParams;
            }
        }

        // assign values dependingon determined configuration
        bindValue(valueSequence, sizeListener, units, unitParams);
    }

    /**
     * Applies a configuration chosen in setUserActivityIndex; the reset steps come first so
     * nothing carries over from the previous binding.
     */
    private void bindValue(CharSequence valueSequence,
                           @Nullable AutofitTextView.OnTextSizeChangeListener sizeListener,
                           @Nullable String unitSequence,
                           RelativeLayout.LayoutParams unitParams) {

        // reset the previous size first with a zero size
        valueView.setTextSize(0f);
        // Padding is zeroed together with the size so the new text starts from a clean state
        // before the listener is swapped.
        valueView.setPadding(0, 0, 0, 0);
        // The listener is swapped before the text changes, so the previous entry's listener is not
        // the one attached when the new text is set.
        valueView.setOnTextSizeChangeListener(sizeListener);
        valueView.setText(valueSequence);

        unitsView.setLayoutParams(unitParams);
        // A null unit string hides the label completely, so it takes no room below or beside the
        // value.
        unitsView.setVisibility(unitSequence == null ? GONE : VISIBLE);
        unitsView.setText(unitSequence);
    }

    /**
     * Maps unit length to a dip size, shorter units getting larger text: 1 char gives 10dip, 2
     * chars 9dip, anything else (including empty) 8dip; the pixel value is truncated, e.g. "km" at
     * density 2.0 gives 18 px; units must not be null.
     */
    int measureUnitTextSize(String units) {
        DisplayMetrics displayMetrics =  getResources().getDisplayMetrics();
        final int unitTextLen = units.length();
        if (unitTextLen == 1) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
        } else if (unitTextLen == 2) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, displayMetrics);
        } else {
            // use the smallest size 8dip
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, displayMetrics);
        }
    }

    /**
     * Scale on both axes and alpha run together for 50 ms; only the scale animators get the shared
     * interpolator, so alpha keeps the default one.
     */
    void playScaleAlpha(float startScale, float endScale, float startAlpha, float endAlpha) {

        final long durationMs = 50L;

        // play animation
        ObjectAnimator obScaleX = ObjectAnimator.ofFloat(this, SCALE_X, startScale, endScale);
        obScaleX.setDuration(durationMs);
        obScaleX.setInterpolator(interpolator);

        ObjectAnimator obScaleY = ObjectAnimator.ofFloat(this, SCALE_Y, startScale, endScale);
        obScaleY.setDuration(durationMs);
        obScaleY.setInterpolator(interpolator);

        ObjectAnimator obAlpha = ObjectAnimator.ofFloat(this, ALPHA, startAlpha, endAlpha);
        obAlpha.setDuration(durationMs);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(obScaleX, obScaleY, obAlpha);
        animatorSet.start();
    }

    /**
     * Four steps of growing, undershooting, overshooting and settling, where z scales the later
     * swings: z=1 goes 0.925→1.075→0.95→1.025→1, and z=0.5 goes 0.925→1.075→0.975→1.0125→1; the
     * first step and its alpha fade-in do not depend on z.
     */
    void playBounce(float z) {

        ObjectAnimator ob0 = ObjectAnimator.ofFloat(this, ALPHA, 0.9f, 1);
        ObjectAnimator ob1 = ObjectAnimator.ofFloat(this, SCALE_X, 0.925f, 1.075f);
        ObjectAnimator ob2 = ObjectAnimator.ofFloat(this, SCALE_Y, 0.925f, 1.075f);

        // moving to 1
        ObjectAnimator ob3 = ObjectAnimator.ofFloat(this, SCALE_X, 1.075f, 1 - 0.05f * z);
        ObjectAnimator ob4 = ObjectAnimator.ofFloat(this, SCALE_Y, 1.075f, 1 - 0.05f * z);

        // moving to 1.025
        ObjectAnimator ob5 = ObjectAnimator.ofFloat(this, SCALE_X, 1 - 0.05f * z, 1 + 0.025f * z);
        ObjectAnimator ob6 = ObjectAnimator.ofFloat(this, SCALE_Y, 1 - 0.05f * z, 1 + 0.025f * z);

        // final step
        ObjectAnimator ob7 = ObjectAnimator.ofFloat(this, SCALE_X, 1 + 0.025f * z, 1);
        ObjectAnimator ob8 = ObjectAnimator.ofFloat(this, SCALE_Y, 1 + 0.025f * z, 1);

        AnimatorSet animatorSet = new AnimatorSet();
        // Each pair starts after the X animator of the step before it, giving a strict sequence;
        // setDuration on the set overrides every child, so each step takes 100 ms and the bounce
        // about 400 ms.
        animatorSet.play(ob2).with(ob1).with(ob0);
        animatorSet.play(ob4).with(ob3).after(ob1);
        animatorSet.play(ob6).with(ob5).after(ob3);
        animatorSet.play(ob8).with(ob7).after(ob5);
        animatorSet.setDuration(100);
        animatorSet.setInterpolator(interpolator);
        animatorSet.start();
    }

    /**
     * Linear scan returning the first entry keyed "calories", or 0 when none matches; the list
     * must be non-null and non-empty, which setUserActivityValues checks before calling.
     */
    private int findCaloriesIndex() {
        final int size = userActivityValues.size();
        for (int i = 0; i < size; i++) {
            if (userActivityValues.get(i).getKey().equals("calories")) {
                return i;
            }
        }
        return 0;
    }
}
