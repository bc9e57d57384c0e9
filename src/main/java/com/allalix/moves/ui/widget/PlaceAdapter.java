/*
 * Backs a sectioned Android list for choosing a place: it holds an ordered list of entries
 * (section headers, places, a row echoing the user's typed text, and loading spinners), maps each
 * to one of four row layouts, and lets a Filter narrow the rows by title. init lays out a nearby
 * section, with an optional home template, followed by a Foursquare section, and each section
 * holds a spinner. The add methods later swap a spinner for results passed in, and the stop
 * methods hide a spinner that is still showing. Structural changes take mLock because the filter
 * copies the lists on a worker thread, and once a filter has run, most changes are written to the
 * unfiltered copy. In edit mode, template places and places with an id get edit and delete buttons
 * that report to an OnEditActionListener.
 */
package com.allalix.moves.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.allalix.moves.AppFlags;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.R;
import com.allalix.moves.base.SafeHandler;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.ui.model.PlaceModel;

import java.util.ArrayList;
import java.util.Iterator;

public class PlaceAdapter extends BaseAdapter implements Filterable {

    static final String TAG = LogHelper.tagFor(PlaceAdapter.class);
    /**
     * Gates verbose debug logging throughout the adapter and its filter.
     */
    final static boolean LOCAL_LOGD = AppFlags.debugMode;

    /**
     * These row types double as the view type ids returned by getItemViewType; ListView needs
     * those ids to lie in 0 to getViewTypeCount()-1, so they must stay 0 to 3.
     */
    public static final int ITEM_TYPE_HEADER = 0;
    public static final int ITEM_TYPE_PLACE = 1;
    public static final int ITEM_TYPE_USER_TEXT = 2;
    public static final int ITEM_TYPE_SPINNER = 3;

    /**
     * Action codes stored in the edit and delete buttons' tags and passed to
     * OnEditActionListener.onActionSelected.
     */
    public static final int ACTION_EDIT = 1;
    public static final int ACTION_DELETE = 2;

    /**
     * Single reused row showing the user's typed text; setUserTextEntry inserts or removes this
     * same object at the top, and list lookups find it by identity.
     */
    private Entry mUserEntry;

    /**
     * Spinner rows are kept as fields so the add methods can remove them by identity and the stop
     * methods can flip their token even after removal.
     */
    private Entry mFoursquareSpinner;

    private Entry mNearbySpinner;

    /**
     * Rows the ListView currently shows; publishResults replaces this reference with the filtered
     * list, so read the field fresh rather than caching it.
     */
    ArrayList<Entry> mPlaces;

    /**
     * Insert index for nearby results, the slot just after the nearby header, the user text row
     * and the templates; init, setUserTextEntry and removeNearbyPlacesHeader keep it in step
     * whenever a row is added or removed above it.
     */
    private int mLastMovesPlacePos;

    /**
     * Kept so removeNearbyPlacesHeader can drop this exact header when there are no nearby results
     * and no templates.
     */
    private Entry mNearbyHeader;

    private PlaceFilter mFilter;

    private LayoutInflater mInflater;

    // Copy of the unfiltered entries, created once a filter has been applied.
    ArrayList<Entry> mOriginalPlaces;

    // used to access app wide settings
    private ProfileStore mSettings;
    private Resources mResources;
    private ImageLoader mImageLoader;

    /**
     * Size of the last batch given to an add method; addFBPlaces writes mNumFoursquarePlaces too.
     */
    private int mNumFoursquarePlaces;
    private int mNumNearbyPlaces;

    /**
     * Count of template rows added by init; addNearbyPlaces keeps the nearby header while this is
     * non-zero, even with no results.
     */
    private int mNumTemplates;

    /**
     * Guards structural changes to mPlaces and mOriginalPlaces, which the filter copies on its
     * worker thread.
     */
    final Object mLock = new Object();

    /**
     * String resource id shown as the Foursquare header's subtitle.
     */
    private int mSubtitleId;

    /**
     * Place whose row is drawn checked, compared with isSame in getView; setSelectedPlace does not
     * notify, so the check shows on the next redraw.
     */
    private PlaceModel mSelectedPlace;

    /**
     * Used by stopSpinnerDelayed to run a spinner stop after a delay.
     */
    private final SafeHandler mHandler = new SafeHandler();

    /**
     * When true, getView shows edit and delete buttons on rows whose place is a template or has an
     * id.
     */
    private boolean mEditMode = false;

    OnEditActionListener mOnActionListener;

    /**
     * Only builds the reusable rows and caches resources; the list stays empty until init is
     * called.
     */
    public PlaceAdapter(Context context, ImageLoader imageLoader, int subtitleId) {

        // The user text row starts with no title; setUserTextEntry fills it before inserting it.
        mUserEntry = Entry.userText(null);
        mFoursquareSpinner = Entry.spinner();
        mNearbySpinner = Entry.spinner();

        mInflater = LayoutInflater.from(context);
        mPlaces = new ArrayList<Entry>();
        mSettings = ProfileStore.getInstance();
        mResources = context.getResources();
        mImageLoader = imageLoader;
        mSubtitleId = subtitleId;
    }

    /**
     * Rebuilds the list from scratch. Example with the home template: size is 1 after it is added,
     * so mLastMovesPlacePos is 2, and the final order is nearby header, home, nearby spinner,
     * Foursquare header, Foursquare spinner; index 2 is the nearby spinner's slot, which
     * addNearbyPlaces empties before inserting there.
     */
    public void init() {

        clear();
        mNumTemplates = 0;

        final ArrayList<Entry> entries = getAllEntries();

        // The home template is offered only while fewer than 20 places are named and home is not
        // among the selected template places.
        if (mSettings.getCountNamedPlaces() < 20 && !mSettings.getSelectedTemplatePlaces().contains("home")) {

            // add home template in case not set yet and less than 20 named places
            entries.add(new Entry(PlaceAdapter.ITEM_TYPE_PLACE, new PlaceModel(-1L, "home",
                    mResources.getString(R.string.m_place_names_template_home)), mResources
                    .getDrawable(R.drawable.m_ic_marker_home_light)));

            mNumTemplates++;
        }

        final int size = entries.size();

        // nearby places go after the templates and the header inserted at the top below
        mLastMovesPlacePos = size + 1;

        // add spinner place holder before fq and move places get added
        mNearbySpinner.token = true;
        mFoursquareSpinner.token = true;

        // Both spinners were reset to running just above because the same objects are reused, and
        // an earlier stop call leaves their token false.
        entries.add(mNearbySpinner);

        // add foursquare header with subtitle and spinner
        entries.add(Entry.header(mResources.getString(R.string.m_place_names_header_foursquare),
                mResources.getString(mSubtitleId)));

        entries.add(mFoursquareSpinner);

        // add nearby header
        mNearbyHeader = Entry.header(size > 0 ? mResources
                .getString(R.string.m_place_names_header_suggestions) : mResources
                .getString(R.string.m_place_names_header_your_nearby_places));

        // Inserted last, at index 0, so size above counted only templates; the title reads as
        // suggestions when a template exists and as your nearby places otherwise.
        entries.add(0, mNearbyHeader);

        // force refreshing the view after data got added
        notifyDataSetChanged();
    }

    public void setOnActionListener(OnEditActionListener listener) {
        mOnActionListener = listener;
    }

    /**
     * Created lazily and reused, so filtering always goes through one instance bound to this
     * adapter.
     */
    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new PlaceFilter(this);
        }
        return mFilter;
    }

    /**
     * Scans the unfiltered rows in order and returns the place of the first one model isSame
     * matches, or null; header, spinner and user text rows hand a null place to isSame.
     */
    public PlaceModel matchFirst(PlaceModel model) {
        ArrayList<Entry> places = getAllEntries();
        final int size = places.size();
        for (int i = 0; i < size; i++) {
            PlaceModel place = places.get(i).place;

            if (model.isSame(place)) {
                if (LOCAL_LOGD) {
                    LogHelper.logDebug(TAG, "found match for place " + model + " at index: " + i + ": " + place);
                }
                return place;
            }
        }
        return null;
    }

    /**
     * Flips edit mode and redraws so the buttons appear or disappear; returns the new state.
     */
    public boolean toggleEditMode() {
        mEditMode = !mEditMode;
        notifyDataSetChanged();
        return mEditMode;
    }

    /**
     * Redraws only when the mode actually changes.
     */
    public void setEditMode(boolean editMode) {
        if (mEditMode != editMode) {
            mEditMode = editMode;
            notifyDataSetChanged();
        }
    }

    public boolean isEditMode() {
        return mEditMode;
    }

    /**
     * Returns the unfiltered copy once a filter has created it, else the visible list; writing
     * there lets later filter passes see the change.
     */
    private ArrayList<Entry> getAllEntries() {
        return mOriginalPlaces != null ? mOriginalPlaces : mPlaces;
    }

    public void setSelectedPlace(PlaceModel selectedPlace) {
        mSelectedPlace = selectedPlace;
    }

    /**
     * Removes the first place row whose place isSame model from the unfiltered list and, when a
     * filter is active, the same Entry object from the visible list too. Returns whether a row
     * went; redraws only if notify is set, so several removals can share one redraw.
     */
    public boolean removePlace(PlaceModel model, boolean notify) {

        boolean removed = false;

        synchronized (mLock) {

            final boolean restoreOriginal = mOriginalPlaces != null;

            ArrayList<Entry> places = restoreOriginal ? mOriginalPlaces : mPlaces;

            final int size = places.size();
            int index = -1;

            for (int i = 0; i < size; i++) {
                Entry entry = places.get(i);
                if (entry.type == PlaceAdapter.ITEM_TYPE_PLACE && entry.place.isSame(model)) {
                    index = i;
                    break;
                }
            }

            if (index != -1) {
                Entry removedPlace = places.remove(index);
                if (restoreOriginal) {
                    mPlaces.remove(removedPlace);
                }
                removed = true;
            }
        }

        if (removed && notify) {
            notifyDataSetChanged();
        }

        return removed;
    }

    /**
     * Swaps the model into the first matching place row and updates its title to the new name.
     * Filtered and unfiltered lists hold the same Entry objects, so the visible row changes too;
     * logs a warning when nothing matches.
     */
    public void updatePlace(PlaceModel model) {

        ArrayList<Entry> places = getAllEntries();

        final int size = places.size();
        for (int i = 0; i < size; i++) {
            Entry entry = places.get(i);
            if (entry.type == ITEM_TYPE_PLACE) {
                if (entry.place.isSame(model)) {
                    entry.place = model;
                    entry.title = model.name;
                    notifyDataSetChanged();
                    return;
                }
            }
        }
        LogHelper.logWarning(TAG, "could not find any items to update matching given model: " + model);
    }

    /**
     * Replaces the nearby spinner with results at mLastMovesPlacePos. The spinner must be removed
     * first, because that index was its slot: with the header and one template, index 2 held the
     * spinner, and the results then start at 2, just before the Foursquare header. An empty batch
     * leaves the header alone, and drops it too when no template is present.
     */
    public void addNearbyPlaces(final ArrayList<Entry> places) {

        synchronized (mLock) {
            final ArrayList<Entry> entries = getAllEntries();

            // remove spinner
            entries.remove(mNearbySpinner);

            if (places.isEmpty()) {
                mNumNearbyPlaces = 0;

                // remove header if no templates are there
                if (mNumTemplates == 0) {
                    removeNearbyPlacesHeader();
                }

            } else {
                // add new moves place results
                entries.addAll(mLastMovesPlacePos, places);
                mNumNearbyPlaces = places.size();
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Decrements the insert index only if the header was present, since it sat above that index.
     */
    private void removeNearbyPlacesHeader() {
        final ArrayList<Entry> entries = getAllEntries();
        if (entries.remove(mNearbyHeader)) {
            mLastMovesPlacePos--;
        }
    }

    /**
     * Defaults to replacing earlier id-less Facebook results.
     */
    public void addFBPlaces(ArrayList<Entry> places) {
        addFBPlaces(places, true);
    }

    /**
     * Drops earlier id-less Facebook places when asked, removes the Foursquare spinner, then
     * appends the batch at the end of the list. The spinner and count are shared with
     * addFoursquarePlaces, so both sources fill the same bottom section.
     */
    public void addFBPlaces(final ArrayList<Entry> places, boolean removePrevious) {

        if (LOCAL_LOGD) {
            LogHelper.logDebug(TAG, "adding " + places.size() + " fq places, removePrevious: " + removePrevious);
        }

        synchronized (mLock) {
            final ArrayList<Entry> entries = getAllEntries();

            if (removePrevious) {
                deleteFBPlaces(entries);
            }

            // remove spinner
            entries.remove(mFoursquareSpinner);

            // add new fb place results
            entries.addAll(places);

            mNumFoursquarePlaces = places.size();
        }
        notifyDataSetChanged();
    }

    public void addFoursquarePlaces(final ArrayList<Entry> places) {
        addFoursquarePlaces(places, true);
    }

    /**
     * Same flow as addFBPlaces but drops id-less Foursquare places; places with an id stay across
     * refreshes.
     */
    public void addFoursquarePlaces(final ArrayList<Entry> places, boolean removePrevious) {

        if (LOCAL_LOGD) {
            LogHelper.logDebug(TAG, "adding " + places.size() + " fq places, removePrevious: " + removePrevious);
        }

        synchronized (mLock) {
            final ArrayList<Entry> entries = getAllEntries();

            if (removePrevious) {
                deleteFoursquarePlaces(entries);
            }

            // remove spinner
            entries.remove(mFoursquareSpinner);

            // add new foursquare place results
            entries.addAll(places);

            mNumFoursquarePlaces = places.size();
        }
        notifyDataSetChanged();
    }

    public int getCountNearbyPlaces() {
        return mNumNearbyPlaces;
    }

    public int getCountFoursquarePlaces() {
        return mNumFoursquarePlaces;
    }

    /**
     * Removing through the iterator avoids a ConcurrentModificationException while deleting during
     * the scan.
     */
    private void deleteFoursquarePlaces(ArrayList<Entry> entries) {
        final Iterator<Entry> it = entries.iterator();
        while (it.hasNext()) {
            Entry entry = it.next();
            if (entry.type == ITEM_TYPE_PLACE) {
                if (entry.place.isFoursquare() && !entry.place.hasId()) {
                    // remove places that don't have an id
                    it.remove();
                }
            }
        }
    }

    private void deleteFBPlaces(ArrayList<Entry> entries) {

        final Iterator<Entry> it = entries.iterator();
        while (it.hasNext()) {
            Entry entry = it.next();
            if (entry.type == ITEM_TYPE_PLACE) {

                if (entry.place.isFB() && !entry.place.hasId()) {
                    // remove places that don't have an id
                    it.remove();
                }
            }
        }
    }

    /**
     * Marks the spinner stopped so getView hides it, later through mHandler for a positive delay
     * and at once otherwise. It works whether or not the spinner row is still in the list.
     */
    private void stopSpinnerDelayed(final Entry spinner, long delayMillis) {
        if (delayMillis > 0) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    spinner.token = false;
                    notifyDataSetChanged();
                }
            }, delayMillis);
        } else {
            spinner.token = false;
            notifyDataSetChanged();
        }
    }

    public void stopFoursquareSpinner(long delayMillis) {
        stopSpinnerDelayed(mFoursquareSpinner, delayMillis);
    }

    public void stopNearbySpinner(long delayMillis) {
        stopSpinnerDelayed(mNearbySpinner, delayMillis);
    }

    /**
     * Wraps a place as a place row with the empty marker icon; it appears only once a caller
     * passes it to an add method.
     */
    public Entry createPlaceEntry(PlaceModel model) {
        Entry entry = new Entry(ITEM_TYPE_PLACE, model, mResources
                .getDrawable(R.drawable.m_ic_marker_empty));
        return entry;
    }

    /**
     * Empties both lists under the lock without notifying; init calls this before rebuilding.
     */
    public void clear() {
        synchronized (mLock) {
            if (mOriginalPlaces != null) {
                mOriginalPlaces.clear();
            }
            mPlaces.clear();
        }
    }

    /**
     * False makes ListView ask isEnabled for each row, which disables headers and spinners.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getCount() {
        return mPlaces.size();
    }

    /**
     * Returns the position itself, not the entry; use getEntry or getPlace for data.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Null for header, spinner and user text rows.
     */
    public PlaceModel getPlace(int position) {
        return getEntry(position).place;
    }

    public Entry getEntry(int position) {
        return mPlaces.get(position);
    }

    /**
     * Returns the entry's type directly, which is valid only because the types are 0 to 3.
     */
    @Override
    public int getItemViewType(int position) {

        if (LOCAL_LOGD) {
            LogHelper.logDebug(TAG, "getItemVieType, position: " + position + ", mPlaces size: "
                    + (mPlaces != null ? mPlaces.size() : -1));
        }
        return mPlaces.get(position).type;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    /**
     * Inflates a layout per row type on first use and keeps its child views in a ViewHolder tag;
     * because view types are declared, a recycled view comes from a row of the same type, so the
     * holder's fields match. It then binds the entry at position from the visible list.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        Entry placeEntry;
        View view;

        final int itemViewType = getItemViewType(position);

        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();

            if (itemViewType == ITEM_TYPE_HEADER) {
                view = mInflater.inflate(R.layout.m_snippet_place_name_section_header, parent, false);
                holder.title = (TextView) view.findViewById(R.id.m_left);
                holder.subtitle = (TextView) view.findViewById(R.id.m_right);

            } else if (itemViewType == ITEM_TYPE_PLACE) {
                view = mInflater.inflate(R.layout.m_snippet_place_name_list_item, parent, false);
                holder.title = (TextView) view.findViewById(R.id.m_title);
                holder.icon = (VolleyImageView) view.findViewById(R.id.m_icon);
                // Shown while a remote icon loads.
                holder.icon.setDefaultImageResId(R.drawable.m_ic_marker_placeholder_light);

                holder.deleteBtn = (ImageView) view.findViewById(R.id.m_btn_delete);
                holder.editBtn = (ImageView) view.findViewById(R.id.m_btn_edit);

            } else if (itemViewType == ITEM_TYPE_SPINNER) {
                // Spinner rows keep an empty holder; their ProgressBar is looked up on each bind.
                view = mInflater.inflate(R.layout.m_snippet_place_name_spinner, parent, false);

            } else {
                // ITEM_TYPE_USER_TEXT
                view = mInflater.inflate(R.layout.m_snippet_place_name_list_user_text, parent, false);
                holder.title = (TextView) view.findViewById(R.id.m_title);
            }
            view.setTag(holder);

        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        placeEntry = mPlaces.get(position);

        if (itemViewType == ITEM_TYPE_HEADER) {
            holder.title.setText(placeEntry.title);
            holder.subtitle.setText(placeEntry.subtitle);

        } else if (itemViewType == ITEM_TYPE_USER_TEXT) {
            // The user's text is formatted into a resource string rather than shown raw.
            holder.title.setText(mResources.getString(R.string.m_place_names_entry_user_text, placeEntry.title));

        } else if (itemViewType == ITEM_TYPE_PLACE) {

            final PlaceModel place = placeEntry.place;
            // The place layout's title must be a CheckedTextView for this cast and the check
            // state.
            CheckedTextView title = (CheckedTextView) holder.title;
            title.setText(placeEntry.title);

            final boolean isChecked = place.isSame(mSelectedPlace);
            title.setChecked(isChecked);

            // Only templates or places with an id can be edited or deleted; other rows get hidden
            // buttons and reset tags.
            if (mEditMode && (place.isTemplate() || place.hasId())) {
                setEditActionsEnabled(parent, holder, true, position, placeEntry);
            } else {
                setEditActionsEnabled(parent, holder, false, -1, null);
            }

            // Remote icons are picked for the screen density, at 44 dp for Foursquare and 24 dp
            // for Facebook. A null URL clears the image, since a recycled row may still show
            // another place's icon.
            if (place.isFoursquare() || place.isFB()) {

                String icon = place.icon(mResources.getDisplayMetrics().densityDpi);

                if (icon != null) {
                    int sizeDp = place.isFoursquare() ? 44 : 24;

                    holder.icon.setIconsSizeDip(sizeDp);
                    holder.icon.setImageUrl(icon, mImageLoader);

                } else {
                    holder.icon.setImageDrawable(null);
                }
            } else {
                // Other places map their type string to a bundled marker.
                holder.icon.setImageResource(getIconResourceForPlaceType(place.type));
            }

            // draw dividers between places
            if (!(position < mPlaces.size() - 1 && mPlaces.get(position + 1).type != ITEM_TYPE_HEADER)) {
                // No divider on the last row or on a row followed by a header; with 5 rows,
                // position 4 is last and gets none.
                view.findViewById(R.id.m_container).setBackgroundResource(R.drawable.m_place_name_list_item_nodivider);
            } else {
                view.findViewById(R.id.m_container).setBackgroundResource(R.drawable.m_place_name_list_background_divider);
            }

        } else if (itemViewType == ITEM_TYPE_SPINNER) {
            // Autoboxing false yields Boolean.FALSE, so the reference comparison matches a stopped
            // spinner; a running one holds true. A recycled row is shown again for a running one.
            if (placeEntry.token == Boolean.FALSE) {
                // spinner has been stopped, hide it
                ((ProgressBar) view.findViewById(R.id.m_spinner)).setVisibility(View.GONE);
            } else {
                ((ProgressBar) view.findViewById(R.id.m_spinner)).setVisibility(View.VISIBLE);
            }
        }

        return view;
    }

    /**
     * Only place rows inflate the buttons, so the null check skips other holders. Tags carry
     * position, entry and action to mOnButtonClickListener, and hidden buttons get position -1 and
     * a null entry. Disabling also restores the theme's single-choice check mark on the title.
     */
    private void setEditActionsEnabled(ViewGroup parent, ViewHolder holder, boolean enabled, int position,
            Entry placeEntry) {
        if (holder.deleteBtn != null) {
            holder.deleteBtn.setVisibility(enabled ? View.VISIBLE : View.GONE);
            holder.editBtn.setVisibility(enabled ? View.VISIBLE : View.GONE);

            if (!enabled) {
                CheckedTextView title = (CheckedTextView) holder.title;

                android.graphics.drawable.Drawable d = getCheckMarkDrawable(parent.getContext());
                title.setCheckMarkDrawable(d);
            }
            holder.deleteBtn.setOnClickListener(mOnButtonClickListener);
            holder.deleteBtn.setTag(R.id.m_position, position);
            holder.deleteBtn.setTag(R.id.m_entry, placeEntry);
            holder.deleteBtn.setTag(R.id.m_action, ACTION_DELETE);

            holder.editBtn.setOnClickListener(mOnButtonClickListener);
            holder.editBtn.setTag(R.id.m_position, position);
            holder.editBtn.setTag(R.id.m_entry, placeEntry);
            holder.editBtn.setTag(R.id.m_action, ACTION_EDIT);
        }
    }

    /**
     * Reads the theme's single-choice indicator; the TypedArray is recycled because it is a pooled
     * object.
     */
    private Drawable getCheckMarkDrawable(Context context) {
        int[] attrs = new int[] {android.R.attr.listChoiceIndicatorSingle };

         TypedArray a = context.obtainStyledAttributes(attrs);
         Drawable d = a.getDrawable(0);
         a.recycle();

         return d;
    }

    /**
     * Home, school and work get their own markers, and user and facebook get the generic one; any
     * other value, null included, logs a warning and gets the empty marker.
     */
    private int getIconResourceForPlaceType(String placeType) {

        int resId = R.drawable.m_ic_marker_generic_light;

        if ("home".equals(placeType)) {
            resId = R.drawable.m_ic_marker_home_light;

        } else if ("school".equals(placeType)) {
            resId = R.drawable.m_ic_marker_school_light;

        } else if ("work".equals(placeType)) {
            resId = R.drawable.m_ic_marker_work_light;

        } else if ("user".equals(placeType)
                || "facebook".equals(placeType)) {

            // nothing to do, will show the generic place icon

        } else {
            LogHelper.logWarning(TAG, "uknown place type, returning empty icon, type: " + placeType);
            resId = R.drawable.m_ic_marker_empty;
        }
        return resId;
    }

    /**
     * Only place and user text rows can be tapped.
     */
    @Override
    public boolean isEnabled(int position) {
        final int type = getItemViewType(position);
        return (type == ITEM_TYPE_PLACE || type == ITEM_TYPE_USER_TEXT);
    }

    /**
     * Set the user entry and update the view. If empty text comes in, remove the user text entry if one exists
     * already.
     *
     * @param text
     *            user input
     */
    public void setUserTextEntry(String text) {

        if (LOCAL_LOGD) {
            LogHelper.logDebug(TAG, "setUserTextEntry: " + text);
        }

        synchronized (mLock) {
            final ArrayList<Entry> entries = getAllEntries();

            // The row goes in at index 0, above everything else, so the nearby insert index moves
            // down by one; removal moves it back only if the row was present.
            if (!TextUtils.isEmpty(text)) {
                if (!entries.contains(mUserEntry)) {
                    if (LOCAL_LOGD) {
                        LogHelper.logDebug(TAG, "adding new entry for user text: " + text);
                    }
                    entries.add(0, mUserEntry);
                    mLastMovesPlacePos++;
                } else {
                    if (LOCAL_LOGD) {
                        LogHelper.logDebug(TAG, "using existing user entry: " + text);
                    }
                }

                // Set even when the row already exists, since the same object is what the list
                // shows.
                mUserEntry.title = text;

            } else {
                if (LOCAL_LOGD) {
                    LogHelper.logDebug(TAG, "removing existing user entry: " + text);
                }
                if (entries.remove(mUserEntry)) {
                    mLastMovesPlacePos--;
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Walks back to the nearest row with a subtitle, which among the rows init builds is only the
     * Foursquare header, and returns the zero-based offset after it. With that header at 3,
     * position 5 gives 5-3-1 = 1; with no such row the loop ends at -1 and the position comes back
     * unchanged, and the header itself gives -1.
     */
    public int getPositionInSection(int position) {
        int c;
        for (c = position; c >= 0; c--) {
            if (mPlaces.get(c).subtitle != null) {
                break;
            }
        }
        int pos = position - c - 1;
        return pos;
    }

    /**
     * Shared by all edit and delete buttons; reads the tags set in setEditActionsEnabled and does
     * nothing without a listener.
     */
    private View.OnClickListener mOnButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mOnActionListener != null) {
                Entry entry = (Entry) v.getTag(R.id.m_entry);
                mOnActionListener.onActionSelected((Integer) v.getTag(R.id.m_action),
                        (Integer) v.getTag(R.id.m_position), entry.place);
            }
        }
    };

    /**
     * One row's data, where type picks the layout and behaviour. Entry does not override equals,
     * so list contains and remove match by identity.
     */
    public static class Entry {

        public Drawable icon;
        public PlaceModel place;
        public int type;
        /**
         * Running state for spinner rows, a boxed Boolean; other row types leave it null.
         */
        public Object token;
        public String title;

        public String subtitle;

        /**
         * Title defaults to the place name; the header and user text factories overwrite it.
         */
        public Entry(int type, PlaceModel place, Drawable icon) {
            this.type = type;
            this.place = place;
            this.icon = icon;
            this.title = place != null ? place.name : null;
        }

        public static Entry header(String title) {
            return header(title, null);
        }

        public static Entry header(String title, String subtitle) {
            Entry entry = new Entry(PlaceAdapter.ITEM_TYPE_HEADER, null, null);
            entry.title = title;
            entry.subtitle = subtitle;
            return entry;
        }

        public static Entry userText(String title) {
            Entry entryObject = new Entry(PlaceAdapter.ITEM_TYPE_USER_TEXT, null, null);
            entryObject.title = title;
            return entryObject;
        }

        /**
         * A new spinner starts in the running state.
         */
        public static Entry spinner() {
            Entry entry = new Entry(PlaceAdapter.ITEM_TYPE_SPINNER, null, null);
            // marker that spinner is still shown
            entry.token = true;
            return entry;
        }

        @Override
        public String toString() {
            return "Entry{place=" + place + ", icon=" + icon + ", type=" + type + ", title=" + title
                    + ", subtitle=" + subtitle + "}";
        }
    }

    /**
     * Receives ACTION_EDIT or ACTION_DELETE, the row's position when it was bound, and its place.
     */
    public interface OnEditActionListener {

        public void onActionSelected(int action, int position, PlaceModel place);
    }

    /**
     * Static nested class that reaches the adapter through a field instead of an implicit outer
     * reference.
     */
    static class PlaceFilter extends Filter {

        final PlaceAdapter adapter;


        PlaceFilter(PlaceAdapter adapter) {
            this.adapter = adapter;
        }


        /**
         * Runs on the Filter's worker thread. The first pass snapshots the visible rows as the
         * unfiltered copy, and each pass then builds a fresh list, so publishResults hands the
         * ListView a list this thread no longer touches.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            if (PlaceAdapter.LOCAL_LOGD) {
                LogHelper.logDebug(PlaceAdapter.TAG, "performFiltering: '" + constraint + "'");
            }
            FilterResults results = new FilterResults();

            // The null check happens outside the lock; only the copy itself is made under it.
            if (adapter.mOriginalPlaces == null) {
                synchronized (adapter.mLock) {
                    adapter.mOriginalPlaces = new ArrayList<Entry>(adapter.mPlaces);
                }
            }

            if (TextUtils.isEmpty(constraint)) {
                if (PlaceAdapter.LOCAL_LOGD) {
                    LogHelper.logDebug(PlaceAdapter.TAG, "no filter constraint, returning all");
                }
                ArrayList<Entry> list = new ArrayList<Entry>(adapter.mOriginalPlaces);
                results.count = list.size();
                results.values = list;

            } else {

                // Matching ignores case and finds the text anywhere in the title, not just at the
                // start: "ark" keeps "Central Park".
                String prefix = constraint.toString().toLowerCase();

                if (PlaceAdapter.LOCAL_LOGD) {
                    LogHelper.logDebug(PlaceAdapter.TAG, "matching with name prefix: " + prefix);
                }

                ArrayList<Entry> values;
                synchronized (adapter.mLock) {
                    values = new ArrayList<Entry>(adapter.mOriginalPlaces);
                }

                final int count = values.size();
                final ArrayList<Entry> newValues = new ArrayList<Entry>();

                for (int i = 0; i < count; i++) {
                    final Entry entry = values.get(i);
                    // Spinner rows match neither branch, so a text filter leaves them out.
                    if (entry.type == PlaceAdapter.ITEM_TYPE_HEADER || entry.type == PlaceAdapter.ITEM_TYPE_USER_TEXT) {
                        // always keep headers and the user text entry
                        newValues.add(entry);

                    } else if (entry.type == PlaceAdapter.ITEM_TYPE_PLACE) {
                        if (entry.title.toLowerCase().indexOf(prefix) != -1) {
                            newValues.add(entry);
                        }
                    }
                }
                results.count = newValues.size();
                results.values = newValues;
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            if (PlaceAdapter.LOCAL_LOGD) {
                LogHelper.logDebug(PlaceAdapter.TAG, "publishResults: values: " + results.values);
            }
            // Runs on the UI thread and swaps in the result list, which is always a different
            // object from the unfiltered copy.
            adapter.mPlaces = (ArrayList<Entry>) results.values;

            // An empty result invalidates the data set instead of just signalling a change.
            if (results.count > 0) {
                adapter.notifyDataSetChanged();
            } else {
                adapter.notifyDataSetInvalidated();
            }
        }
    }

    /**
     * Caches a row's child views; fields a row type does not use stay null, and spinner rows leave
     * them all null.
     */
    static class ViewHolder {
        TextView title;
        TextView subtitle;
        VolleyImageView icon;
        ImageView deleteBtn;
        ImageView editBtn;

        @Override
        public String toString() {
            return "{title: " + title + ", subtitle: " + subtitle + "}";
        }
    }
}
