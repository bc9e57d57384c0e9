/*
 * Builds and recycles the bubble views for a day's summary and inferred activities, and passes
 * records, step counts and animations on to them. Each update first returns its own group's
 * bubbles to a spare pool. It then takes bubbles from that pool, or creates new ones, for each
 * activity it shows, binds title, colour, values and size, and hands the combined list to the
 * bubble layout. allBubbles holds both groups, and bubblesByType maps each activity type to its
 * latest bubble for direct lookups.
 */
package com.allalix.moves.ui.summary;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.Nullable;

import com.allalix.moves.ProfileStore;
import com.allalix.moves.ui.common.ActivityType;
import com.allalix.moves.ui.model.InferredSummaryModel;
import com.allalix.moves.ui.model.RecordsModel;
import com.allalix.moves.ui.model.SummaryModel;
import com.allalix.moves.ui.model.UserActivityModel;
import com.allalix.moves.util.MeasureUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manages the bubble views in the summary pages
 */
public class SummaryBubbleManager {
    /**
     * Only these activity types get a bubble from the summary model; inferred activities are not
     * filtered by this set.
     */
    public static final Set<ActivityType> CHARTED_TYPES = new HashSet<>();

    static {
        CHARTED_TYPES.add(ActivityType.WALKING);
        CHARTED_TYPES.add(ActivityType.RUNNING);
        CHARTED_TYPES.add(ActivityType.CYCLING);
        CHARTED_TYPES.add(ActivityType.CALORIE);
    }

    @Nullable
    private SummaryModel summaryModel;
    @Nullable
    private InferredSummaryModel inferredModel;

    /**
     * Pool of detached bubbles that is reused before any new view is created.
     */
    private final List<BubbleView> spareBubbles = new ArrayList<>();
    private final List<BubbleView> summaryBubbles = new ArrayList<>();
    private final List<BubbleView> inferredBubbles = new ArrayList<>();
    /**
     * Union of summaryBubbles and inferredBubbles in the order they were added; this is the list
     * the layout receives.
     */
    private final List<BubbleView> allBubbles = new ArrayList<>();
    /**
     * When a type appears in both groups, the bubble created later holds the entry.
     */
    private final Map<ActivityType, BubbleView> bubblesByType = new HashMap<>();

    private BubbleLayout bubbleLayout;
    private ProfileStore settings;
    private Context context;
    private Resources resources;

    private int minBubbleSize;
    private int maxBubbleSize;

    public SummaryBubbleManager(Context context, BubbleLayout bubbleLayout) {
        this.settings = ProfileStore.getInstance();
        this.bubbleLayout = bubbleLayout;
        this.context = context;
        resources = this.context.getResources();
        // bubble sizes scale with the screen width
        int screenWidth = resources.getDisplayMetrics().widthPixels;
        // On a 1080px-wide screen: min 248px, max 345px.
        minBubbleSize = (int)(screenWidth * 0.23f);
        maxBubbleSize = (int)(screenWidth * 0.32f);
    }

    public void updateSummary(@Nullable SummaryModel summary) {
        // remove the summary cause we're going to re-add it
        recycleBubbles(summaryBubbles);
        summaryModel = summary;
        // A null summary leaves only the inferred bubbles on screen.
        if(summaryModel == null) {
            bubbleLayout.setBubbleViews(allBubbles);
        }
        else {
            MeasureUnit unitSystem = settings.getUnitSystem();
            for (UserActivityModel activity : summaryModel.activities) {
                // BY_CODE may return null for an unknown code; CHARTED_TYPES never contains null,
                // so such entries are skipped.
                ActivityType type = ActivityType.BY_CODE.get(activity.activity);
                if(CHARTED_TYPES.contains(type)) {
                    bindBubble(createBubble(type, summaryBubbles), activity, type, unitSystem);
                }
            }
            bubbleLayout.setBubbleViews(allBubbles);
        }
    }

    public void updateInferred(@Nullable InferredSummaryModel inferred) {
        // remove the existing inferred models (if any) because we're just about to re-add them
        recycleBubbles(inferredBubbles);
        inferredModel = inferred;
        if(inferredModel == null) {
            bubbleLayout.setBubbleViews(allBubbles);
        }
        else {
            MeasureUnit unitSystem = settings.getUnitSystem();
            for (UserActivityModel activity : inferredModel.getUserActivityModels()) {
                // don't display 0 values
                if(activity.duration.doubleValue() != 0.0) {
                    // Every inferred activity with a non-zero duration gets a bubble, whether or
                    // not its type is in CHARTED_TYPES.
                    ActivityType type = ActivityType.BY_CODE.get(activity.activity);
                    bindBubble(createBubble(type, inferredBubbles), activity, type, unitSystem);
                }
            }
            bubbleLayout.setBubbleViews(allBubbles);
        }
    }

    @Nullable
    public SummaryModel getSummaryModel() {
        return summaryModel;
    }

    public List<BubbleView> getBubbles() {
        // Returns a copy, so callers can sort or change it without affecting the managed list.
        return new ArrayList<>(allBubbles);
    }

    public void updateRecord(RecordsModel.ActivityRecord record) {
        // Records for unknown codes, or for types that have no current bubble, are ignored.
        ActivityType type = ActivityType.BY_CODE.get(record.activity);
        if(type != null) {
            BubbleView bubble = bubblesByType.get(type);
            if (bubble != null) {
                bubble.setRecord(record);
            }
        }
    }

    public void clearRecords() {
        // Passing null clears the record on every bubble in both groups.
        for(BubbleView bubble : allBubbles) {
            bubble.setRecord(null);
        }
    }

    public void updateWalkingSteps(long cachedSteps) {
        if(summaryModel != null) {
            // Stores the count on the model first, so the rebind below recomputes the bubble's
            // values from the updated model.
            UserActivityModel walking = summaryModel.getActivityByType("wlk");
            BubbleView walkingBubble = bubblesByType.get(ActivityType.WALKING);
            // Nothing happens if either the walking entry or its bubble is missing.
            if (walkingBubble != null && walking != null) {
                walking.cachedSteps = cachedSteps;
                bindBubble(walkingBubble, walking, ActivityType.WALKING, settings.getUnitSystem());
            }
        }
    }

    public void pulseAll() {
        for (BubbleView v : allBubbles) {
            v.playFullBounce();
        }
    }

    public void pulseWalking() {
        BubbleView walkingBubble = bubblesByType.get(ActivityType.WALKING);
        if (walkingBubble != null) {
            walkingBubble.playFullBounce();
        }
    }

    public void stopAll() {
        for (BubbleView bubble : allBubbles) {
            bubble.animateRecordReflection();
        }
    }

    public void startAll() {
        for (BubbleView bubble : allBubbles) {
            bubble.startCircleAnimation();
        }
    }

    public void finishAll() {
        for (BubbleView bubble : allBubbles) {
            bubble.stopCircleAnimation();
        }
    }

    private int radiusForScale(float scale) {
        // The result is passed to setCircleDiameterPx. With min 248 and max 345, a scale of 0.5
        // gives 248 + (int)172.5 = 420, and a scale of 0 gives the minimum.
        return minBubbleSize + (int) (maxBubbleSize * scale);
    }

    private BubbleView createBubble(ActivityType type, List<BubbleView> list) {
        // get a bubble from the pool or create one
        BubbleView bubble = obtainBubble();
        // Registered in both its group list and allBubbles so that recycleBubbles can find it
        // later.
        list.add(bubble);
        allBubbles.add(bubble);
        // store this bubble so we can easily access it below by type
        bubblesByType.put(type, bubble);
        return  bubble;
    }

    private void bindBubble(BubbleView bubble, UserActivityModel activity, ActivityType type,
                            MeasureUnit units) {
        bubble.setTitle(type.titleRes);
        bubble.setColor(resources.getColor(type.colorRes));
        bubble.setUserActivityValues(activity.getUserActivityValues(resources, units));
        bubble.setCircleDiameterPx(radiusForScale(activity.getActivityScale()));
        // The id is the type's index, which BubbleRadiusComparator uses as its tie-breaker.
        bubble.setBubbleId(type.index);
    }

    private BubbleView obtainBubble() {
        // Taking from the end of the pool avoids shifting the list.
        return spareBubbles.isEmpty() ? new BubbleView(context)
                : spareBubbles.remove(spareBubbles.size() - 1);
    }

    private void recycleBubbles(List<BubbleView> bubbles) {
        for (BubbleView bubble : bubbles) {
            allBubbles.remove(bubble);
            // remove if it contains this bubble, ideally there is only one entry per BubbleView
            bubblesByType.values().remove(bubble);
            // Returned to the pool still holding its old content; bindBubble overwrites title,
            // colour, values, size and id when it is reused.
            spareBubbles.add(bubble);
        }
        // Cleared after the loop, because the list cannot be modified while it is being iterated.
        bubbles.clear();
        // Pushes the shortened list to the layout at once, so an update with a null model still
        // removes the old bubbles.
        bubbleLayout.setBubbleViews(allBubbles);

    }
}
