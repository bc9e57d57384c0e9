/*
 * A map panel fragment that lets the user choose, clear, create, edit or delete the place for the
 * current storyline segment. On resume it takes the segment from MapActivity and fills
 * PlaceAdapter with nearby places from PipelineFacade and with FB place results fetched through a
 * Volley queue; search text, after a short delay, triggers further FB queries. Each chosen change
 * goes through commitPlaceChange, which updates the segment, records an operation in
 * OperationsTable, informs PipelineFacade, starts NetworkOperation and updates SegmentTable. Call
 * order matters: onActivityCreated builds the adapter and queue, onCreateOptionsMenu sets
 * searchView and onResume sets storylineItem, and later methods read all of them.
 */
package com.allalix.moves.ui.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.allalix.moves.MovesApplication;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.R;
import com.allalix.moves.base.MovesActivity;
import com.allalix.moves.operations.PlaceOperationBuilder;
import com.allalix.moves.database.DatabaseHelper;
import com.allalix.moves.database.OperationsTable;
import com.allalix.moves.database.SegmentTable;
import com.allalix.moves.place.search.FbSearchBuilder;
import com.allalix.moves.place.search.FbSearchRequest;
import com.allalix.moves.log.EventSender;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.util.BitmapLruCache;
import com.allalix.moves.util.DateHelper;
import com.allalix.moves.util.JsonUtils;
import com.allalix.moves.util.NetworkOperation;
import com.allalix.moves.ui.dialog.ConfirmDialogFragment;
import com.allalix.moves.ui.model.LocationModel;
import com.allalix.moves.ui.model.PlaceModel;
import com.allalix.moves.ui.model.StorylineItemModel;
import com.allalix.moves.ui.phone.PlaceEditorActivity;
import com.allalix.moves.ui.widget.MapOptionsListView;
import com.allalix.moves.ui.widget.PlaceAdapter;
import com.allalix.moves.ui.widget.PlaceSearchView;
import com.allalix.trace.OriginalTrackPoint;
import com.allalix.trace.PipelineFacade;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceEditingFragment extends MapPanelFragment {

    static final String logTag = LogHelper.tagFor(PlaceEditingFragment.class);

    /**
     * Receives the delayed search message 1 from onSearchTextChanged and is handed to
     * PlaceOperationResultReceiver for newly created places.
     */
    private final MapMessageHandler handler = new MapMessageHandler(this);

    final ProfileStore appState = ProfileStore.getInstance();
    final SQLiteDatabase database =
            DatabaseHelper.getInstance().getReadableDatabase();
    /**
     * Pick-log messages waiting to be sent, keyed by the segment start time; a second pick for the
     * same segment overwrites the first entry.
     */
    final HashMap<Date, String> pendingLogs =
            new HashMap<Date, String>();
    /**
     * Stays -1 unless set by other code; it is logged as pickeridx in every pick event.
     */
    int pickerIndex = -1;
    /**
     * Set on each onResume from MapActivity.getCurrentSegment; most methods here dereference it
     * and its place without checking.
     */
    StorylineItemModel storylineItem;
    private String storylineKey;
    int optionsTopPadding;
    Drawable editingBackground;

    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    PlaceAdapter placeAdapter;

    /**
     * nearbyEntries keeps the first non-search FB result only, while searchEntries is replaced by
     * every search response; both are written into the pick log.
     */
    private ArrayList<PlaceAdapter.Entry> nearbyEntries, searchEntries;
    private MapOptionsListView optionsList;
    private PlaceSearchView searchView;
    private View headerView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity context = getActivity();
        setHasOptionsMenu(true);

        // The queue serves both the FB place requests and the image loader, and is stopped in
        // onDestroy.
        requestQueue = Volley.newRequestQueue(context);
        imageLoader = new ImageLoader(requestQueue, new BitmapLruCache(20));

        Resources res = getResources();
        placeAdapter = new PlaceAdapter(context, imageLoader,
                R.string.m_place_names_header_provider_subtitle);
        optionsTopPadding = res.getDimensionPixelSize(
                R.dimen.m_map_options_top_padding);
        editingBackground = new ColorDrawable(
                res.getColor(R.color.m_actionbar_background_map_color_editing));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guards the case where the fragment is destroyed before onActivityCreated has created the
        // queue.
        if (requestQueue != null) {
            requestQueue.stop();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
            Bundle savedInstanceState) {

        View result = super.onCreateView(inflater, parent, savedInstanceState);

        ViewStub contentStub = getContentStub();
        contentStub.setLayoutResource(R.layout.m_snippet_map_option_list);
        optionsList = (MapOptionsListView) contentStub.inflate();

        // An empty view added as a non-selectable list header acts as top padding above the
        // options; clicking it slides the panel out and goes back.
        headerView = new View(getActivity());
        headerView.setOnClickListener(new BackClickListener(this));

        optionsList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        optionsList.addHeaderView(headerView, null, false);

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The segment and date key are read again on every resume so the list reflects the segment
        // currently selected on the map.
        MapActivity context = (MapActivity) getActivity();
        storylineItem = context.getCurrentSegment();
        storylineKey = context.getDateKey();
        initOptionsList();

        slideInPanel(new TitleResetAnimatorListener(this, context));

        context.centerOnSelectedMarker();
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.m_map_place_editing, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.m_menu_item_search);
        searchView = (PlaceSearchView) MenuItemCompat.getActionView(
                searchMenuItem);
        searchView.setOnTextChangeListener(new PlaceSearchTextListener(this));

        MapActivity context = (MapActivity) getActivity();
        searchView.getEditText().setOnFocusChangeListener(
                new SearchFocusListener(this, context));
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The naming group is enabled only when the search field is not focused and the segment
        // either already has a known place or there is at least one nearby place to choose from.
        menu.setGroupEnabled(R.id.m_menu_group_place_naming,
                !searchView.getEditText().hasFocus() &&
                        (!storylineItem.place.isUnknown() ||
                                placeAdapter.getCountNearbyPlaces() > 0));

        MenuItem editMenuItem = menu.findItem(R.id.m_menu_item_edit);
        editMenuItem.setTitle(placeAdapter.isEditMode() ?
                R.string.m_menu_item_place_edit_stop :
                R.string.m_menu_item_place_edit_places);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();

        if (id == R.id.m_menu_item_edit) {
            // toggleEditMode returns the new mode, which becomes the checked state; invalidating
            // the menu re-runs onPrepareOptionsMenu so the edit item's title switches too.
            item.setChecked(placeAdapter.toggleEditMode());
            getActivity().invalidateOptionsMenu();
        } else if (id == R.id.m_menu_clear_name) {
            clearPlaceName();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are dropped here and never reach the super implementation.
        if (resultCode == Activity.RESULT_OK) {

            PlaceModel place = null;

            try {
                place = new PlaceModel(data.getStringExtra(
                        PlaceEditorActivity.EXTRA_PLACE));
            } catch (JSONException e) {
                LogHelper.logError(logTag, "deserializing edited place failed",
                        e);
            }

            switch (requestCode) {
                // Request code 1 comes from startNewPlaceEditor and assigns the new place to the
                // segment; code 2 comes from startEditPlaceActivity and saves changes to an
                // existing place.
                case 1:
                    replacePlace(place);
                    reloadPlaces();
                    break;
                case 2:
                    saveEditedPlace(place);
                    reloadPlaces();
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }

        }
    }

    private void reloadPlaces() {
        MapActivity context = (MapActivity) getActivity();
        context.updateSelectedMarker();
        hideKeyboard();

        // Every completed change ends here: the map marker is refreshed, the keyboard hidden and
        // the panel slid out before a back press.
        slideOutPanel(new BackPressAnimatorListener(this, context));
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getEditText().getWindowToken(),
                0);
    }

    void setHeaderHeight(int height) {
        // The header lives inside a list, so it needs AbsListView layout params rather than those
        // of its parent view group.
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height);
        headerView.setLayoutParams(layoutParams);
    }

    private void initOptionsList() {
        setHeaderHeight(optionsTopPadding);
        // The adapter is reset with the segment's current place before nearby and FB entries are
        // added, so it starts empty of results each time the panel opens.
        placeAdapter.setSelectedPlace(storylineItem.place);
        placeAdapter.init();
        placeAdapter.setOnActionListener(new PlaceEditActionListener(this));
        optionsList.setDividerHeight(0);
        optionsList.setDivider(null);
        optionsList.setAdapter(placeAdapter);
        optionsList.setOnItemClickListener(new PlaceItemClickListener(this));

        loadNearbyPlaces();

        // first call with null so that we get our fb places first time
        fetchFacebookPlaces(null);
    }

    void onSearchTextChanged(String text) {
        placeAdapter.setUserTextEntry(text);
        // The local adapter filter runs on every keystroke, while the FB query is sent only after
        // 300 ms pass without a further change.
        placeAdapter.getFilter().filter(text);

        // the FB place search is delayed so that fast typing sends one request
        if (TextUtils.isEmpty(text)) {
            placeAdapter.setUserTextEntry(null);
            handler.removeMessages(1);
            handler.sendMessageDelayed(handler.obtainMessage(
                    1, null), 300);
        } else if (text.length() >= 3) {
            handler.removeMessages(1);
            handler.sendMessageDelayed(handler.obtainMessage(
                    1, text), 300);
        }
    }

    void startEditPlaceActivity(PlaceModel place) {
        Intent editIntent = PlaceEditorActivity.createIntent(
                getActivity(), place);
        // Request code 2 routes the editor's result to saveEditedPlace in onActivityResult.
        startActivityForResult(editIntent, 2);
    }

    private void saveEditedPlace(@NonNull PlaceModel place) {
        PlaceOperationBuilder operationBuilder = new PlaceOperationBuilder()
                .setPlace(place)
                .setOldPlace(place)
                .update();

        OperationsTable.insert(database,
                operationBuilder.build().toContentValues());
        placeAdapter.updatePlace(place);

        // PipelineFacade takes times as seconds in doubles, so milliseconds are multiplied by
        // 0.001; for example, 1500 ms becomes 1.5. A missing expiry is passed as 0.0.
        Date expirationTime = DateHelper.parseIso(place.expired);

        PipelineFacade.getInstance().UpdatePlaceAtTime(place.id,
                place.location.latitude, place.location.longitude,
                place.name, place.type, place.extra != null ? place.extra.toString() : "",
                storylineItem.startTime.getTime() * 0.001,
                storylineItem.endTime.getTime() * 0.001,
                expirationTime == null ? 0.0 : expirationTime.getTime() * 0.001);

        PlaceModel existingPlace =
                storylineItem.place;
        // The segment's own place object is refreshed only when the edited place is the same one,
        // so the segment shows the new name or type without being reassigned.
        if (place.isSame(existingPlace)) {
            existingPlace.updateFrom(place);
        }

        placeAdapter.setEditMode(false);
    }

    private void replacePlace(@NonNull PlaceModel place) {
        commitPlaceChange(storylineItem.place, place);
        placeAdapter.setEditMode(false);
    }

    final void showDeletePlaceDialog(@NonNull final PlaceModel place) {
        final ConfirmDialogFragment dialog =
                ConfirmDialogFragment.newInstance(
                        getString(R.string.m_dialog_delete_place_confirm_title),
                        getString(R.string.m_dialog_delete_place_confirm_message,
                                place.name),
                        getString(R.string.m_dialog_button_yes),
                        getString(R.string.m_dialog_button_no));

        try {
            final MovesActivity context = (MovesActivity) getActivity();
            // The place travels as JSON in the dialog arguments under "place"; a serialization
            // failure is turned into an IllegalStateException rather than showing a dialog without
            // it.
            dialog.getArguments().putString("place", place.toJSON().toString());
            dialog.show(context.getSupportFragmentManager(), "tagDeletePlace");
            dialog.setPositiveCallback(new PlaceDeleteCallback(this, dialog));
        } catch (JSONException e) {
            throw new IllegalStateException("place to json failed", e);
        }
    }

    private void clearPlaceName() {
        PlaceModel oldPlace = storylineItem.place;
        PlaceModel newPlace = new PlaceModel(oldPlace);
        // Clearing turns the place into an unknown one with no name, extra or id, set at the
        // segment's own location, and then commits it like any other change.
        newPlace.type = "unknown";
        newPlace.name = null;
        newPlace.extra = null;
        newPlace.id = -1L;
        newPlace.location = new LocationModel(storylineItem.location);
        commitPlaceChange(oldPlace, newPlace);

        reloadPlaces();
    }

    final void selectPlace(@NonNull PlaceModel place) {
        PlaceModel oldPlace = storylineItem.place;
        PlaceModel newPlace =
                new PlaceModel(oldPlace);
        newPlace.id = place.id;
        newPlace.extra = JsonUtils.copyJson(place.extra);
        newPlace.name = place.name;
        newPlace.type = place.type;
        // A template place has no location of its own, so the segment's location is used and the
        // chosen template type is recorded in the profile store, which is saved asynchronously.
        if (place.isTemplate()) {
            appState.addSelectedTemplatePlace(place.type).saveAsync();
            newPlace.location = new LocationModel(
                    storylineItem.location);
        } else {
            newPlace.location = new LocationModel(place.location);
        }
        commitPlaceChange(oldPlace, newPlace);
        reloadPlaces();
    }

    void startNewPlaceEditor(String placeName) {
        PlaceModel place = new PlaceModel(storylineItem.place);
        // The editor opens with a user-type copy of the current place named after the typed text;
        // request code 1 routes its result to replacePlace.
        place.type = "user";
        place.name = placeName;
        Intent intent = PlaceEditorActivity.createIntent(getActivity(), place);
        startActivityForResult(intent, 1);
    }

    private void loadNearbyPlaces() {
        LocationModel loc = storylineItem.place.location;
        if (loc != null) {
            PipelineFacade service = PipelineFacade.getInstance();
            // Nearby places come from PipelineFacade within the same 200 radius that the FB
            // request uses.
            PlaceModel[] nearbyPlaces = service.getNearbyPlaces(
                    loc.latitude, loc.longitude, 200.0);
            showNearbyPlaces(nearbyPlaces);
        }
    }

    private void showNearbyPlaces(PlaceModel[] nearbyPlaces) {
        if (nearbyPlaces != null) {
            ArrayList<PlaceAdapter.Entry> entries = 
                    new ArrayList<PlaceAdapter.Entry>(nearbyPlaces.length);

            for (PlaceModel place: nearbyPlaces) {
                entries.add(placeAdapter.createPlaceEntry(place));
            }
            // With the beta feature enabled, an empty list is added in place of the built entries.
            if (appState.isBetaFeatureEnabled()) {
                placeAdapter.addNearbyPlaces(new ArrayList<PlaceAdapter.Entry>());
            } else {
                placeAdapter.addNearbyPlaces(entries);
            }

            // The current search text is applied again so newly added entries respect the filter;
            // searchView is null until onCreateOptionsMenu has run.
            if (searchView != null) {
                placeAdapter.getFilter().filter(searchView.getUserText());
            }
        }
    }

    void fetchFacebookPlaces(String query) {
        // Returns with a warning when no segment or place is set yet, since storylineItem is first
        // assigned in onResume.
        if (storylineItem == null || storylineItem.place == null) {
            LogHelper.logWarning(logTag,
                    "unhandled condition, delayed FB places update");
            return;
        }
        LocationModel loc = storylineItem.place.location;
        if (loc != null) {
            // Null or empty text means a nearby fetch; any other text marks the response as a
            // search result.
            final boolean isSearch = !TextUtils.isEmpty(query);

            FbSearchRequest request = new FbSearchBuilder(getActivity())
                    .radius(200).limit(30)
                    .location(loc.latitude, loc.longitude)
                    .text(query)
                    .withResponseListener(new FacebookPlacesListener(this, isSearch))
                    .withErrorListener(new FbPlacesErrorListener(this))
                    .build();

            requestQueue.add(request);
        }
    }

    /**
     * Converts the "places" array of a response into FB place entries with id -1 and type
     * "facebook", storing the FB id, category and, when present, the first category's icon in
     * extra.
     */
    void parseFacebookPlaces(@NonNull JSONObject place, boolean isSearch) {
        try {
            JSONArray places = place.getJSONArray("places");
            int size = places.length();
            ArrayList<PlaceAdapter.Entry> fbPlaces =
                    new ArrayList<PlaceAdapter.Entry>(size);

            for (int i = 0; i < size; i++) {
                JSONObject fbPlace = places.getJSONObject(i);
                PlaceModel placeModel = new PlaceModel();
                placeModel.id = -1L;
                placeModel.name = fbPlace.getString("name");
                placeModel.type = "facebook";
                JSONObject location = fbPlace.getJSONObject("location");
                placeModel.location = new LocationModel(
                        location.getDouble("latitude"),
                        location.getDouble("longitude"));

                JSONObject extra = new JSONObject();
                extra.put("id", fbPlace.getString("id"));
                extra.put("category", fbPlace.getString("category"));
                // category_list and its icon are optional, whereas name, id, category and location
                // are read with getters that throw if they are missing.
                JSONArray categoryList = fbPlace.optJSONArray("category_list");
                if (categoryList != null && categoryList.length() > 0) {
                    JSONObject category = categoryList.getJSONObject(0);
                    String icon = category.optString("icon");
                    if (!TextUtils.isEmpty(icon)) {
                        extra.put("icon", icon);
                    }
                }

                placeModel.extra = extra;

                fbPlaces.add(placeAdapter.createPlaceEntry(placeModel));
            }

            if (!isSearch) {
                // Only the first nearby response is kept, so later null-query fetches, such as
                // after clearing the search, do not replace what the pick log reports as
                // nearby_results.
                if (nearbyEntries == null) {
                    nearbyEntries = fbPlaces;
                }
                placeAdapter.addFBPlaces(fbPlaces);
            } else {
                // Search results are added with true and the kept nearby FB entries are added back
                // with false, so the nearby FB places stay listed alongside the matches.
                searchEntries = fbPlaces;
                placeAdapter.addFBPlaces(fbPlaces, true);
                if (nearbyEntries != null) {
                    placeAdapter.addFBPlaces(nearbyEntries, false);
                }
            }

            placeAdapter.getFilter().filter(searchView.getUserText());
        } catch (Exception e) {
            LogHelper.logError(logTag, "failed to parse FB places", e);
        }
    }

    /**
     * Saves the updated place on our backend
     * @param oldPlace    place before changes
     * @param newPlace    place after changes
     */
    private void commitPlaceChange(@NonNull PlaceModel oldPlace,
                                   @NonNull PlaceModel newPlace) {
        if (oldPlace.equals(newPlace)) {
            // in case we don't have a change, do nothing
            return;
        }

        // The pick event is logged only for places without an id, checked before the FB or
        // Foursquare id matching below can change that id.
        if (!newPlace.hasId()) {
            logPlaceEditEvent(newPlace, storylineItem);
        }
        // The segment takes the new place before the operation is built, so a later step failing
        // still leaves the segment showing the new place.
        storylineItem.place = newPlace;

        if (newPlace.isFB() || newPlace.isFoursquare()) {
            // take the id of the first matching place in the list
            PlaceModel matched = placeAdapter.matchFirst(newPlace);
            // The id borrowed from the first matching list entry is seen by the second hasId check
            // below, so a matched place may be recorded as a plain update without a create.
            if (matched != null) {
                newPlace.id = matched.id;
            }
        }

        PlaceOperationBuilder operationBuilder =
                new PlaceOperationBuilder()
                        .setSegment(storylineItem.startTime,
                                storylineItem.endTime)
                        .setPlace(newPlace)
                        .setDate(storylineKey)
                        .setOldPlace(oldPlace)
                        .update();

        PipelineFacade.getInstance().CreatePlaceAtTime(
                newPlace.location.latitude, newPlace.location.longitude,
                newPlace.name, newPlace.type,
                newPlace.extra != null ? newPlace.extra.toString() : "",
                storylineItem.startTime.getTime() * 0.001,
                storylineItem.endTime.getTime() * 0.001);

        PlaceModel newRemotePlace = null;
        // A place still without an id is marked as a create and handed on so its result receiver
        // can receive the id assigned later.
        if (!newPlace.hasId()) {
            operationBuilder.create();
            newRemotePlace = newPlace;
        }

        OperationsTable.insert(database,
                operationBuilder.build().toContentValues());
        // The operation row is inserted before the network service starts, so the service has the
        // operation available when it runs.
        notifyPlaceChanged(newRemotePlace);

        // The cached segments for this date key are updated locally from the old place to the new
        // one.
        SegmentTable.updatePlace(database, storylineKey, oldPlace, newPlace);

        try {
            com.facebook.appevents.AppEventsLogger appEventsLogger =
                    com.facebook.appevents.AppEventsLogger.newLogger(getActivity());
            // A missing userId in the registration throws JSONException, which only skips the
            // analytics event; the place change has already been committed.
            String userId = appState.getRegistration()
                    .getString("userId");
            Bundle parameters = new Bundle();
            parameters.putString("FBMovesUserID", userId);
            appEventsLogger.logEvent("FBMovesPlaceNameEvent", parameters);
        } catch (JSONException e) {
            // do nothing
        }
    }

    private void notifyPlaceChanged(Object o) {
        // Callers pass either a PlaceModel or null; the service is started in both cases, with a
        // result receiver only for a place being created.
        final PlaceModel remotePlace = (PlaceModel) o;

        // only a newly created place gets a receiver for its server id, else null is passed on
        PlaceOperationResultReceiver receiver = remotePlace != null ?
                new PlaceOperationResultReceiver(this, handler, remotePlace) : null;
        // Called even when the receiver is null.
        NetworkOperation.startService(getActivity(), receiver);
    }

    // FB place pick request logger
    private void logPlaceEditEvent(@NonNull PlaceModel place,
                                   @NonNull StorylineItemModel storylineItem)  {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("pickeridx", pickerIndex);
        if (!place.isFB()) {
            data.put("placeid", null);
        } else {
            // For places built in parseFacebookPlaces, extra holds the FB place id under "id".
            data.put("placeid", place.extra.optString("id"));
        }

        // was_prelabeled tells whether the segment's place was already an FB place before this
        // pick; storylineItem.place is still the old place here because commitPlaceChange logs
        // before reassigning it.
        if (storylineItem.place.isFB()) {
            data.put("was_prelabeled", 1);
        } else {
            data.put("was_prelabeled", 0);
        }
        data.put("name", place.name);
        data.put("lat", storylineItem.place.location.latitude);
        data.put("lon", storylineItem.place.location.longitude);
        // Log times are whole seconds from integer division, so 90999 ms becomes 90, unlike the
        // fractional seconds passed to PipelineFacade.
        data.put("visit_start", storylineItem.startTime.getTime() / 1000L);
        data.put("visit_end", storylineItem.endTime.getTime() / 1000L);
        String queryString = searchView.getUserText();
        if (queryString != null && !queryString.isEmpty()) {
            data.put("query_string", queryString);
        }

        // A list never filled yields an empty JSON array instead of a missing key.
        List<Object> nearbyResults = toJsonEntries(nearbyEntries);
        data.put("nearby_results", new JSONArray(nearbyResults));
        List<Object> search_results = toJsonEntries(searchEntries);
        data.put("search_results", new JSONArray(search_results));

        try {
            OriginalTrackPoint[] points =
                    PipelineFacade.getInstance().getRawLocationPoints(
                            storylineItem.startTime.getTime() * 0.001,
                            storylineItem.endTime.getTime() * 0.001);
            if (points != null && points.length > 0) {
                data.put("raw_locs", new JSONArray(toJsonPoints(points)));
            }
        } catch (JSONException je) {
            LogHelper.logErrorMessage(logTag, "Error generating raw locations");
            EventSender.logException(je);
        }

        final String message = new JSONObject(data).toString();
        final Date startTime = storylineItem.startTime;
        // The message is stored under the segment start and sent 20 seconds later by
        // FacebookPlacePickLogger, which receives the same start time and message.
        pendingLogs.put(startTime, message);
        MovesApplication.getHandler().postDelayed(
                new FacebookPlacePickLogger(this, startTime, message),
                // timer to 20 sec
                20000L);
    }

    private List<Object> toJsonEntries(ArrayList<PlaceAdapter.Entry> entries) {
        List<Object> result = new ArrayList<Object>();

        if (entries != null) {
            for (PlaceAdapter.Entry entry : entries) {
                Map<String, String> data = new HashMap<String, String>();
                String fbid = entry.place.fbPlaceId();
                // Entries without an FB place id are written as "na" so every item has an fbid
                // field.
                data.put("fbid", fbid != null ? fbid : "na");
                data.put("name", entry.place.name);
                JSONObject obj = new JSONObject(data);
                result.add(obj);
            }
        }
        return result;
    }

    private List<Object> toJsonPoints(OriginalTrackPoint[] points) throws JSONException {
        // Returns null for a null array; the only caller passes a non-empty array, so its
        // JSONArray always gets a list.
        List<Object> result = null;

        if (points != null) {
            result = new ArrayList<Object>();

            for (OriginalTrackPoint point : points) {
                result.add(point.toJSON());
            }
        }

        return result;
    }
}
