/*
 * Feeds a list view with storyline segments, binding each real segment through one shared binder
 * and optionally showing a loading row at the end. The loading row is a single shared sentinel
 * appended to the caller's own list, and it is detected by reference on the last element.
 * showLoadingIndicator appends it and hideLoadingIndicator removes it. setSegments re-adds it to a
 * replacement list when a sticky spinner was requested. View types split on the same sentinel, so
 * recycled loading rows and storyline views never mix.
 */
package com.allalix.moves.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.allalix.moves.AppFlags;
import com.allalix.moves.R;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.place.PlaceResolver;
import com.allalix.moves.ui.model.StorylineItemModel;
import com.allalix.moves.ui.storyline.ItemState;
import com.allalix.moves.ui.storyline.StorylineItemBinder;
import com.allalix.moves.ui.storyline.StorylineItemView;

import java.util.ArrayList;
import java.util.Date;

public class SegmentsAdapter extends BaseAdapter {

    private static final String TAG = LogHelper.tagFor(SegmentsAdapter.class);
    private static final boolean LOCAL_LOGD = AppFlags.debugMode;

    /**
     * Compared by identity only and shared by all instances, so the same object may sit in several
     * lists.
     */
    private static final StorylineItemModel LOADING_PLACEHOLDER = new StorylineItemModel();

    /**
     * Held by reference: adding or removing the sentinel changes the caller's list, and
     * getSegments returns it with any sentinel still at the end.
     */
    private ArrayList<StorylineItemModel> mSegments;
    private Context mContext;
    private Date mTargetDate;
    private LayoutInflater mInflater;
    private StorylineItemBinder mStorylineItemController;
    /**
     * When true, the next setSegments appends the sentinel to the new list and then clears this
     * flag; hideLoadingIndicator clears it too.
     */
    private boolean mStickySpinner;

    public static final int FOURSQUARE_ICON_SIZE_DIP = 44;
    public static final int FACEBOOK_ICON_SIZE_DIP = 24;

    public SegmentsAdapter(Context context, ArrayList<StorylineItemModel> segments,
            Date targetDate, PlaceResolver placeResolver, LruCache<Object, Bitmap> bitmapCache) {

        mStorylineItemController = new StorylineItemBinder(
                context, targetDate, placeResolver, bitmapCache);
        mSegments = segments;
        mInflater = LayoutInflater.from(context);
        mContext = context;
        mTargetDate = targetDate;

        TypedValue outValue = new TypedValue();
        mContext.getTheme().resolveAttribute(R.attr.selectableItemBackground, outValue, true);
    }

    public void showLoadingIndicator(boolean stickySpinner) {
        showLoadingIndicator(true, stickySpinner);
    }

    /**
     * Appends only to a non-empty list not already ending with the sentinel, so repeated calls add
     * at most one row and an empty list gets none. The sticky flag is stored even when nothing is
     * appended.
     */
    public void showLoadingIndicator(boolean notify, boolean stickySpinner) {
        mStickySpinner = stickySpinner;
        if (null != mSegments && !mSegments.isEmpty()
                && mSegments.get(mSegments.size()-1) != LOADING_PLACEHOLDER) {

            if (LOCAL_LOGD) {
                LogHelper.logDebug(TAG, "showing loading indicator, targetDate: " + mTargetDate);
            }
            mSegments.add(LOADING_PLACEHOLDER);
            if (notify) {
                notifyDataSetChanged();
            }
        } else {

            if (LOCAL_LOGD) {
                LogHelper.logDebug(TAG, "not showing loading indicator since there are no segments "
                        + "or alreadyshowing, targetDate: " + mTargetDate
                        + ", segments" + mSegments);
            }
        }
    }

    public void hideLoadingIndicator() {

        if (LOCAL_LOGD) {
            try {
                // The try keeps a failure while building the debug text from stopping the removal
                // below.
                LogHelper.logDebug(TAG, "hiding loading indicator, mTargetDate: " + mTargetDate
                        + ", num segments: "
                        + (mSegments != null ? mSegments.size() : 0)
                        + ", last segment is spinner: "
                        + (mSegments != null && !mSegments.isEmpty()
                                ? mSegments.get(mSegments.size()-1) == LOADING_PLACEHOLDER
                                        : false));
            } catch (Exception e) {
                LogHelper.logError(TAG, "error while debugging hideLoadingIndicator", e);
            }
        }

        if (hasLoadingIndicator()) {
            // The sentinel is always last when present, so removing the final index never drops a
            // real segment.
            mSegments.remove(mSegments.size()-1);
            mStickySpinner = false;
            notifyDataSetChanged();
        } else {

            if (LOCAL_LOGD) {
                LogHelper.logDebug(TAG, "no loading indicator to hide, " + mTargetDate);
            }
        }
    }

    private boolean hasLoadingIndicator() {
        return (null != mSegments && !mSegments.isEmpty()
                && mSegments.get(mSegments.size()-1) == LOADING_PLACEHOLDER);
    }

    public void setSegments(ArrayList<StorylineItemModel> segments) {
        mSegments = segments;
        // Passes notify false because the single notifyDataSetChanged below covers both the swap
        // and the added row; an empty or null list gets no row, yet the flag is still cleared.
        if (mStickySpinner) {
            showLoadingIndicator(false, mStickySpinner);
            mStickySpinner = false;
        }
        notifyDataSetChanged();
    }

    public ArrayList<StorylineItemModel> getSegments() {
        return mSegments;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {

        boolean result = false;

        if (mSegments != null && position >= 0 && position < getCount()) {

            final StorylineItemModel segment = mSegments.get(position);

            if (segment != LOADING_PLACEHOLDER) {

                String itemType = segment.segmentType;

                // A place needs a location and a move needs at least two track points; a one-point
                // move or any other type stays disabled.
                if (("place".equals(itemType) && segment.place != null && segment.place.location != null)
                        || ("move".equals(itemType) && segment.track != null && segment.track.size() > 1)) {

                    result = true;

                }
            }
        }

        return result;
    }

    @Override
    public View getView(int position, View recycledView, ViewGroup parent) {

        final StorylineItemModel segment = mSegments.get(position);

        View result;

        // Matching view types mean a recycled view here is always a loading row, which needs no
        // binding.
        if (segment == LOADING_PLACEHOLDER) {
            if (recycledView == null) {
                result = mInflater.inflate(R.layout.m_snippet_segment_list_item_loading, parent, false);
            } else {
                result = recycledView;
            }


        } else {


            final ItemState tag;
            if (recycledView == null) {
                final StorylineItemView view = new StorylineItemView(mContext);
                tag = new ItemState(view);
                view.setTag(tag);
            } else {
                tag = (ItemState) recycledView.getTag();
            }

            // Position is stored before binding so the state records which row the view now shows.
            tag.position = position;

            mStorylineItemController.bindItem(tag, segment);

            result = tag.itemView;

        }

        return result;
    }

    @Override
    public Object getItem(int position) {
        return mSegments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return mSegments != null ? mSegments.size() : 0;
    }

    @Override
    public int getViewTypeCount() {
        // Type 1 is the loading row and type 0 a storyline item, as getItemViewType returns.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return mSegments.get(position) == LOADING_PLACEHOLDER ? 1 : 0;
    }

}
