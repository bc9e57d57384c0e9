package com.allalix.moves.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;
import com.allalix.moves.AppEnvironment;
import com.allalix.moves.AppFlags;
import com.allalix.moves.MovesApplication;
import com.allalix.moves.NuxManager;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.R;
import com.allalix.moves.alert.Alert;
import com.allalix.moves.operations.ActivityEditOperation;
import com.allalix.moves.operations.ActivityEditOperationBuilder;
import com.allalix.moves.operations.PlaceOperationBuilder;
import com.allalix.moves.base.MovesFragmentActivity;
import com.allalix.moves.base.SafeHandler;
import com.allalix.moves.collector.CollectorState;
import com.allalix.moves.collector.steps.StepDetectorManager;
import com.allalix.moves.database.DatabaseHelper;
import com.allalix.moves.database.OperationsTable;
import com.allalix.moves.database.SegmentTable;
import com.allalix.moves.log.Event;
import com.allalix.moves.log.EventSender;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.place.search.FbSearchBuilder;
import com.allalix.moves.place.search.FbSearchRequest;
import com.allalix.moves.ui.ConfirmDialogFragment;
import com.allalix.moves.ui.ConfirmListener;
import com.allalix.moves.ui.model.LocationModel;
import com.allalix.moves.ui.model.PlaceModel;
import com.allalix.moves.ui.model.StorylineItemModel;
import com.allalix.moves.ui.model.TrackPointModel;
import com.allalix.moves.ui.prompt.PromptControllerFragment;
import com.allalix.moves.ui.widget.ActivityAdapter;
import com.allalix.moves.ui.widget.MapOptionsListView;
import com.allalix.moves.ui.widget.PlaceAdapter;
import com.allalix.moves.ui.widget.PlaceAdapter.Entry;
import com.allalix.moves.ui.widget.PlaceSearchView;
import com.allalix.moves.ui.widget.StopTouchEventsView;
import com.allalix.moves.util.BitmapLruCache;
import com.allalix.moves.util.BitmapUtil;
import com.allalix.moves.util.DatabaseFiles;
import com.allalix.moves.util.DateHelper;
import com.allalix.moves.util.ImageFetcher;
import com.allalix.moves.util.JsonUtils;
import com.allalix.moves.util.NetworkOperation;
import com.allalix.moves.util.ViewHelper;
import com.allalix.trace.OriginalTrackPoint;
import com.allalix.trace.PipelineFacade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapActivity extends MovesFragmentActivity implements
    ConfirmListener {

  static final String TAG = LogHelper.tagFor(MapActivity.class);
  static final boolean DEBUG = AppFlags.debugMode;

  /**
   * Intent extra keys read in onCreate: the date passed to segment parsing, the index of the item
   * to select first, and the date label used to query SegmentTable and to tag every stored
   * operation.
   */
  public static final String EXTRA_DATE = "target_date";
  public static final String EXTRA_INDEX = "selected_index";
  public static final String EXTRA_DATE_LABEL = "date_label";

  /**
   * Keys used only inside the saved instance state bundle, written by onSaveInstanceState and read
   * back in onRestoreInstanceState.
   */
  private static final String EXTRA_OPTIONS_VISIBLE = "optionsPaneVisible";
  private static final String EXTRA_CAMERA_POSITION = "cameraPosition";

  /**
   * What mHandler receives once the search text has settled; the message object holds the query
   * text, or null for a blank search.
   */
  static final int MSG_SEARCH_TEXT_CHANGE = 1;
  /**
   * Delay in milliseconds before a search text change becomes a network request, so each keystroke
   * inside this window replaces the previously queued message.
   */
  private static final int DELAY_NETWORK_FILTER = 300;

  /**
   * Request codes for PlaceEditorActivity: REQ_CUSTOM applies the edited place to the selected
   * visit, while REQ_FROM_LIST only updates a place that already exists in the list.
   */
  private static final int REQ_CUSTOM = 0;
  private static final int REQ_FROM_LIST = 1;

  /** milliseconds */
  static final int CAMERA_DURATION_GENERAL = 640;
  private static final int CAMERA_DURATION_SHORT = 960;

  private MapOptionsListView mOptionsList;
  private TextView mInfoLabel;
  private View mTouchBlocker;

  /**
   * Both containers are looked up lazily, the map view in setupMapListeners and the options
   * container in ensureOptionsPane, so they stay null until those run.
   */
  ViewGroup mMapContainer;
  ViewGroup mOptionsContainer;

  ActivityAdapter mActivityAdapter;
  PlaceAdapter mPlaceAdapter;

  /**
   * Null until ensureMap gets a map from the fragment; most methods below dereference it without
   * checking.
   */
  GoogleMap mGoogleMap;
  boolean mOptionsPaneVisible;
  /**
   * Holds a PendingPlaceRunnable when an item was selected before mMapReady was set, instead of
   * applying the selection's UI changes straight away.
   */
  Runnable mPending;

  /**
   * True while the route splitting UI is active; onPrepareOptionsMenu then hides every menu group.
   */
  private boolean mActivitySplitting = false;

  // Activity splitting vars
  private final List<Double> mRouteDistances = new ArrayList<Double>();
  /**
   * Parallel to mRouteDistances: entry i is the coordinate of track point i, and mRouteDistances
   * entry i is the cumulative distance from the first point to it, so index k and k+1 frame one
   * route segment.
   */
  final List<LatLng> mRoutePoints = new ArrayList<LatLng>();
  /**
   * Total route length, equal to the last cumulative distance; it sets the seek bar range.
   */
  private double mRouteLength;
  Marker mSplitterMarker;
  SeekBar mSplitterSeekBar;

  /**
   * Gate checked by setSelectedItem; while false, selection UI changes are deferred into mPending.
   */
  boolean mMapReady = false;
  /**
   * Camera position captured by moveCameraToSelected before the pane is opened;
   * restoreCameraPosition animates back to it once and then clears it.
   */
  private CameraPosition mSavedCameraPosition;

  // place choice reports keyed by visit start time
  final HashMap<Date, String> mPendingPlaceRequests = new HashMap<Date, String>();
  /**
   * mFacebookEntries holds the latest user search results and mNearbyEntries the first non-search
   * result batch; both are sent in the place choice report.
   */
  private ArrayList<Entry> mFacebookEntries;
  private ArrayList<Entry> mNearbyEntries;

  private DisplayMetrics mDisplayMetrics;

  private PlaceSearchView mSearchView;

  /** Content type shown in the options pane */
  int mOptionsMode = 0;
  /**
   * Values of mOptionsMode: storyline browsing with the pane closed, place naming and activity
   * picking. onPrepareOptionsMenu uses them to choose the visible menu groups.
   */
  private static final int MODE_STORYLINE_PICK = 0;
  private static final int MODE_PLACE_PICK = 1;
  private static final int MODE_ACTIVITY_PICK = 2;

  private ImageLoader mImageLoader;
  private RequestQueue mRequestQueue;

  private Drawable mNormalBarBackground;
  private Drawable mEditingBarBackground;
  /**
   * Icon request started by updatePlace, cancelled if another place update starts before it
   * completes.
   */
  private ImageLoader.ImageContainer mPendingImageRequest;

  private Animation mShowLabelAnimation;
  private Animation mHideLabelAnimation;
  private Animation mShowOptionsAnimation;
  private Animation mHideOptionsAnimation;

  private PromptControllerFragment mPromptFragment;
  /**
   * Height of the list header spacer, which leaves part of the map visible above the options list;
   * moveCameraToSelected centers the selected marker inside that gap.
   */
  private int mOptionsTopPadding;
  private View mHeaderSpacer;

  private MenuItem mNextMenuItem;
  private MenuItem mPreviousMenuItem;
  private InputMethodManager mInputMethodManager;

  /**
   * Index into mItems of the selected item, -1 when nothing is selected; it drives next and
   * previous navigation.
   */
  private int mSelectedIndex = -1;
  private ArrayList<StorylineMapItem> mItems;
  StorylineMapItem mSelectedItem;

  private final CollectorState mCollector = CollectorState.getInstance();
  private SQLiteDatabase mDatabase;
  private ProfileStore mPreferences;

  /** date label of selected date */
  private String mDateLabel;
  private Date mTargetDate;

  // icon cache
  private ImageFetcher mIconCache;

  // index picked from choices list
  int mPickerIndex = -1;

  /**
   * Delivers delayed search messages and the place creation result callbacks on this activity's
   * thread.
   */
  private final SafeHandler mHandler = new MapHandler(this);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The content view must be set before the prompt fragment, info label and map fragment are
    // looked up below.
    super.onCreate(savedInstanceState);
    ActionBar actionBar = getSupportActionBar();
    final Resources res = getResources();
    setContentView(R.layout.m_activity_map);
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setDisplayShowTitleEnabled(true);
    mNormalBarBackground =
        new ColorDrawable(res.getColor(R.color.m_actionbar_background_map_color));
    mEditingBarBackground =
        new ColorDrawable(res.getColor(R.color.m_actionbar_background_map_color_editing));
    actionBar.setBackgroundDrawable(mNormalBarBackground);

    mPromptFragment = (PromptControllerFragment) getSupportFragmentManager()
        .findFragmentById(R.id.m_map_prompt);
    mPromptFragment.setBackgroundRes(android.R.color.black);
    mInfoLabel = (TextView) findViewById(R.id.m_info_label);

    // One Volley queue serves both the place icon loader and the place search requests; onDestroy
    // stops it.
    mRequestQueue = Volley.newRequestQueue(this);
    mImageLoader = new ImageLoader(mRequestQueue, new BitmapLruCache(20));

    mPreferences = ProfileStore.getInstance();

    mDisplayMetrics = res.getDisplayMetrics();
    mOptionsTopPadding =
        res.getDimensionPixelSize(R.dimen.m_map_options_top_padding);
    mInputMethodManager =
        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

    mIconCache = ImageFetcher.getInstance();
    // The shared icon fetcher keeps its first cache directory; it is only set when none exists
    // yet, and a failure is logged without stopping startup.
    if (mIconCache.getCacheDir() == null) {
      boolean ok = mIconCache.setCacheDir(getCacheDir());
      if (!ok) {
        Log.e(TAG, "cannot set the image cache directory " + getCacheDir());
      }
    }

    // get passed map index or default to first
    mSelectedIndex = getIntent().getIntExtra(EXTRA_INDEX, 0);
    // Read straight from the extras bundle, so the launching intent has to carry a Bundle with
    // this key.
    mTargetDate = (Date) getIntent().getExtras().get(EXTRA_DATE);

    mPlaceAdapter =
        new PlaceAdapter(this, mImageLoader,
            R.string.m_place_names_header_provider_subtitle);
    // mDatabase and mDateLabel have to be set before restoreState, because restoreState calls
    // loadSegments, which queries SegmentTable with both.
    mDatabase = DatabaseHelper.getInstance().getWritableDatabase();

    mDateLabel = getIntent().getStringExtra(EXTRA_DATE_LABEL);

    // The touch blocker is added after the map fragment view exists; it stays over the map until
    // removeTouchBlocker is called.
    restoreState(savedInstanceState);
    addTouchBlocker();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // An expired session closes the map with no exit animation; otherwise the session timestamp is
    // refreshed and saved asynchronously.
    if (mPreferences.isSessionExpired()) {
      finish();
      // remove activity transition
      overridePendingTransition(0, 0);
    } else {
      mPreferences.touchSession().saveAsync();
      // Retried here because getMap can return null in onCreate, leaving mGoogleMap null until a
      // later attempt succeeds.
      ensureMap();

      // resume step detection
      StepDetectorManager.startStepDetection();
    }

    // restart any pending prompts for the selected item
    if (mSelectedItem != null) {
      // A map prompt for the selected item, if NuxManager returns one, is shown again each time
      // the activity resumes.
      final Alert prompt = NuxManager.getInstance().getMapNuxPrompt(mSelectedItem);
      if (prompt != null) {
        mPromptFragment.addPrompt(prompt);
      }
    }
  }

  @Override
  protected void onPause() {
    // Stops step detection before the superclass pause, mirroring the start in onResume.
    StepDetectorManager.stopStepDetection();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    mRequestQueue.stop();
    super.onDestroy();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (DEBUG) LogHelper.logDebug(TAG, "onSaveInstanceState");
    outState.putBoolean(EXTRA_OPTIONS_VISIBLE, mOptionsPaneVisible);
    // The index is saved only when something is selected, so a restore with no key keeps the
    // intent's index.
    if (mSelectedIndex != -1) {
      outState.putInt(EXTRA_INDEX, mSelectedIndex);
    }
    // save the current camera position if map is available
    if (mGoogleMap != null) {
      outState.putParcelable(EXTRA_CAMERA_POSITION, mGoogleMap.getCameraPosition());
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    if (DEBUG) LogHelper.logDebug(TAG, "onRestoreInstanceState");
    // The saved index is applied only when it still fits the current item list, so a smaller list
    // after reload cannot cause an out-of-range get.
    if (savedInstanceState.containsKey(EXTRA_INDEX)) {
      int index = savedInstanceState.getInt(EXTRA_INDEX);
      // in case items list changed, try and prevent invalid state
      if (mItems != null && index < mItems.size()) {
        mSelectedIndex = index;
        mSelectedItem = mItems.get(index);
      }
    }
    if (savedInstanceState.containsKey(EXTRA_CAMERA_POSITION)) {
    }
    // show options pane if previously visible
    if (savedInstanceState.getBoolean(EXTRA_OPTIONS_VISIBLE, false)) {
      // The pane is reopened by rebuilding its list for the restored selection and then sliding it
      // in, because the open state is not kept by the views themselves.
      prepareOptionsList();
      toggleOptionsPane();
    }
  }

  /** Restores selected index from saved instance state and loads the segments. */
  private void restoreState(Bundle savedInstanceState) {
    // The map is ensured first because loadSegments reaches populateItems, which clears and draws
    // onto mGoogleMap.
    ensureMap();
    if (savedInstanceState != null) {
      if (savedInstanceState.containsKey(EXTRA_INDEX)) {
        mSelectedIndex = savedInstanceState.getInt(EXTRA_INDEX);
        if (DEBUG)
          LogHelper.logDebug(TAG, "restored selected index as: " + mSelectedIndex);
      }
    }
    loadSegments();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        // Back first restores the header height; with the pane open it closes the pane and
        // restores the saved camera, consuming the key, and otherwise falls through to the default
        // back handling.
        resetHeader();
        if (mOptionsPaneVisible) {
          hideOptionsPane();
          restoreCameraPosition(CAMERA_DURATION_GENERAL);
          return true;
        }
        break;
      default:
        break;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      /*
       * activity result with data indicating place to update/create
       */
      case REQ_CUSTOM:
      case REQ_FROM_LIST:
        // Cancelled editors are ignored; a successful result carries the edited place as JSON, and
        // a parse failure is only logged.
        if (resultCode == RESULT_OK) {
          try {
            PlaceModel place = new PlaceModel(data.getStringExtra(PlaceEditorActivity.EXTRA_PLACE));
            onPlaceEditResult(requestCode, place);
          } catch (JSONException e) {
            LogHelper.logError(TAG, "deserializing edited place failed", e);
          }
        }
        break;
      default:
        super.onActivityResult(requestCode, resultCode, data);
    }
  }

  /** Lazily creates map, does nothing if it's already initialized. */
  private void ensureMap() {
    // getMap may return null, in which case mGoogleMap stays null and a later call tries again;
    // listeners are wired only once, on the call that first succeeds.
    if (mGoogleMap == null) {
      mGoogleMap =
          ((SupportMapFragment) getSupportFragmentManager()
              .findFragmentById(R.id.m_map)).getMap();
      if (mGoogleMap != null) {
        setupMapListeners();
      } else {
        LogHelper.logWarning(TAG, "could not get map from fragment");
      }
    }
  }

  private void setupMapListeners() {
    // The map fragment's view is kept as the map container; its width is used later to center the
    // camera on the selected marker.
    mMapContainer =
        (ViewGroup) getSupportFragmentManager()
            .findFragmentById(R.id.m_map).getView();
    // A layout listener can only be added to a live view tree observer.
    if (mMapContainer.getViewTreeObserver().isAlive()) {
      mMapContainer.getViewTreeObserver().addOnGlobalLayoutListener(
          new MapLayoutListener(this));
    }
    // Each listener gets this activity and routes camera changes, marker and info window clicks,
    // and map clicks back into methods here such as selectItemAt and findItemByMarker.
    mGoogleMap.setOnCameraChangeListener(new MapCameraChangeListener(this));
    mGoogleMap.setOnMarkerClickListener(new MapMarkerClickListener(this));
    mGoogleMap.setOnInfoWindowClickListener(new MapInfoWindowClickListener(this));
    mGoogleMap.setOnMapClickListener(new MapClickListener(this));
    mGoogleMap.setInfoWindowAdapter(new MapInfoWindowAdapter(this));
  }

  private void ensureOptionsPane() {
    // Built once: a spacer header of mOptionsTopPadding height whose clicks recenter the map,
    // added as a non-selectable header, so every adapter row sits one list position lower.
    if (mOptionsContainer == null) {
      mHeaderSpacer = new View(this);
      final AbsListView.LayoutParams lp =
          new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mOptionsTopPadding);
      mHeaderSpacer.setLayoutParams(lp);
      mHeaderSpacer.setOnClickListener(new MapRecenterClickListener(this));
      mOptionsContainer =
          (ViewGroup) findViewById(R.id.m_options_container);
      mOptionsList =
          (MapOptionsListView) findViewById(R.id.m_options);
      mOptionsList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
      mOptionsList.addHeaderView(mHeaderSpacer, null, false);
    }
  }

  /*******************************************************************************
   * Options list and activity logic
   ******************************************************************************/

  /** Configures and populates the options list according to selected segment. */
  final void prepareOptionsList() {
    StorylineMapItem sa = mSelectedItem;
    if (sa == null) {
      LogHelper.logErrorMessage(TAG, "cannot prepare options list, nothing selected");
    } else {
      // Segments of type "place" get the place naming list; every other segment type gets the
      // activity list.
      if ("place".equals(sa.getItem().segmentType)) {
        showPlaceOptions(sa);
      } else {
        showActivityOptions(sa);
      }
    }
  }

  /**
   * Finds the first map item object that has the provided marker
   * 
   * @param marker the marker to look for
   * @return the map item made with it, or null if no match
   */
  StorylineMapItem findItemByMarker(Marker marker) {
    // Linear scan in list order, so the first item whose matchesMarker accepts the marker wins.
    final int count = mItems.size();
    for (int i = 0; i < count; ++i) {
      StorylineMapItem item = mItems.get(i);
      if (item.matchesMarker(marker)) {
        return item;
      }
    }
    return null;
  }

  /**
   * Used for map clicks: when a route vertex lies near the tap, that item is selected without
   * moving the camera, and its marker jumps to the vertex with its info window shown.
   */
  void selectItemAt(LatLng location) {
    StorylineMapItem item = findItemNear(location, true, true);
    if (item != null) {
      setSelectedItem(item, false, false);
    }
  }

  private StorylineMapItem findItemNear(LatLng location, boolean showInfo, boolean moveMarker) {
    // match radius in meters shrinks as the zoom level grows
    float currentZoom = mGoogleMap.getCameraPosition().zoom;
    // Radius in meters is 2500000 divided by zoom to the fourth power, truncated: zoom 10 gives
    // 2500000 / 10000 = 250, zoom 15 gives about 49, zoom 5 gives 4000.
    int distance = (int) (2500000 / Math.pow(currentZoom, 4));

    if (DEBUG) LogHelper.logDebug(TAG, "matching activity with distance of: " + distance + "zoom level: " + currentZoom);
    float[] ret = new float[3];
    LatLng nearestVertex = null;
    // item is reset to null at the end of every iteration that finds no close vertex, so after the
    // loop it is non-null only when the break fired on a match.
    StorylineMapItem item = null;
    // goes through all the activities to see if they have points that lie
    // within distance of the click
    int count = mItems.size();
    for (int i = 0; i < count; ++i) {
      item = mItems.get(i);
      Object m = item.getAddedObject();
      // Only items drawn as polylines are tested; place items with other overlays never match a
      // tap here.
      if (m != null && m instanceof Polyline) {
        Polyline line = ((Polyline) m);
        final List<LatLng> points = line.getPoints();
        final int vertexCount = points.size();
        for (int k = 0; k < vertexCount; ++k) {
          // if one of our vertices is close enough, stop searching
          LatLng coordinate = points.get(k);
          Location.distanceBetween(location.latitude, location.longitude,
              coordinate.latitude, coordinate.longitude, ret);
          // ret[0] holds the distance in meters from Location.distanceBetween; the first vertex
          // within the radius is taken, not the closest one.
          if (ret[0] < distance) {
            nearestVertex = coordinate;
            break;
          }
        }
        if (nearestVertex != null)
          break;
      }
      // no match in this item
      item = null;
    }
    // The activity marker is moved onto the matched vertex and its info window opened only when
    // the caller asks.
    if (item != null) {
      if (moveMarker) {
        item.getActivityMarker().setPosition(nearestVertex);
      }
      if (showInfo) {
        item.getActivityMarker().showInfoWindow();
      }
    }
    return item;
  }

  private void showActivityOptions(StorylineMapItem sa) {
    // show options and list of activity options
    ensureOptionsPane();
    if (mActivityAdapter == null) {
      mActivityAdapter = new ActivityAdapter(this);
    }
    // The list header shifts positions by one, so adapter position 2 is checked as list position
    // 3; if getPosition returns -1, position 0 is the non-selectable header.
    final String activity = sa.getItem().activityType;
    mOptionsMode = MODE_ACTIVITY_PICK;
    mOptionsList.setAdapter(mActivityAdapter);
    mOptionsList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
    mOptionsList.setItemsCanFocus(false);
    mOptionsList.setDivider(getResources()
        .getDrawable(R.drawable.m_list_divider_horizontal_w_padding));
    mOptionsList.setItemChecked(mActivityAdapter.getPosition(activity) + 1, true);
    // The click listener is bound to this specific item, so a tap applies the correction to the
    // item that was selected when the pane opened.
    mOptionsList.setOnItemClickListener(new SegmentItemClickListener(this, sa));
  }

  /** Saves the passed activity to database and resets the options pane. */
  void applyActivityCorrection(StorylineMapItem mapItem, String activity) {
    // The pane is hidden and the camera restored before the data changes.
    hideOptionsPane();
    restoreCameraPosition(CAMERA_DURATION_SHORT);
    StorylineItemModel item = mapItem.getItem();
    // The pipeline takes the start time in seconds, derived by multiplying milliseconds by 0.001,
    // so 1500 ms becomes 1.5.
    PipelineFacade.getInstance().insertActivityCorrection(item.activityType, activity,
        item.startTime.getTime() * 0.001, item.totalSeconds);
    ActivityEditOperation op =
        new ActivityEditOperationBuilder()
            .setStartTime(item.startTime)
            .setOldActivity(item.activityType)
            .setNewActivity(activity)
            .setSeconds(item.totalSeconds)
            .setDate(mDateLabel)
            .build();
    OperationsTable.insert(mDatabase, op.toContentValues());
    // SegmentTable is updated while item.activityType still holds the old type, which it needs to
    // find the stored segment; the model is overwritten only afterwards and the item redrawn with
    // its new type.
    SegmentTable.updateActivity(mDatabase, mDateLabel, item.startTime, item.activityType, activity);
    item.activityType = activity;
    mapItem.reattachToMap(mGoogleMap);
  }

  /*******************************************************************************
   * Place (Place Adapter) Logic
   ******************************************************************************/

  private void showPlaceOptions(StorylineMapItem sa) {
    // show options menu for place naming
    ensureOptionsPane();
    mOptionsMode = MODE_PLACE_PICK;

    if (DEBUG) LogHelper.logDebug(TAG, "preparing options for " + sa.getItem().place);

    // The adapter is reset around the current place and then filled from two sources: nearby
    // places from the pipeline now, and place search results when the network request answers.
    mPlaceAdapter.setSelectedPlace(sa.getItem().place);
    mPlaceAdapter.init();
    mPlaceAdapter.setOnActionListener(new PlaceEditActionListener(this));
    mOptionsList.setDividerHeight(0);
    mOptionsList.setDivider(null);
    mOptionsList.setAdapter(mPlaceAdapter);
    mOptionsList.setOnItemClickListener(new PlaceItemClickListener(this));

    loadNearbyPlaces(sa);
    requestFbPlaces(sa, null);
  }

  /*******************************************************************************
   * Place (Place Adapter) Request Methods
   ******************************************************************************/

  /** Builds a report of the chosen place and posts it after a delay. */
  private void reportPlaceChoice(PlaceModel selected, StorylineItemModel item) {

    HashMap<String, Object> params = new HashMap<String, Object>();
    // mPickerIndex is the position picked from the choices list; a place without the isFB flag
    // reports a null place id.
    params.put("pickeridx", mPickerIndex);
    if (!selected.isFB()) {
      params.put("placeid", null);
    } else {
      params.put("placeid", selected.extra.optString("id"));
    }
    // was_prelabeled reports whether the visit already had a place with the isFB flag before this
    // choice.
    if (item.place.isFB()) {
      params.put("was_prelabeled", 1);
    } else {
      params.put("was_prelabeled", 0);
    }
    params.put("name", selected.name);
    // original latlng
    params.put("lat", item.place.location.latitude);
    params.put("lon", item.place.location.longitude);
    // start and end time, unix timestamp in seconds
    params.put("visit_start", item.startTime.getTime() / 1000L);
    params.put("visit_end", item.endTime.getTime() / 1000L);

    // mSearchView is created in onCreateOptionsMenu, and the query string is included only when
    // the user typed something.
    String queryString = mSearchView.getUserText();
    if (queryString != null && queryString.length() > 0) {
      params.put("query_string", queryString);
    }
    // nearby_results, list of fb ids
    List<Object> nearby = toJsonEntries(mNearbyEntries);
    JSONArray jsonNearby = new JSONArray(nearby);
    params.put("nearby_results", jsonNearby);

    // search_results, list of fb ids
    List<Object> searches = toJsonEntries(mFacebookEntries);
    JSONArray jsonSearch = new JSONArray(searches);
    params.put("search_results", jsonSearch);

    // raw location data of the visit
    try {
      // Raw location points of the visit window are attached only when the pipeline returns at
      // least one; a JSON failure is logged and the report is still sent without them.
      OriginalTrackPoint[] points =
          PipelineFacade.getInstance().getRawLocationPoints(
              item.startTime.getTime() * 0.001, item.endTime.getTime() * 0.001);
      if (points != null && points.length > 0) {
        List<Object> rawLocs = toJsonPoints(points);
        JSONArray jsonLocs = new JSONArray(rawLocs);
        params.put("raw_locs", jsonLocs);
      }
    } catch (JSONException e) {
      LogHelper.logErrorMessage(TAG, "Error generating raw locations");
      EventSender.logException(e);
    }

    JSONObject message = new JSONObject(params);
    String m = message.toString();
    Date key = item.startTime;
    // Reports are keyed by visit start time, so a second choice for the same visit replaces the
    // stored message. FbPlacePickRunnable receives the key and the message and runs 3000 ms later
    // on the application handler.
    mPendingPlaceRequests.put(key, m);
    final Runnable r = new FbPlacePickRunnable(this, key, m);
    MovesApplication.getHandler().postDelayed(r, 3000L);
  }

  private List<Object> toJsonEntries(ArrayList<Entry> entries) {
    List<Object> results = new ArrayList<Object>();
    // A null list yields an empty array, and an entry without a place id is reported with the id
    // "na".
    if (entries != null) {
      for (Entry entry : entries) {
        HashMap<String, Object> json = new HashMap<String, Object>();
        String id = entry.place.fbPlaceId();
        if (id == null) {
          id = "na";
        }
        json.put("fbid", id);
        json.put("name", entry.place.name);
        results.add(new JSONObject(json));
      }
    }
    return results;
  }

  private List<Object> toJsonPoints(OriginalTrackPoint[] points) throws JSONException {
    List<Object> ret = null;
    // A null array gives null rather than an empty list; any point whose toJSON throws aborts the
    // whole conversion.
    if (points == null) {
      return null;
    }
    ret = new ArrayList<Object>();
    for (OriginalTrackPoint p : points) {
      JSONObject point = p.toJSON();
      ret.add(point);
    }
    return ret;
  }

  private void loadNearbyPlaces(StorylineMapItem sa) {
    final LocationModel p = sa.getItem().place.location;
    // Nearby places come synchronously from the pipeline around the visit's stored location; with
    // no location the nearby list is left as it was.
    if (p != null) {
      PlaceModel[] places =
          PipelineFacade.getInstance().getNearbyPlaces(p.latitude, p.longitude, 200.0);
      setNearbyPlaces(places);
    }
  }

  void requestFbPlaces(StorylineMapItem sa, String query) {
    sendFbPlacesRequest(sa, query);
  }

  private void sendFbPlacesRequest(StorylineMapItem sa, String query) {
    if (DEBUG) LogHelper.logDebug(TAG, "updateFBPlaces request queued");
    // precondition - sa is not null and its place is not null, otherwise fail
    if (sa != null && sa.getItem() != null && sa.getItem().place != null) {
      final LocationModel p = sa.getItem().place.location;
      if (p != null) {
        // An empty or null query means a nearby lookup; isSearch tells the response listener which
        // way parseFbPlaces should merge the results.
        final boolean isSearch = !TextUtils.isEmpty(query);
        FbSearchRequest req =
            new FbSearchBuilder(this)
                .radius(200)
                .limit(30)
                .location(p.latitude, p.longitude)
                .text(query)
                .withResponseListener(new FacebookPlacesResponseListener(this, isSearch))
                .withErrorListener(new FoursquareErrorListener(this))
                .build();
        mRequestQueue.add(req);
      }
    } else {
      LogHelper.logWarning(TAG,
          "unhandled condition, delayed FB places update with map item that has already changed since: "
              + sa);
    }
  }

  /** Stores the latest fetched places as most relevant and refreshes the list. */
  private void setNearbyPlaces(PlaceModel[] places) {
    if (places != null) {
      ArrayList<Entry> entries = new ArrayList<Entry>(places.length);
      for (PlaceModel place : places) {
        entries.add(mPlaceAdapter.createPlaceEntry(place));
      }
      // With the beta feature enabled the adapter receives an empty nearby list instead of the
      // built entries.
      if (mPreferences.isBetaFeatureEnabled()) {
        mPlaceAdapter.addNearbyPlaces(new ArrayList<Entry>());
      } else {
        mPlaceAdapter.addNearbyPlaces(entries);
      }
      // The current search text is re-applied as a filter so newly added rows respect what the
      // user has typed.
      if (mSearchView != null) {
        mPlaceAdapter.getFilter().filter(mSearchView.getUserText());
      }
    }
  }

  /** Parses fb place search results and refreshes place options. */
  void parseFbPlaces(JSONObject data, boolean userSearchResult) {
    try {
      // Expects an object whose "places" array holds entries with name, id, category and a
      // location object with latitude and longitude; a missing key throws and the whole batch is
      // dropped by the catch below, before anything reaches the adapter.
      final JSONArray jsonPlaces = data.getJSONArray("places");
      final int n = jsonPlaces.length();
      final ArrayList<Entry> facebookEntries = new ArrayList<Entry>(n);
      for (int i = 0; i < n; ++i) {
        final JSONObject json = jsonPlaces.getJSONObject(i);
        final PlaceModel model = new PlaceModel();
        // Search results get id -1 and type "facebook"; the place id, category and the first
        // category's icon, when present, go into extra.
        model.id = -1L;
        model.name = json.getString("name");
        model.type = "facebook";

        final JSONObject location = json.getJSONObject("location");
        model.location =
            new LocationModel(location.getDouble("latitude"),
                location.getDouble("longitude"));

        JSONObject info = new JSONObject();
        info.put("id", json.getString("id"));
        info.put("category", json.getString("category"));

        final JSONArray categories = json.optJSONArray("category_list");
        if (categories != null && categories.length() > 0) {
          final JSONObject category = categories.getJSONObject(0);
          String js = category.optString("icon");
          if (!TextUtils.isEmpty(js)) {
            info.put("icon", js);
          }
        }
        model.extra = info;
        facebookEntries.add(mPlaceAdapter.createPlaceEntry(model));
      }
      // A non-search batch is kept as mNearbyEntries only when none is stored yet, so later nearby
      // batches still update the list but not the reported results.
      if (!userSearchResult) {
        if (mNearbyEntries == null) {
          mNearbyEntries = facebookEntries;
        }
        mPlaceAdapter.addFBPlaces(facebookEntries);
      } else {
        mFacebookEntries = facebookEntries;
        mPlaceAdapter.addFBPlaces(facebookEntries, true);
        if (mNearbyEntries != null) {
          mPlaceAdapter.addFBPlaces(mNearbyEntries, false);
        }
      }
      // make sure we do a filter after updating the list
      mPlaceAdapter.getFilter().filter(mSearchView.getUserText());
    } catch (Exception ex) {
      LogHelper.logError(TAG, "failed to parse FB places", ex);
    }
  }

  /** Updates place and stores the update operation in database. */
  private void updatePlace(PlaceModel oldPlace, final PlaceModel newPlace) {
    if (DEBUG)
      LogHelper.logDebug(TAG, "createOrUpdatePlace, from: " + oldPlace + ", to: " + newPlace);
    // Equal places end the update here, so reselecting the current place writes no operation.
    if (oldPlace.equals(newPlace)) {
      if (DEBUG) LogHelper.logDebug(TAG, "old and new places are equal, nothing to update");
    } else {
      StorylineMapItem mapItem = mSelectedItem;
      final StorylineItemModel item = mapItem.getItem();

      // The choice is reported before the adapter match below, so a search result counts as
      // unlabelled even if a matching stored place later supplies its id.
      if (!newPlace.hasId()) {
        reportPlaceChoice(newPlace, item);
      }

      // cancel any existing requests, if any pending
      if (mPendingImageRequest != null) {
        mPendingImageRequest.cancelRequest();
      }

      // update map region and marker
      item.place = newPlace;
      mSelectedItem.reattachToMap(mGoogleMap);

      // For FB or Foursquare places, a matching adapter place lends its id, which turns the later
      // operation from a create into an update; the icon size follows the screen density.
      if (newPlace.isFB() || newPlace.isFoursquare()) {
        PlaceModel p = mPlaceAdapter.matchFirst(newPlace);
        if (p != null) {
          newPlace.id = p.id;
        }
        final String iconUri = newPlace.icon(mDisplayMetrics.densityDpi);
        if (iconUri != null) {
          mPendingImageRequest =
              mImageLoader.get(iconUri,
                  new MapIconImageListener(this, mapItem));
        }
      }

      PlaceOperationBuilder b =
          new PlaceOperationBuilder()
              .setSegment(item.startTime, item.endTime)
              .setPlace(newPlace)
              .setDate(mDateLabel)
              .setOldPlace(oldPlace)
              .update();

      // The pipeline gets the place with its extra as a JSON string, or an empty string without
      // one, and the visit window in seconds.
      PipelineFacade.getInstance().CreatePlaceAtTime(newPlace.location.latitude,
          newPlace.location.longitude,
          newPlace.name,
          newPlace.type,
          newPlace.extra != null ? newPlace.extra.toString() : "",
          item.startTime.getTime() * 0.001,
          item.endTime.getTime() * 0.001);

      PlaceModel targetPlace = null;
      // A place still without an id becomes a create operation, and it is passed to
      // postPlaceCreate so the id from the service result can be assigned to this same object.
      if (!newPlace.hasId()) {
        b.create();
        targetPlace = newPlace;
      }

      // The operation row is inserted before the service starts, then the stored segment is
      // changed from the old to the new place.
      OperationsTable.insert(mDatabase, b.build().toContentValues());
      postPlaceCreate(targetPlace);
      SegmentTable.updatePlace(mDatabase, mDateLabel, oldPlace, newPlace);
      
      try {
        // Log FBMovesPlaceName Event
        com.facebook.appevents.AppEventsLogger logger = com.facebook.appevents.AppEventsLogger.newLogger(this);
        // The registration lookup can throw, in which case the event is skipped and the place
        // update still stands.
        String movesUserId = mPreferences.getRegistration().getString("userId");
              
        Bundle eventParameters = new Bundle();
        eventParameters.putString("FBMovesUserID", movesUserId);
      
        logger.logEvent("FBMovesPlaceNameEvent", eventParameters);
      } catch (JSONException ex){
        // a failed event log is ignored
      }
    }
  }

  /** Starts a new session of place editor activity. */
  void startPlaceEditor(PlaceModel place) {
    Intent editor = PlaceEditorActivity.createIntent(this, place);
    startActivityForResult(editor, REQ_FROM_LIST);
  }

  void confirmDeletePlace(PlaceModel place) {
    DialogFragment confirmation =
        ConfirmDialogFragment.newInstance(0L,
            getString(R.string.m_dialog_delete_place_confirm_title),
            getString(R.string.m_dialog_delete_place_confirm_message, place.name),
            getString(R.string.m_dialog_button_yes),
            getString(R.string.m_dialog_button_no));
    try {
      // The place travels as JSON in the dialog arguments so onPositive can rebuild it from the
      // "tagDeletePlace" dialog; a JSON failure becomes an IllegalStateException.
      confirmation.getArguments().putString("place", place.toJSON().toString());
      confirmation.show(getSupportFragmentManager(), "tagDeletePlace");
    } catch (JSONException e) {
      throw new IllegalStateException("place to json failed", e);
    }
  }

  /** Removes selected place label and resets the options pane. */
  private void clearPlaceName() {
    StorylineItemModel item = mSelectedItem.getItem();
    final PlaceModel oldPlace = item.place;
    // The cleared place keeps the copy of the old place but becomes type "unknown" with no name,
    // extra or id, and moves to the visit's own location rather than the old place's location.
    final PlaceModel updated = new PlaceModel(oldPlace);
    updated.type = "unknown";
    updated.name = null;
    updated.extra = null;
    updated.id = -1L;
    updated.location = new LocationModel(item.location);
    updatePlace(oldPlace, updated);
    hideOptionsPane();
    animateToSelected(CAMERA_DURATION_SHORT);
  }

  /** Starts place editor activity for a custom place. */
  void startCustomPlaceEditor(String query) {
    // The custom place starts as a copy of the selected visit's place, typed "user" and named with
    // the search text.
    ViewHelper.resetLayout(this, mOptionsContainer);
    PlaceModel custom = new PlaceModel(mSelectedItem.getItem().place);
    custom.type = "user";
    custom.name = query;
    Intent editor = PlaceEditorActivity.createIntent(this, custom);
    startActivityForResult(editor, REQ_CUSTOM);
  }

  private void onPlaceEditResult(int requestCode, PlaceModel result) {

    PlaceOperationBuilder placeOpBuilder;
    final StorylineItemModel item = mSelectedItem.getItem();

    switch (requestCode) {
      case REQ_CUSTOM:
        // A custom place is applied to the selected visit like any other choice, then the pane
        // closes.
        updatePlace(item.place, result);
        hideOptionsPane();
        animateToSelected(CAMERA_DURATION_GENERAL);
        break;
      case REQ_FROM_LIST:
        // Editing a listed place records an update whose old and new values are both the edited
        // result, and refreshes its adapter row.
        placeOpBuilder =
            new PlaceOperationBuilder().setPlace(result).setOldPlace(
                result).update();
        OperationsTable.insert(mDatabase, placeOpBuilder.build().toContentValues());
        mPlaceAdapter.updatePlace(result);

        // send edit place operation
        final Date expireTime = DateHelper.parseIso(result.expired);
        // The expiry time is sent in seconds, or 0.0 when DateHelper.parseIso yields null.
        PipelineFacade.getInstance().UpdatePlaceAtTime(result.id,
            result.location.latitude,
            result.location.longitude,
            result.name,
            result.type,
            result.extra != null ? result.extra.toString() : "",
            item.startTime.getTime() * 0.001,
            item.endTime.getTime() * 0.001,
            expireTime == null ? 0.0 : expireTime.getTime() * 0.001);

        // refresh the selected place if it is the edited one
        final PlaceModel selectedPlace = mSelectedItem.getItem().place;
        // The selected visit's place is refreshed in place only when isSame says it is the edited
        // place; otherwise only the list changes.
        if (result.isSame(selectedPlace)) {
          selectedPlace.updateFrom(result);
          mSelectedItem.reattachToMap(mGoogleMap);
        } else {
          if (DEBUG)
            LogHelper.logDebug(TAG,
                "our selected place does not match edited, not refreshing, selected: " +
                    selectedPlace + ", edited: " + result);
        }
        break;
      default:
        break;
    }

    // Every editor result, whatever the request code, ends place list edit mode.
    mPlaceAdapter.setEditMode(false);
  }

  /** Called when a place was selected. */
  void selectPlace(PlaceModel selected) {
    if (DEBUG) LogHelper.logDebug(TAG, "place selected: " + selected);
    StorylineMapItem sa = mSelectedItem;
    final StorylineItemModel item = sa.getItem();
    final PlaceModel oldPlace = item.place;
    // The new place starts as a copy of the visit's current place, then takes the selected place's
    // id, name, type and extra through JsonUtils.copyJson.
    PlaceModel newPlace = new PlaceModel(oldPlace);

    newPlace.id = selected.id;
    newPlace.extra = JsonUtils.copyJson(selected.extra);
    newPlace.name = selected.name;
    newPlace.type = selected.type;
    // a template place takes the location of the visit
    if (selected.isTemplate()) {
      mPreferences.addSelectedTemplatePlace(selected.type).saveAsync();
      newPlace.location = new LocationModel(item.location);
    } else {
      newPlace.location = new LocationModel(selected.location);
    }
    updatePlace(oldPlace, newPlace);

    hideOptionsPane();
    animateToSelected(CAMERA_DURATION_SHORT);
  }

  /***********************************************************************
   * Options pane toggle and animation handling
   ***********************************************************************/

  /** Hides options menu if currently visible. */
  final void hideOptionsPane() {
    // Only acts when open: slides the pane out, resets its layout, leaves edit mode and returns to
    // storyline mode.
    if (mOptionsPaneVisible) {
      toggleOptionsPane();
      ViewHelper.resetLayout(this, mOptionsContainer);
      if (mPlaceAdapter != null) {
        mPlaceAdapter.setEditMode(false);
      }
      mOptionsMode = MODE_STORYLINE_PICK;
    }
  }

  /** Slides options menu in/out of view. */
  final void toggleOptionsPane() {
    if (DEBUG) LogHelper.logDebug(TAG, "toggleOptionsPane: mOptionsPaneVisible: " + mOptionsPaneVisible);
    ensureOptionsPane();
    MapAnimationEndListener animationListener = new MapAnimationEndListener(this);

    // Each direction builds its animation once, with the container height read at that moment,
    // then reuses it; a call while the same animation is still running returns without change.
    if (mOptionsPaneVisible) { // currently visible -> slide out
      if (mShowOptionsAnimation == null) {
        mShowOptionsAnimation =
            new TranslateAnimation(0, 0, 0, mOptionsContainer.getHeight());
        mShowOptionsAnimation.setDuration(400);
        mShowOptionsAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        mShowOptionsAnimation.setAnimationListener(animationListener);
      } else if (!mShowOptionsAnimation.hasEnded()) {
        return;
      }

      // The visibility flag changes before the menu is invalidated so onPrepareOptionsMenu shows
      // the navigation groups again.
      mOptionsPaneVisible = false;
      invalidateOptionsMenu();
      mOptionsContainer.startAnimation(mShowOptionsAnimation);
      getActivityDelegate().restoreTitle(false);
      getSupportActionBar().setBackgroundDrawable(mNormalBarBackground);
    } else { // currently hidden -> slide in
      if (mHideOptionsAnimation == null) {
        mHideOptionsAnimation =
            new TranslateAnimation(0, 0, mOptionsContainer.getHeight(), 0);
        mHideOptionsAnimation.setDuration(400);
        mHideOptionsAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        mHideOptionsAnimation.setAnimationListener(animationListener);
      } else if (!mHideOptionsAnimation.hasEnded()) {
        return;
      }

      mOptionsPaneVisible = true;
      mOptionsContainer.startAnimation(mHideOptionsAnimation);
      if (mSearchView != null) {
        // Opening clears any previous search text and switches the action bar to the editing
        // color.
        mSearchView.setUserText(null, false);
      }
      getSupportActionBar().setBackgroundDrawable(mEditingBarBackground);

      // The camera is moved with animation and its old position saved before the menu refresh.
      moveCameraToSelected(true);
      invalidateOptionsMenu();
    }
  }

  /** Shrinks the options header while the search field has the keyboard. */
  final void hideHeaderForKeyboard() {
    // Only while the pane is open and the input method is active on the search field; the header
    // shrinks to the action bar height so more of the list is visible.
    if (mOptionsPaneVisible && mInputMethodManager.isActive(mSearchView.getEditText())) {
      if (DEBUG) LogHelper.logDebug(TAG, "imm active with search edit text, hide header");
      final int h = getSupportActionBar().getHeight();
      setHeaderHeight(h);
    }
  }

  /** Restores the options panel header to its default height. */
  final void resetHeader() {
    if (mHeaderSpacer != null) {
      setHeaderHeight(mOptionsTopPadding);
    }
  }

  private boolean setHeaderHeight(int height) {
    final AbsListView.LayoutParams lp =
        (AbsListView.LayoutParams) mHeaderSpacer.getLayoutParams();
    boolean change = false;
    // Layout is requested only when the height really changes; the return value reports whether it
    // did.
    if (lp.height != height) {
      lp.height = height;
      mHeaderSpacer.requestLayout();
      change = true;
    }
    return change;
  }

  /** Moves the camera so the selected item shows above the options pane. */
  private void moveCameraToSelected(boolean savePosition) {
    // The current camera is saved on every call so restoreCameraPosition can return to it.
    mSavedCameraPosition = mGoogleMap.getCameraPosition();

    int actionBarHeight = getSupportActionBar().getHeight();

    int centerX = mMapContainer.getWidth() / 2;
    // Target point: horizontally centered, vertically halfway down the header gap below the action
    // bar. With width 1080, bar 168 and padding 400 the target is (540, 368).
    int centerY = actionBarHeight + mOptionsTopPadding / 2;
    LatLng selectedLatLng = mSelectedItem.getActivityMarker().getPosition();
    Projection p = mGoogleMap.getProjection();
    Point targetPos = p.toScreenLocation(selectedLatLng);
    int dx = centerX - targetPos.x;
    int dy = centerY - targetPos.y;

    // now turn all that into a new camera target
    targetPos = p.toScreenLocation(mGoogleMap.getCameraPosition().target);
    if (DEBUG) LogHelper.logDebug(TAG, "camera starting from screen coords " + targetPos.x + "," + targetPos.y);
    targetPos.x -= dx;
    targetPos.y -= dy;
    if (DEBUG) LogHelper.logDebug(TAG, "moving map camera by: " + dx + "," + dy);
    selectedLatLng = p.fromScreenLocation(targetPos);
    CameraUpdate update = CameraUpdateFactory.newLatLng(selectedLatLng);
    // Despite its name, savePosition only chooses animation over an instant move; the position is
    // saved either way.
    if (savePosition) {
      mGoogleMap.animateCamera(update, CAMERA_DURATION_GENERAL, null);
    } else {
      mGoogleMap.moveCamera(update);
    }
  }

  /** Moves the camera to the marker of selected item. */
  private void animateToSelected(int duration) {
    LatLng point = mSelectedItem.getActivityMarker().getPosition();
    mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(point), duration, null);
  }

  /** Animates to restored camera position and clears saved position value. */
  void restoreCameraPosition(int duration) {
    // One-shot: the saved position is cleared after use, so a second call does nothing.
    if (mSavedCameraPosition != null) {
      mGoogleMap.animateCamera(
          CameraUpdateFactory.newCameraPosition(mSavedCameraPosition), duration, null);
      mSavedCameraPosition = null;
    }
  }

  /** Initializes the application's action bar menu. */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    LogHelper.logDebug(TAG, "onCreateOptionsMenu");
    getMenuInflater().inflate(R.menu.m_map_activity, menu);
    mNextMenuItem = menu.findItem(R.id.m_menu_item_next);
    mPreviousMenuItem = menu.findItem(R.id.m_menu_item_previous);

    // The search view is the action view of the search item; onPrepareOptionsMenu and the search
    // handlers assume it exists after this.
    mSearchView =
        (PlaceSearchView) MenuItemCompat.getActionView(menu
            .findItem(R.id.m_menu_item_search));
    mSearchView.setOnTextChangeListener(new PlaceSearchTextListener(this));
    mSearchView.getEditText().setOnFocusChangeListener(new MenuFocusChangeListener(this,
        menu));
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu theMenu) {
    if (DEBUG) LogHelper.logDebug(TAG, "onPrepareOptionsMenu");
    final boolean searchViewHasFocus = mSearchView.getEditText().hasFocus();
    // Three menu states: pane open shows the mode's groups, splitting hides every group, and
    // otherwise only navigation shows.
    if (mOptionsPaneVisible) {
      theMenu.setGroupVisible(R.id.m_menu_group_navigation, false);
      theMenu.setGroupVisible(R.id.m_menu_group_place_naming, mOptionsMode == MODE_PLACE_PICK);
      theMenu.setGroupVisible(R.id.m_menu_group_activity_editing,
          (AppEnvironment.INSTANCE.isTestMode() && mOptionsMode == MODE_ACTIVITY_PICK));

      theMenu.findItem(R.id.m_menu_item_search).setVisible(mOptionsMode == MODE_PLACE_PICK);
      if (mOptionsMode == MODE_PLACE_PICK) {
        // Place naming actions are disabled while the search field has focus, or when the visit
        // has an unknown place and the adapter has no nearby places.
        theMenu.setGroupEnabled(R.id.m_menu_group_place_naming,
            !(searchViewHasFocus ||
                (mSelectedItem.getItem().place.isUnknown() && mPlaceAdapter.getCountNearbyPlaces() <= 0)));
        theMenu
            .findItem(R.id.m_menu_item_edit)
            .setTitle(
                mPlaceAdapter.isEditMode() ? R.string.m_menu_item_place_edit_stop : R.string.m_menu_item_place_edit_places);
      }
    } else if (mActivitySplitting) {
      theMenu.setGroupVisible(R.id.m_menu_group_navigation, false);
      theMenu.setGroupVisible(R.id.m_menu_group_place_naming, false);
      theMenu.setGroupVisible(R.id.m_menu_group_activity_editing, false);
    } else {
      theMenu.setGroupVisible(R.id.m_menu_group_navigation, true);
      theMenu.setGroupVisible(R.id.m_menu_group_place_naming, false);
      theMenu.setGroupVisible(R.id.m_menu_group_activity_editing, false);

      if (mItems != null) {
        // disable next/prev if necessary
        mNextMenuItem.setEnabled(mSelectedIndex + 1 < mItems.size());
        mPreviousMenuItem.setEnabled(mSelectedIndex > 0);
      } else {
        if (DEBUG) LogHelper.logWarning(TAG, "onPrepareOptionsMenu called but no items!");
      }
      theMenu.findItem(R.id.m_menu_item_search).setVisible(false);
    }

    return super.onPrepareOptionsMenu(theMenu);
  }

  /** Handle the public application menu options. */
  private boolean onMenuItemSelected(final MenuItem menuItem) {
    boolean handled = true;
    int itemId = menuItem.getItemId();
    // Home, previous, next and clear return true; the edit toggle, splitting and any other item
    // fall through with false, so the superclass still sees them.
    if (itemId == android.R.id.home) {
      finish();
    } else if (itemId == R.id.m_menu_item_previous) {
      selectPreviousItem();
    } else if (itemId == R.id.m_menu_item_next) {
      selectNextItem();
    } else if (itemId == R.id.m_menu_clear_name) {
      clearPlaceName();
    } else {
      if (itemId == R.id.m_menu_item_edit) {
        boolean enabled = mPlaceAdapter.toggleEditMode();
        menuItem.setChecked(enabled);
        invalidateOptionsMenu();
      } else if (itemId == R.id.m_menu_item_activity_splitting) {
        startActivitySplitting();
      }
      handled = false;
    }
    return handled;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem anItem) {
    // was event handled?
    return onMenuItemSelected(anItem) ? true : super.onOptionsItemSelected(anItem);
  }

  public int getItemCount() {
    return mItems.size();
  }

  /** Selects the next activity, does nothing if there is no next. */
  public void selectNextItem() {
    if (DEBUG) LogHelper.logDebug(TAG, "next, current " + mSelectedIndex);
    // With 3 items and index 2, 3 < 3 fails and nothing changes; the index is advanced before the
    // item is selected.
    if (mSelectedIndex >= 0 && mSelectedIndex + 1 < getItemCount()) {
      selectItem(mItems.get(++mSelectedIndex), true);
    }
  }

  /** Selects the previous activity, does nothing if there is no previous. */
  public void selectPreviousItem() {
    if (DEBUG) LogHelper.logDebug(TAG, "prev, current " + mSelectedIndex);
    // The index must be above 0; it is decremented before its item is selected.
    if (mSelectedIndex > 0 && mSelectedIndex - 1 < getItemCount()) {
      selectItem(mItems.get(--mSelectedIndex), true);
    }
  }

  /*******************************************************************************
   * Activity splitting logic begin
   ******************************************************************************/

  private void startActivitySplitting() {
    // All overlays and map listeners are removed so normal selection clicks cannot act while
    // splitting; the flag and menu refresh hide every menu group.
    clearItemOverlays();
    clearMapListeners();
    mActivitySplitting = true;
    invalidateOptionsMenu(); // hide the options menu
    hideOptionsPane();
    // swap in the splitting action bar
    final ActionBar actionBar = getSupportActionBar();
    // The standard action bar is hidden without animation and a splitting bar shown in its place.
    actionBar.setShowHideAnimationEnabled(false);
    actionBar.hide();
    View bar = findViewById(R.id.m_activity_splitting_action_bar);
    bar.setVisibility(View.VISIBLE);

    // Zoom into bounds
    mSelectedItem.addToMap(mGoogleMap);
    moveCameraToBounds(mSelectedItem.getBounds(), true);
    mSelectedItem.getActivityMarker().remove();
    mInfoLabel.setText("");

    findViewById(R.id.m_activity_splitting_slider).setVisibility(View.VISIBLE);
    setupSplittingData();
    // The splitter starts halfway along the route; a 1234.7 m route gives the seek bar a max of
    // 1234 and a starting progress of 617.
    double startDistance = (double) (mRouteLength / 2);

    mSplitterSeekBar =
        (SeekBar) findViewById(R.id.m_activity_splitting_seek_bar);
    mSplitterSeekBar.setMax((int) mRouteLength);
    mSplitterSeekBar.setProgress((int) startDistance);

    // init marker
    mSplitterMarker =
        mGoogleMap.addMarker(new MarkerOptions().position(splitterLatLng(startDistance))
            .anchor(0.5f, 0.5f)
            .icon(BitmapDescriptorFactory.fromResource(R.drawable.m_splitter)));
    updateSplitterMarker(startDistance);
    mSplitterMarker.showInfoWindow();
    // The splitting map click listener replaces the normal one cleared above, and the seek bar
    // listener moves the marker as the slider moves.
    setSplitterListeners();
  }

  void updateSplitterMarker(double distance) {
    // Position, rotation and the time title all come from the same route distance, so slider and
    // marker stay in step.
    mSplitterMarker.setPosition(splitterLatLng(distance));
    mSplitterMarker.setRotation(getSplitterRotation(distance));
    mSplitterMarker.setTitle(DateHelper.formatTime(this, splitterTime(distance).getTime()));
  }

  /**
   * Given the route distance, find position along polyline to place the splitter marker.
   * 
   * @param distance route distance
   * @return Location along polyline to place marker
   */
  private LatLng splitterLatLng(double distance) {
    // Requires distance within the route; with cumulative distances 0, 100, 250 and distance 150,
    // index 1 is returned and the point lies a third of the way, (150 - 100) / (250 - 100),
    // between points 1 and 2.
    int index = findDistanceIntervalIndex(distance);
    if (index == -1) {
      LogHelper.logDebug(TAG, "routeDistanceToLatLng - bad index from findDistanceIntervalIndex w/ distance: " + distance);
    }

    return SphericalUtil.interpolate(mRoutePoints.get(index),
        mRoutePoints.get(index + 1),
        (distance - mRouteDistances.get(index)) /
            (mRouteDistances.get(index + 1) - mRouteDistances.get(index)));
  }

  /**
   * Given the route distance, find the time from activity trace.
   * 
   * @param distance route distance in meters
   * @return Date interpolated between the track points framing this distance
   */
  private Date splitterTime(double distance) {
    // Track points share indexes with the cumulative distances, so the same fraction applies to
    // time: points 60 s apart with fraction 1/3 give 20 s after the earlier point.
    List<TrackPointModel> track = mSelectedItem.getItem().track;

    int index = findDistanceIntervalIndex(distance);
    if (index == -1) {
      LogHelper.logDebug(TAG,
          "routeDistanceToTime - bad index from findDistanceIntervalIndex w/ distance: " + distance);
    }
    double ratio =
        (distance - mRouteDistances.get(index)) /
            (mRouteDistances.get(index + 1) - mRouteDistances.get(index));
    long startTime = track.get(index).time.getTime();
    int interval =
        (int) ((track.get(index + 1).time.getTime() - startTime) * ratio);
    return new Date(startTime + interval);
  }

  /**
   * Compute the index that frames the point along the route.
   * 
   * @param distance Distance along route.
   * @return index of lower point framing point along trip, -1 if outside.
   */
  private int findDistanceIntervalIndex(double distance) {
    int size = mRouteDistances.size();
    // Returns the first segment whose end distance is at least the value; distance 0 gives 0, and
    // anything beyond the last entry gives -1.
    for (int i = 0; i < size - 1; i++) {
      if (distance <= mRouteDistances.get(i + 1)) {
        return i;
      }
    }
    LogHelper.logDebug(TAG, "findDistanceIntervalIndex: " + distance + " lies outside the route");
    return -1;
  }

  /**
   * Given a route LatLng, find its approximate route distance.
   * 
   * @param location route coordinate.
   * @return route distance in meters.
   */
  double latLngToRouteDistance(LatLng location) {
    // The fraction is measured as great-circle distance from the segment start: 30 m of a 120 m
    // segment is 0.25, so with cumulative distances 100 and 220 the result is 100 + 0.25 * 120 =
    // 130.
    int index = findLatLngIntervalIndex(location);
    if (index == -1) {
      LogHelper.logDebug(TAG, "latLngToRouteDistance - bad index from findLatLngIntervalIndex w/ latLng: "
          + location);
    }
    LatLng start = mRoutePoints.get(index);
    LatLng end = mRoutePoints.get(index + 1);
    double ratio =
        SphericalUtil.computeDistanceBetween(start, location) /
            SphericalUtil.computeDistanceBetween(start, end);
    double interval =
        mRouteDistances.get(index + 1) - mRouteDistances.get(index);
    return mRouteDistances.get(index) + ratio * interval;
  }

  private int findLatLngIntervalIndex(LatLng loc) {

    int size = mRouteDistances.size();
    for (int i = 0; i < size - 1; i++) {
      // Tests each consecutive pair as a geodesic path with PolyUtil's default tolerance and
      // returns the first segment containing the point.
      if (PolyUtil.isLocationOnPath(loc, Arrays.asList(mRoutePoints.get(i), mRoutePoints.get(i + 1)), true)) {
        return i;
      }
    }
    return -1;
  }

  private float getSplitterRotation(double distance) {
    int index = findDistanceIntervalIndex(distance);
    if (index == -1) {
      LogHelper.logDebug(TAG,
          "getSplitterRotationDegrees - bad index from findDistanceIntervalIndex w/ distance: " + distance);
    }

    // The heading is in degrees from north; headings in [0, 180) turn by -90 and the rest by +90,
    // so 45 becomes -45 and -30 becomes 60.
    double angle =
        SphericalUtil.computeHeading(mRoutePoints.get(index), mRoutePoints.get(index + 1));
    if (angle >= 0 && angle < 180) {
      return (float) (angle - 90);
    } else {
      return (float) (angle + 90);
    }
  }

  /**
   * Collects the route points with their cumulative distances and computes the total length of
   * the route.
   */
  private void setupSplittingData() {
    List<TrackPointModel> track = mSelectedItem.getItem().track;

    double distance = 0;
    final int traceNum = track.size();

    // An empty track leaves the lists and length unchanged; otherwise each call appends to both
    // lists.
    if (traceNum == 0) {
      LogHelper.logDebug(TAG, "setupSplittingData: activity has length 0");
    } else {
      // set the previous location to the first location
      LatLng prev = track.get(0).coordinate;
      LatLng cur;
      for (int i = 0; i < traceNum; i++) {
        cur = track.get(i).coordinate;
        mRoutePoints.add(cur);
        distance += SphericalUtil.computeDistanceBetween(prev, cur);
        mRouteDistances.add(Double.valueOf(distance));
        prev = cur;
      }
      mRouteLength = mRouteDistances.get(traceNum - 1);
    }
  }

  /**
   * Given a location, find the nearest point on the line segment
   * 
   * @param loc - user click point location.
   * @return LatLng - the closest point on the line, null if no point
   */
  LatLng nearestPointOnRoute(LatLng loc) {
    int size = mRoutePoints.size();
    double dist = Double.MAX_VALUE;
    LatLng segment_point1 = null;
    LatLng segment_point2 = null;
    // Picks the segment with the smallest PolyUtil.distanceToLine to the tap; the projection below
    // uses only that segment.
    for (int i = 0; i < size - 1; i++) {
      LatLng segStart = mRoutePoints.get(i);
      LatLng segEnd = mRoutePoints.get(i + 1);
      double d = PolyUtil.distanceToLine(loc, segStart, segEnd);
      if (d < dist) {
        segment_point1 = segStart;
        segment_point2 = segEnd;
        dist = d;
      }
    }

    // Compute Projection points
    Projection p = mGoogleMap.getProjection();
    Point seg_p1 = p.toScreenLocation(segment_point1);
    Point seg_p2 = p.toScreenLocation(segment_point2);
    Point u = p.toScreenLocation(loc);
    Point v = new Point(seg_p2.x - seg_p1.x, seg_p2.y - seg_p1.y);
    Point w = new Point(u.x - seg_p1.x, u.y - seg_p1.y);
    // t is the tap's projection onto the segment in screen pixels: a segment from (0, 0) to (10,
    // 0) and a tap at (5, 3) give 50 / 100 = 0.5.
    double dotProduct = (double) v.x * w.x + (double) v.y * w.y;
    double lengthSquared = (double) v.x * v.x + (double) v.y * v.y;
    double t = dotProduct / lengthSquared;

    LatLng projected_point = null;
    // If a projection onto the line exists
    if (!(t < 0) && !(t > 1)) {
      projected_point = SphericalUtil.interpolate(segment_point1, segment_point2, t);
    }
    return projected_point;
  }

  private void setSplitterListeners() {
    // when the map gets clicked, move marker to place on splitter
    mGoogleMap.setOnMapClickListener(new SplitterMapClickListener(this));
    // Move splitting marker as user moves slider
    mSplitterSeekBar.setOnSeekBarChangeListener(new SeekBarProgressListener(this));
  }

  /*******************************************************************************
   * Splitting logic end
   ******************************************************************************/

  /***********************************************************************
   * Map item logic
   ***********************************************************************/

  private void clearItemOverlays() {
    // Each item detaches its own overlays before the whole map is cleared.
    for (StorylineMapItem i : mItems) {
      i.removeFromMap();
    }
    mGoogleMap.clear();
  }

  private void clearMapListeners() {
    // Cleared while splitting so marker and info window handlers cannot change the selection.
    mGoogleMap.setOnCameraChangeListener(null);
    mGoogleMap.setOnMarkerClickListener(null);
    mGoogleMap.setOnInfoWindowClickListener(null);
    mGoogleMap.setOnMapClickListener(null);
    mGoogleMap.setInfoWindowAdapter(null);
  }

  private void setActionBarTitle(StorylineMapItem item) {
    ActionBar actionBar = getSupportActionBar();
    actionBar.setTitle(item.getTitle());
  }

  /**
   * Shows/Hides container below map depending on if activity has subtitle available
   * 
   * @param item map item with optional subtitle
   */
  private void updateOverlayLabel(StorylineMapItem item, boolean animate) {

    String s = item.getSubtitle();
    final boolean visible = (mInfoLabel.getVisibility() == View.VISIBLE);

    // A subtitle updates the label text and shows the label if hidden; no subtitle hides it,
    // leaving its old text in place.
    if (s != null) {
      mInfoLabel.setText(s);
      if (!visible) {
        showLabel(animate);
      }
    } else if (visible) {
      hideLabel(animate);
    }
  }

  private void showLabel(boolean animate) {
    mInfoLabel.setVisibility(View.VISIBLE);
    // Any translation left by a non-animated hide is cleared first so the label returns to its
    // resting spot.
    mInfoLabel.setTranslationY(0);
    if (animate) {
      // The opposite animation is cancelled and reset so both cannot run at once; fillAfter keeps
      // the label where the animation ends.
      if (mHideLabelAnimation != null) {
        mHideLabelAnimation.cancel();
        mHideLabelAnimation.reset();
      }
      if (mShowLabelAnimation == null) {
        mShowLabelAnimation =
            new TranslateAnimation(0, 0, mInfoLabel.getHeight(), 0);
        mShowLabelAnimation.setFillAfter(true);
        mShowLabelAnimation.setDuration(250);
        mShowLabelAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
      }
      mInfoLabel.startAnimation(mShowLabelAnimation);
    }
  }

  private void hideLabel(boolean animate) {
    mInfoLabel.setVisibility(View.INVISIBLE);
    if (animate) {
      if (mShowLabelAnimation != null) {
        mShowLabelAnimation.cancel();
        mShowLabelAnimation.reset();
      }
      if (mHideLabelAnimation == null) {
        mHideLabelAnimation =
            new TranslateAnimation(0, 0, 0, mInfoLabel.getHeight());
        mHideLabelAnimation.setFillAfter(true);
        mHideLabelAnimation.setDuration(250);
        mHideLabelAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
      }
      mInfoLabel.startAnimation(mHideLabelAnimation);
    } else {
      // Without animation the label is pushed down by its own height, which showLabel later resets
      // to 0.
      mInfoLabel.setTranslationY(mInfoLabel.getHeight());
    }
  }

  /** Invalidates options menu. */
  private void invalidateMenu() {
    invalidateOptionsMenu();
  }

  /** Selects an item from map, triggering internal UI changes. */
  void selectItem(StorylineMapItem item, boolean animate) {
    setSelectedItem(item, true, animate);
  }

  /***********************************************************************
   * Map methods
   ***********************************************************************/

  /** Displays an item on map as selected activity. */
  private void setSelectedItem(StorylineMapItem selectedItem, boolean moveCamera, boolean animate) {
    StorylineMapItem unselectedItem = mSelectedItem;
    // Reselecting the current item does nothing; the index is found with indexOf, so an item not
    // in mItems gives -1.
    if (mSelectedItem == null || !selectedItem.equals(mSelectedItem)) {
      mSelectedIndex = mItems.indexOf(selectedItem);
      mSelectedItem = selectedItem;
      if (DEBUG)
        LogHelper.logDebug(TAG, "set selected map item: " + mSelectedItem +
            ", at index: " + mSelectedIndex + ", map completed: " + mMapReady);
      if (mMapReady) {
        onItemSelected(unselectedItem, moveCamera, animate);
      } else {
        // The runnable keeps the previous item and the flags so onItemSelected can be run with
        // them once the map is ready.
        mPending = new PendingPlaceRunnable(this, unselectedItem, moveCamera, animate);
      }
    }
  }

  /** Performs UI changes when selected item changes. */
  final void onItemSelected(StorylineMapItem previousItem, boolean moveCamera, boolean animate) {
    // The previous item is deselected before the new one is marked, so only one item appears
    // selected.
    if (previousItem != null) {
      previousItem.setSelected(false);
    }
    mSelectedItem.setSelected(true);
    if (moveCamera) {
      moveCameraToBounds(mSelectedItem.getBounds(), animate);
    }
    setActionBarTitle(mSelectedItem);
    updateOverlayLabel(mSelectedItem, animate);
    invalidateMenu();

    // keep map centered if options pane is open
    if (mOptionsPaneVisible) {
      moveCameraToSelected(false);
    }

  }

  /** Removes the temporary view that blocks touch events on the map. */
  final void removeTouchBlocker() {
    if (mTouchBlocker != null) {
      // The blocker is cleared only when the map view is available; otherwise it stays and a later
      // call can remove it.
      View mapView = getSupportFragmentManager().findFragmentById(R.id.m_map).getView();
      if (mapView != null) {
        ViewGroup group = ((ViewGroup) mapView);
        group.removeView(mTouchBlocker);
        mTouchBlocker = null;
      }
    }
  }

  /** Adds a temporary view that blocks touch events on the map. */
  private void addTouchBlocker() {

    // add a view over the entire map to disable interaction
    ViewGroup containerView =
        (ViewGroup) getSupportFragmentManager().findFragmentById(R.id.m_map).getView();
    // The blocker view is created once and reused; it fills the whole map container.
    if (mTouchBlocker == null) {
      mTouchBlocker = new StopTouchEventsView(this);
      final FrameLayout.LayoutParams lp =
          new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
              FrameLayout.LayoutParams.MATCH_PARENT);
      mTouchBlocker.setLayoutParams(lp);
    }
    containerView.addView(mTouchBlocker);

  }

  /**
   * Translates map view to display selected activity in the largest possible size.
   * 
   * @param animate if true, the translation will be animated
   */
  private void moveCameraToBounds(LatLngBounds bounds, boolean animate) {
    if (bounds != null && bounds.northeast != null && bounds.southwest != null) {
      CameraUpdate cu;
      // Bounds that are not strictly wider and taller, such as a single point, are shown centered
      // at zoom 17 instead of fitted.
      if (bounds.northeast.latitude <= bounds.southwest.latitude ||
          bounds.northeast.longitude <= bounds.southwest.longitude) {
        cu = CameraUpdateFactory.newLatLngZoom(new LatLng(
            (bounds.southwest.latitude + bounds.northeast.latitude) / 2.0,
            (bounds.southwest.longitude + bounds.northeast.longitude) / 2.0), 17);
      } else {
        // Fitted bounds get padding of 1.3 times the action bar height, so a 168 px bar gives 218
        // px.
        cu =
            CameraUpdateFactory.newLatLngBounds(bounds,
                (int) Math.round(getSupportActionBar().getHeight() * 1.3));
      }
      if (DEBUG) LogHelper.logDebug(TAG, "Camera update to " + bounds);
      if (animate) {
        mGoogleMap.animateCamera(cu);
      } else {
        mGoogleMap.moveCamera(cu);
      }
    } else {
      // Missing bounds are reported as an error event and the camera stays where it is.
      EventSender.send(Event.errorMessage("apps", "LatLngBounds is null or one of its fields is null"));
    }
  }

  /** Wraps bitmap inside map marker bitmap and sets it as the item's icon. */
  void setMapIcon(StorylineMapItem item, Bitmap bitmap, boolean refreshMarker) {
    Resources res = getResources();
    final StorylineItemModel itemModel = item.getItem();
    // The place icon is color-inverted, and FB and Foursquare icons are scaled for screen density
    // before being placed on the marker background.
    bitmap = BitmapUtil.invertColors(bitmap);
    final PlaceModel place = itemModel.place;
    if (place != null && (place.isFoursquare() || place.isFB())) {
      // The size passed to scaleForDensity differs by source: 24 for FB places and 44 for
      // other Foursquare places.
      final int w;
      if (place.isFB()) {
        w = 24;
      } else {
        w = 44;
      }
      bitmap =
          BitmapUtil.scaleForDensity(bitmap, w, w, mDisplayMetrics);
    }

    try {
      // now we want to overlay the place icon onto this bitmap
      Bitmap b =
          BitmapFactory.decodeResource(res, R.drawable.m_map_marker_icon);
      // offset from bottom of bitmap, with y padding being half remaining space
      int offsetY = Math.round(-0.125f * b.getHeight());
      b =
          BitmapUtil.createOverlaidBitmap(res, b, bitmap,
              (b.getWidth() - bitmap.getWidth()) / 2,
              offsetY + (b.getHeight() - bitmap.getHeight()) / 2,
              bitmap.getWidth(),
              bitmap.getHeight());
      item.setIcon(BitmapDescriptorFactory.fromBitmap(b));
      // Changing the icon alone does not redraw the marker, so refreshMarker removes the item and
      // adds it back to the map.
      if (refreshMarker) {
        item.removeFromMap();
        item.addToMap(mGoogleMap);
      }
    } catch (Exception ex) {
      LogHelper.logError(TAG, "setting map icon failed", ex);
    }
  }

  /***********************************************************************
   * Segment (raw data) and database loading methods
   ***********************************************************************/

  private void clearItems() {
    // The list object is reused when it exists, and the map is cleared so no overlays of the
    // previous load remain.
    if (mItems != null) {
      mItems.clear();
    } else {
      mItems = new ArrayList<StorylineMapItem>();
    }
    mGoogleMap.clear();
  }

  private void populateItems(ArrayList<StorylineItemModel> models) {
    try {
      GoogleMap map = mGoogleMap;
      Resources res = getResources();
      StorylineMapItem defaultItem = null;
      clearItems();
      final int count = models != null ? models.size() : 0;
      for (int i = 0; i < count; ++i) {
        StorylineItemModel item = models.get(i);
        // The selection is matched against the model index; items whose addToMap fails are
        // skipped, so mItems can be shorter than the model list.
        boolean isSelected = i == mSelectedIndex;
        final String type = item.segmentType;
        StorylineMapItem mapItem = new StorylineMapItem(this, res, item, isSelected);
        if (mapItem.addToMap(map)) {
          mItems.add(mapItem);
          if (isSelected) {
            defaultItem = mapItem;
          }
          if ("place".equals(type) &&
              item.place != null && (item.place.isFB() || item.place.isFoursquare())) {
            // download the image and update the map marker
            final String iconUri = item.place.icon(mDisplayMetrics.densityDpi);
            // Icons are fetched only for http URIs of FB or Foursquare places; the listener sets
            // the marker icon when the image arrives.
            if (iconUri != null && iconUri.startsWith("http")) {
              mIconCache.get(iconUri, new MapImageLoadListener(this, mapItem));
            }
          }
        } else if (DEBUG) {
          LogHelper.logDebug(TAG, "Skipped unknown segment type: " + type);
        }
      }
      if (defaultItem != null) {
        // The default item is selected with camera move but no animation; any failure during
        // population is only logged.
        selectItem(defaultItem, false);
      }
    } catch (Exception e) {
      LogHelper.logError(TAG, "failed to initialize map" + e, e);
    }
  }

  /** Loads the stored segments of the selected date and puts them on the map. */
  private void loadSegments() {
    Cursor cursor = SegmentTable.queryBySdate(mDatabase, mDateLabel);
    try {
      if (!cursor.moveToFirst()) {
        LogHelper.logWarning(TAG, "no segment data found for " + mDateLabel);
        return;
      }
      // Column 1 of the first row holds the day's segments as a JSON array; parseSegments receives
      // the target date and true.
      JSONArray items = new JSONArray(cursor.getString(1));
      ArrayList<StorylineItemModel> models =
          StorylineItemModel.parseSegments(this, items, mTargetDate, true);
      populateItems(models);
    } catch (JSONException e) {
      LogHelper.logError(TAG, "failed to create json array from segments data", e);
    } finally {
      // The cursor is closed on every exit path, including the early return for a day with no
      // data.
      DatabaseFiles.closeQuietly(cursor);
    }
  }

  void onPlaceSearchChange(String text) {
    if (DEBUG) LogHelper.logDebug(TAG, "onPlaceSearchChange: " + text);
    if (mPlaceAdapter != null) {
      mPlaceAdapter.setUserTextEntry(text);
      // Local filtering happens on every change, while the network search only goes out after the
      // delay and only for blank text or three or more characters.
      mPlaceAdapter.getFilter().filter(text);
      // blank text also schedules a request, without a query
      if (TextUtils.isEmpty(text)) {
        mPlaceAdapter.setUserTextEntry(null);
        mHandler.removeMessages(MSG_SEARCH_TEXT_CHANGE);
        // Blank text schedules a query-free request, restoring the nearby results.
        mHandler.sendMessageDelayed(
            mHandler.obtainMessage(MSG_SEARCH_TEXT_CHANGE, null),
            DELAY_NETWORK_FILTER);
      } else if (text.length() < 3) {
        // wait until at least 3 characters are entered to send a request
        return;
      } else {
        // Each new message removes the queued one, so during fast typing only the last text
        // reaches the network: typing "caf" then "cafe" within 300 ms sends only "cafe".
        mHandler.removeMessages(MSG_SEARCH_TEXT_CHANGE);
        mHandler.sendMessageDelayed(
            mHandler.obtainMessage(MSG_SEARCH_TEXT_CHANGE, text),
            DELAY_NETWORK_FILTER);
      }
    }
  }

  /***********************************************************************
   * Implemented listeners
   ***********************************************************************/

  @Override
  public void onNegative(DialogFragment dialog) {
    super.onNegative(dialog);
  }

  @Override
  public void onPositive(DialogFragment dialog) {
    try {
      // Only the delete place dialog is handled here; other dialogs go to the superclass.
      if ("tagDeletePlace".equals(dialog.getTag())) {
        PlaceModel place =
            new PlaceModel(dialog.getArguments().getString("place"));
        final PlaceModel updatedPlace = new PlaceModel(place);
        boolean removed = mPlaceAdapter.removePlace(place, true);
        if (!removed) {
          LogHelper.logErrorMessage(TAG, "place to remove was not removed from places adapter: " + place);
        }
        // A template place is recorded in preferences rather than expired; any other place becomes
        // an expired copy stored as an update operation.
        if (place.isTemplate()) {
          mPreferences.addSelectedTemplatePlace(place.type).saveAsync();
        } else {
          updatedPlace.markExpired();
          PlaceOperationBuilder b =
              new PlaceOperationBuilder()
                  .setOldPlace(place)
                  .setPlace(updatedPlace)
                  .update();
          OperationsTable.insert(mDatabase, b.build().toContentValues());
        }
        mPlaceAdapter.setEditMode(false);
      } else {
        super.onPositive(dialog);
      }
    } catch (JSONException ex) {
      throw new IllegalStateException("failed to parse place to delete", ex);
    }
  }

  /** Starts the operation service, assigning the returned id to a newly created place. */
  private void postPlaceCreate(Object token) {
    ResultReceiver receiver = null;
    // A receiver is made only for a created place; with a null token the service starts without
    // one.
    if (token != null) {
      final PlaceModel model = (PlaceModel) token;
      // Results arrive through mHandler, so the id assignment runs on the same thread as the UI
      // code that reads these places.
      receiver = new ResultReceiver(mHandler) {
        @Override
        protected void onReceiveResult(int code, Bundle service) {
          switch (code) {
            case 1: // success
              try {
                long id = NetworkOperation.getResultFromBundle(service).getLong("id");
                // An id is assigned only once; the selected visit's place also gets it when isSame
                // matches, since it may be a different object describing the same place.
                if (!model.hasId()) {
                  if (DEBUG)
                    LogHelper.logDebug(TAG, "create operation executed, assigning id " + id +
                        " to " + model + ", selected: " + mSelectedItem.getItem().place +
                        " same: " + (model == mSelectedItem.getItem().place));
                  model.id = id;
                  if (mSelectedItem.isPlace()) {
                    PlaceModel p = mSelectedItem.getItem().place;
                    if (model.isSame(p)) {
                      p.id = id;
                    }
                  }

                } else {
                  LogHelper.logWarning(TAG,
                      "create operation executed but targetplace has already been assigned an id: "
                          + model);
                }
              } catch (JSONException e) {
                LogHelper.logError(TAG, "parsing service result failed", e);
              }
              break;
            // Codes 2 and 3 are only logged; the place stays without an id.
            case 2: // failure
              LogHelper.logWarning(TAG, "operation fail: " + service);
              break;
            case 3: // pending
              if (DEBUG) LogHelper.logDebug(TAG, "operation pending: " + service);
              break;
            default:
              break;
          }
        }
      };
    }
    NetworkOperation.startService(this, receiver);
  }
}
