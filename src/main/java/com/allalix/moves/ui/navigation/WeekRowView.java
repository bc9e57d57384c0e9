/*
 * Draws one calendar week as seven equal cells and reports which day the user taps. Callers set
 * the weekday models, an activity type code, an inclusive activity date range and, optionally, a
 * highlighted day with a scale; onDraw reads all of them, so the models and both dates must be set
 * before the first draw. A day inside the range that has a summary gets a circle sized by the
 * summary's scale, or a mixed icon split by walk, run and cycle calories when the code has no
 * ActivityType entry. Any other day shows a placeholder circle for the codes "all" and "wlk", or
 * else its day-of-month number. A tap is placed by the x of the last ACTION_DOWN, saved in onTouch
 * and read in onClick.
 */
package com.allalix.moves.ui.navigation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.allalix.moves.R;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.ui.common.ActivityType;
import com.allalix.moves.ui.model.SummaryModel;
import com.allalix.moves.ui.model.WeekdayModel;

import org.joda.time.DateTime;

public class WeekRowView extends View implements View.OnClickListener, View.OnTouchListener {

    private static final String TAG = LogHelper.tagFor(WeekRowView.class);


    /**
     * scale of the circle to draw for the highlighted day
     */
    private float highlightScale;

    /**
     * X of the most recent ACTION_DOWN; onTouch runs before the view's own click handling, so this
     * is set by the time onClick reads it.
     */
    private float touchX;

    /**
     * One entry per column, indexed 0 to 6; null entries are skipped both when drawing and when
     * tapping, but onDraw indexes the array itself without a null check.
     */
    private WeekdayModel[] weekdayModels;

    private DayTapCallback dayTappedListener;

    /**
     * -1 matches no column, so no day is scaled until setHighlight is called.
     */
    private int highlightedDay = -1;

    /**
     * Looked up in ActivityType.BY_CODE for the circle colour; "all" and "wlk" also turn on
     * placeholder circles for days without activity.
     */
    private String activityType;
    private Rect textBounds = new Rect();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int smallRadius;
    private int bigRadius;
    private int noActivityRadius;
    private int fontSize;
    private int textColor;
    private int inactiveTextColor;
    private int activityColor;

    /**
     * Inclusive bounds: a day counts as active when it is neither before the start nor after the
     * end.
     */
    private DateTime activityStartDate;
    private DateTime activityEndDate;

    public WeekRowView(Context context) {
        super(context);
        Resources res = getResources();
        smallRadius = res.getDimensionPixelSize(R.dimen.m_navigation_week_circle_radius_small);
        bigRadius = res.getDimensionPixelSize(R.dimen.m_navigation_week_circle_radius_big);
        noActivityRadius = res.getDimensionPixelSize(R.dimen.m_navigation_week_no_activity_circle);

        fontSize = res.getDimensionPixelSize(R.dimen.m_navigation_calendar_week_font_size);

        textColor = res.getColor(R.color.m_navigation_calendar_text);
        inactiveTextColor = res.getColor(R.color.m_navigation_calendar_text_inactive);
        activityColor = res.getColor(R.color.m_activity_wlk_color);

        setOnClickListener(this);
        setOnTouchListener(this);
    }

    public void setOnDayTappedListener(DayTapCallback dayTappedListener) {
        this.dayTappedListener = dayTappedListener;
    }

    public void setWeekdayModels(WeekdayModel[] weekdayModels) {
        this.weekdayModels = weekdayModels;
    }

    public void setActivityStartDate(DateTime activityStartDate) {
        this.activityStartDate = activityStartDate;
    }

    public void setActivityEndDate(DateTime activityEndDate) {
        this.activityEndDate = activityEndDate;
    }

    public void setActivityType(String activityType) {
        this.activityType = activityType;
    }

    /**
     * relativeSize multiplies the drawn radius of that day; a value below 1 also hides the day
     * number when no circle is drawn there. invalidate schedules a redraw so the change shows at
     * once.
     */
    public void setHighlight(int highlightedDay, float relativeSize) {
        this.highlightedDay = highlightedDay;
        this.highlightScale = relativeSize;
        invalidate();
    }

    @Override
    public void onClick(View v) {

        if(dayTappedListener != null && weekdayModels != null) {
            int width = getWidth();
            // The cast binds to touchX only, and the result is integer division: width 700 gives
            // cells of 100, so a tap at x 250 maps to day 2; with width 703 a tap at x 702 gives
            // 7, which the range check below rejects.
            int day = (int) touchX/(width/7);

            if(day >= 0 && day <= 6 && weekdayModels[day] != null) {
                DateTime dateTime = weekdayModels[day].dateTime;

                if(dateTime != null) {
                    dayTappedListener.onDayTapped(dateTime);
                }
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {

        if(e.getAction() == MotionEvent.ACTION_DOWN) {
            touchX = e.getX();
        }
        // Returning false leaves the event unconsumed, so the normal click handling still runs and
        // calls onClick.
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = getResources().getDimensionPixelSize(R.dimen.m_navigation_calendar_week_height);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Resources res = getResources();

        ActivityType type = ActivityType.BY_CODE.get(activityType);

        boolean drawNoActivityCircles = "all".equals(activityType) ||
                "wlk".equals(activityType);

        int height = getHeight();
        // Integer division; any remainder pixels are left unused at the right edge.
        int cellWidth = getWidth()/7;

        // Vertical centre of the row, shared by circles and text.
        int y = height >> 1;

        // iterate over the days of the week
        // if any activity is present draw the relative size
        // otherwise draw a placeholder circle or the day of month
        for (int day = 0; day < 7; day++) {

            WeekdayModel weekdayModel = weekdayModels[day];

            if(weekdayModel == null) {
                continue;
            }

            DateTime dateTime = weekdayModel.dateTime;
            // Centre of the column: with cellWidth 100, day 2 gives 200 + 50 = 250.
            int x = (cellWidth*day) + (cellWidth>>1);
            boolean drawnActivity = false;
            SummaryModel summaryModel = weekdayModel.summaryModel;

            if(summaryModel != null && !dateTime.isBefore(activityStartDate)
                    && !dateTime.isAfter(activityEndDate)) {

                if(type != null) {
                    paint.setColor(res.getColor(type.colorRes));
                }

                // The scale for the selected type; a negative value means nothing is drawn for
                // activity on this day.
                float relativeSize = summaryModel.getActivityScaleByValue(activityType);

                float walkActivityCalories = (float) summaryModel
                        .getActivityCalorieEstimation("wlk");

                float runActivityCalories = (float) summaryModel
                        .getActivityCalorieEstimation("run");

                float cycleActivityCalories = (float) summaryModel
                        .getActivityCalorieEstimation("cyc");

                float total = walkActivityCalories + runActivityCalories + cycleActivityCalories;

                // A negative scale, or for the mixed icon no walk, run and cycle calories (none
                // without the user's details), falls through to the placeholder or the number.
                if(relativeSize >= 0 && (type != null || total > 0)) {

                    // Interpolates between the small and big radii and truncates: small 10, big 30
                    // and scale 0.5 give 20 * 0.5 + 10 = 20.
                    int radius = (int) (((float) (bigRadius - smallRadius)) * relativeSize + smallRadius);

                    if(day == highlightedDay) {
                        // Compound assignment casts the product back to int, so 20 with scale 1.5
                        // becomes 30, and 0.99 of 20 becomes 19.
                        radius *= highlightScale;
                    }

                    if(type != null) {
                        canvas.drawCircle(x, y, radius, paint);
                        drawnActivity = true;
                    }
                    else {
                        // This branch is reached only with total > 0, so the three fractions sum
                        // to 1: walk 300, run 100 and cycle 0 give 0.75, 0.25 and 0.
                        ActivityIconRenderer.drawActivityIcon(canvas, res, x, y, radius,
                                walkActivityCalories / total,
                                runActivityCalories / total,
                                cycleActivityCalories / total);
                        drawnActivity = true;
                    }
                }
            }

            // Days in range with nothing drawn get the fixed-size placeholder in the walk colour,
            // but only for the "all" and "wlk" codes.
            if (!drawnActivity && drawNoActivityCircles && !dateTime.isBefore(activityStartDate)
                    && !dateTime.isAfter(activityEndDate)) {

                int radius = noActivityRadius;

                if (day == highlightedDay) {
                    radius *= highlightScale;
                }

                paint.setColor(activityColor);
                canvas.drawCircle(x, y, radius, paint);
            }
            else if (!drawnActivity && (highlightedDay != day || !(highlightScale < 1))) {

                // the day number is hidden while the highlighted day is scaled down
                paint.setTextSize(fontSize);
                paint.setTextAlign(Paint.Align.CENTER);
                // Days outside the inclusive range are drawn in the inactive colour.
                paint.setColor((dateTime.isBefore(activityStartDate) || activityEndDate.isBefore(dateTime)) ?
                        inactiveTextColor : textColor);

                String text = Integer.toString(dateTime.getDayOfMonth());
                paint.getTextBounds(text, 0, text.length(), textBounds);
                // Text is drawn from its baseline, so half the measured text height is added to y
                // to centre the digits vertically in the row.
                canvas.drawText(text, x, textBounds.height()/2 + y, paint);
            }
        }
    }
}
