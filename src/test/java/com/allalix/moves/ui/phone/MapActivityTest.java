/*
 * Robolectric tests of the day map screen. setUp stores a registration, initializes the pipeline
 * and stores the SEGMENTS day through SummaryProcessor, and open starts MapActivity on one segment
 * index. Helpers use ReflectionHelpers to reach private fields: the map's markers and polylines,
 * the activity's menu items, Volley queue, search view and options list. storedPlace,
 * storedActivity and operations read back the rows the screen writes, so each test can check the
 * map, the stored segments and the queued operations after an interaction. waitFor covers results
 * that arrive from other threads.
 */
package com.allalix.moves.ui.phone;

import com.allalix.moves.MovesServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.allalix.moves.ProfileStore;
import com.allalix.moves.R;
import com.allalix.moves.database.DatabaseHelper;
import com.allalix.moves.database.OperationsTable;
import com.allalix.moves.database.SegmentTable;
import com.allalix.moves.database.SummaryTable;
import com.allalix.moves.operations.ActivityEditOperation;
import com.allalix.moves.operations.PlaceOperation;
import com.allalix.moves.service.NetworkOperationsService;
import com.allalix.moves.ui.common.ActivityType;
import com.allalix.moves.ui.model.PlaceModel;
import com.allalix.moves.ui.widget.PlaceAdapter;
import com.allalix.moves.ui.widget.PlaceSearchView;
import com.allalix.moves.upload.SummaryProcessor;
import com.allalix.moves.util.NetworkOperation;
import com.allalix.trace.PipelineFacade;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * The day map as SummaryFragment opens it (extras date_label, selected_index, target_date) on the
 * segments SummaryProcessor stores: a home visit, a walk and an unknown visit. The map is the
 * stand-in GoogleMap of the screen's SupportMapFragment; what it keeps is read from its fields, and
 * taps reach the screen through the listeners it hands the map.
 * Place searches and queued operations are checked up to the queued request and operation row
 * (the server is not part of these tests).
 */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    @Rule
    public final MovesServerRule rule = new MovesServerRule();

    /**
     * Used both as the intent's date_label and as the segment table key for the day. It matches
     * the date in every SEGMENTS timestamp.
     */
    static final String DAY = "20240315";

    /**
     * Segments in index order: 0, a two-hour home visit; 1, a 30-minute walk with three track
     * points; 2, an unknown place. The walk's last point equals place 2's location, so the walk
     * ends where the last visit begins.
     */
    static final String SEGMENTS = "["
            + "{\"type\":\"place\",\"startTime\":\"20240315T060000Z\",\"endTime\":\"20240315T080000Z\","
            + "\"place\":{\"id\":1,\"type\":\"home\",\"location\":{\"lat\":60.17,\"lon\":24.94}},"
            + "\"location\":{\"lat\":60.17,\"lon\":24.94}},"
            + "{\"type\":\"move\",\"startTime\":\"20240315T080000Z\",\"endTime\":\"20240315T083000Z\","
            + "\"activities\":[{\"activity\":\"wlk\",\"startTime\":\"20240315T080000Z\",\"totalTime\":1800,"
            + "\"totalDistance\":2000,\"steps\":2500,\"trackPoints\":["
            + "{\"lat\":60.17,\"lon\":24.94,\"hacc\":10,\"time\":\"20240315T080000Z\"},"
            + "{\"lat\":60.175,\"lon\":24.95,\"hacc\":10,\"time\":\"20240315T081500Z\"},"
            + "{\"lat\":60.18,\"lon\":24.96,\"hacc\":10,\"time\":\"20240315T083000Z\"}]}]},"
            + "{\"type\":\"place\",\"startTime\":\"20240315T083000Z\",\"endTime\":\"20240315T120000Z\","
            + "\"place\":{\"id\":2,\"type\":\"unknown\",\"location\":{\"lat\":60.18,\"lon\":24.96}},"
            + "\"location\":{\"lat\":60.18,\"lon\":24.96}}]";

    /**
     * Writable database from the DatabaseHelper singleton, opened in setUp and read by the helpers
     * below.
     */
    SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        // The profile gets a user id, auth key and server before anything is stored or opened.
        JSONObject reg = new JSONObject().put("status", "OK").put("userId", "42")
                .put("authKey", "k").put("server", "127.0.0.1:9");
        ProfileStore.getInstance().storeRegistration(reg);
        // Initialized here because the tests create pipeline places before opening the screen.
        PipelineFacade.initialize();
        db = DatabaseHelper.getInstance().getWritableDatabase();
        // Stores SEGMENTS as a day answer with an empty summary; "e1" is passed through as given.
        SummaryProcessor.processSummaryJson(db, DAY,
                "{\"summary\":{},\"segments\":" + SEGMENTS + "}", "e1");
    }

    static MapActivity open(int index) {
        // Carries the three extras the summary screen sends: the label, the segment to select, and
        // the date parsed from the label. Idles after setup so the map work posted on creation is
        // done.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class);
        intent.putExtra("date_label", DAY);
        intent.putExtra("selected_index", index);
        intent.putExtra("target_date", SummaryTable.parseDate(DAY));
        MapActivity a = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    static GoogleMap map(MapActivity a) {
        // The map is taken from the fragment with id m_map, so the helpers can read its fields.
        return ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.m_map)).getMap();
    }

    static List<Marker> markers(GoogleMap map) {
        // Reads the map's private markers list, holding both place markers and the walk's midpoint
        // marker.
        return ReflectionHelpers.getField(map, "markers");
    }

    static int alpha(Polyline line) {
        // The unsigned shift >>> 24 leaves only the alpha byte, 0 to 255. A colour 0xC0xxxxxx
        // gives 0xC0 (192), the selected line's alpha; 0x50 (80) is the unselected one.
        return ((Integer) ReflectionHelpers.getField(line, "color")) >>> 24;
    }

    static MenuItem menuItem(MapActivity a, String field) {
        // Menu items are private activity fields, looked up by field name.
        return ReflectionHelpers.getField(a, field);
    }

    static Marker shownInfoWindow(GoogleMap map) {
        // Returns the first marker whose info window is shown, or null if none is, which the tests
        // treat as the selected item.
        for (Marker m : markers(map)) {
            if (m.isInfoWindowShown()) return m;
        }
        return null;
    }

    @Test
    public void opensItemOnMapAndStepsThroughItems() throws Exception {
        MapActivity a = open(1);
        GoogleMap map = map(a);
        List<Polyline> lines = ReflectionHelpers.getField(map, "polylines");
        // two places as markers, the walk as a polyline with its midpoint marker
        assertEquals(3, markers(map).size());
        assertEquals(1, lines.size());
        // the walk is selected: opaque line, its midpoint marker's info window shown
        assertEquals(0xC0, alpha(lines.get(0)));
        assertEquals(a.getString(R.string.m_activity_title_walking_long), shownInfoWindow(map).getTitle());
        // The walk is index 1 of 3, so Next is enabled.
        assertTrue(menuItem(a, "mNextMenuItem").isEnabled());

        // next: the last place, and Next disabled there
        shadowOf(a).clickMenuItem(R.id.m_menu_item_next);
        shadowOf(Looper.getMainLooper()).idle();
        // Next moves from index 1 to 2. The walk's line falls to alpha 0x50, and the unknown
        // place's marker opens its window.
        assertEquals(0x50, alpha(lines.get(0)));
        assertEquals(a.getString(R.string.m_segment_unknown_place), shownInfoWindow(map).getTitle());
        assertFalse(menuItem(a, "mNextMenuItem").isEnabled());
        assertTrue(menuItem(a, "mPreviousMenuItem").isEnabled());

        // previous twice: the first place (home), Previous disabled
        shadowOf(a).clickMenuItem(R.id.m_menu_item_previous);
        // Two Previous presses from index 2 reach index 0, home at latitude 60.17, where Previous
        // is disabled.
        shadowOf(a).clickMenuItem(R.id.m_menu_item_previous);
        shadowOf(Looper.getMainLooper()).idle();
        Marker home = shownInfoWindow(map);
        assertEquals(60.17, home.getPosition().latitude, 1e-9);
        assertFalse(menuItem(a, "mPreviousMenuItem").isEnabled());

        // tap on the map near the walk selects it; tap on the last place's marker selects that
        new MapClickListener(a).onMapClick(new LatLng(60.1751, 24.9501));
        // Listeners are built on the activity and called directly, as the map would call them. The
        // point 60.1751, 24.9501 lies next to the walk's middle track point 60.175, 24.95, so the
        // walk is selected again.
        assertEquals(0xC0, alpha(lines.get(0)));
        Marker last = null;
        // Picks the marker at the last place's coordinates that carries a snippet.
        for (Marker m : markers(map)) {
            if (m.getPosition().latitude == 60.18 && m.getPosition().longitude == 24.96
                    && m.getSnippet() != null) last = m;
        }
        new MapMarkerClickListener(a).onMarkerClick(last);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(last.isInfoWindowShown());
        assertEquals(0x50, alpha(lines.get(0)));
    }

    /** Stops the screen's Volley queue so the requests it is given stay queued, and returns it. */
    static RequestQueue stopQueue(MapActivity a) {
        // Reads the private mRequestQueue field. After stop, add still records requests as
        // current, so queued can list them.
        RequestQueue queue = ReflectionHelpers.getField(a, "mRequestQueue");
        queue.stop();
        return queue;
    }

    static List<Request<?>> queued(RequestQueue queue) {
        // cancelAll visits each current request. This filter records each one and returns false,
        // so none is cancelled.
        final List<Request<?>> requests = new ArrayList<Request<?>>();
        queue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                requests.add(request);
                return false;
            }
        });
        return requests;
    }

    static void openOptions(MapActivity a) {
        // Clicks the info window of the selected marker, which opens the options pane. Fails with
        // an exception if no window is shown.
        new MapInfoWindowClickListener(a).onInfoWindowClick(shownInfoWindow(map(a)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (filters and AsyncTasks run on threads). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Checks the condition before each sleep, then polls every 10 ms and idles the main looper
        // so results posted from threads are delivered. Fails with "timed out" once 5000 ms have
        // passed.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static int positionOf(PlaceAdapter adapter, String name) {
        // Only entries of place type count; the first whose title equals name wins, and -1 means
        // none.
        for (int i = 0; i < adapter.getCount(); i++) {
            PlaceAdapter.Entry e = adapter.getEntry(i);
            if (e.type == PlaceAdapter.ITEM_TYPE_PLACE && name.equals(e.title)) return i;
        }
        return -1;
    }

    JSONObject storedPlace(int index) throws Exception {
        // Reads the first row's column 1 for DAY, a JSON array of segments, and returns the place
        // of the segment at index. Throws JSONException if that segment has no place.
        Cursor c = SegmentTable.queryBySdate(db, DAY);
        try {
            c.moveToFirst();
            return new JSONArray(c.getString(1)).getJSONObject(index).getJSONObject("place");
        } finally {
            c.close();
        }
    }

    String storedActivity(int index) throws Exception {
        // Returns the type of the first activity of the move segment at index; 1 is the walk.
        Cursor c = SegmentTable.queryBySdate(db, DAY);
        try {
            c.moveToFirst();
            return new JSONArray(c.getString(1)).getJSONObject(index).getJSONArray("activities")
                    .getJSONObject(0).getString("activity");
        } finally {
            c.close();
        }
    }

    List<String> operations() {
        // Column 2 of each operations row, in query order. NetworkOperation.fromJsonString parses
        // these strings back into operations.
        List<String> ops = new ArrayList<String>();
        Cursor c = OperationsTable.queryAll(db);
        while (c.moveToNext()) ops.add(c.getString(2));
        c.close();
        return ops;
    }

    @Test
    public void namesPlaceFromNearbyAndSearchedPlaces() throws Exception {
        // A user place about ten metres from the unknown place at index 2 is created, so it is
        // listed among that visit's nearby places.
        PipelineFacade.getInstance().CreatePlaceAtTime(60.1801, 24.9601, "Corner Cafe", "user", "", 0, 0);
        MapActivity a = open(2);
        // The queue is stopped before the pane opens, so the nearby search it sends stays queued
        // for inspection.
        RequestQueue queue = stopQueue(a);
        openOptions(a);
        // nearby places from the pipeline, and a place search around the visit without text
        final PlaceAdapter adapter = a.mPlaceAdapter;
        // The pipeline place is already listed when the pane opens. The one queued request is the
        // search around the visit, with radius 200 and no text.
        assertTrue(positionOf(adapter, "Corner Cafe") >= 0);
        List<Request<?>> requests = queued(queue);
        assertEquals(1, requests.size());
        String url = requests.get(0).getUrl();
        assertTrue(url, url.startsWith(rule.get().baseUrl() + "/api/v1/user/places/fbsearch?"));
        assertTrue(url, url.contains("lat=60.18&") && url.contains("radius=200&") && !url.contains("text="));

        // typing: under three letters nothing is sent, then only the last text after 300 ms
        PlaceSearchView search = ReflectionHelpers.getField(a, "mSearchView");
        // Each change restarts a 300 ms delay. After 299 ms only the first request exists. One
        // more millisecond, 300 ms after "pizza", adds its search, while "pi" is under three
        // letters and sends nothing.
        search.getEditText().setText("pi");
        search.getEditText().setText("pizz");
        search.getEditText().setText("pizza");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299));
        assertEquals(1, queued(queue).size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        requests = queued(queue);
        assertEquals(2, requests.size());
        Request<?> searchRequest = null;
        for (Request<?> r : requests) {
            // The text search is told apart from the nearby search by its text= parameter.
            if (r.getUrl().contains("text=")) searchRequest = r;
        }
        assertTrue(searchRequest.getUrl(), searchRequest.getUrl().contains("text=pizza&"));

        // the server's answer (handed to the request here) lists the places found
        JSONObject answer = new JSONObject("{\"places\":[{\"id\":\"123\",\"name\":\"Pizza Roma\","
                + "\"category\":\"Restaurant\",\"location\":{\"latitude\":60.1802,\"longitude\":24.9602}}]}");
        // deliverResponse is protected in Volley's Request, so it is called by reflection with the
        // JSON as its Object argument. This runs the screen's listener as if the network had
        // answered.
        ReflectionHelpers.callInstanceMethod(searchRequest, "deliverResponse",
                ReflectionHelpers.ClassParameter.from(Object.class, answer));
        // The adapter's list is refilled off the main thread, hence waitFor.
        waitFor(() -> positionOf(adapter, "Pizza Roma") >= 0);

        // pick it: an operation queued, the service started, the pipeline told, the segments updated
        ListView list = ReflectionHelpers.getField(a, "mOptionsList");
        // List positions are one ahead of adapter positions, so the adapter index plus one is
        // clicked.
        int position = positionOf(adapter, "Pizza Roma") + 1;
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> ops = operations();
        assertEquals(1, ops.size());
        assertTrue(NetworkOperation.fromJsonString(ops.get(0)) instanceof PlaceOperation);
        assertTrue(ops.get(0), ops.get(0).contains("Pizza Roma") && ops.get(0).contains("create"));
        // the service that uploads queued operations is started, to hand back the new place's id
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NetworkOperationsService.class.getName(), service.getComponent().getClassName());
        // The service intent carries exactly one extra.
        assertEquals(1, service.getExtras().size());
        boolean told = false;
        // The pipeline must now list the chosen place within 200 of the visit.
        for (PlaceModel p : PipelineFacade.getInstance().getNearbyPlaces(60.18, 24.96, 200)) {
            told |= "Pizza Roma".equals(p.name);
        }
        assertTrue(told);
        // The stored segment is rewritten off the main thread. It takes the chosen place's name,
        // and its type becomes facebook.
        waitFor(() -> "Pizza Roma".equals(storedPlace(2).optString("name")));
        assertEquals("facebook", storedPlace(2).getString("type"));
        assertEquals("Pizza Roma", shownInfoWindow(map(a)).getTitle());
    }

    /** Runs the place editor the map screen started: new name, icon at the given grid position, Done. */
    static Intent edit(MapActivity a, int requestCode, String name, int icon) {
        // Fails if the map screen started nothing or used another request code. The icon argument
        // is a position in the editor's icon grid, and the editor's result intent is returned
        // after it has been handed back to the map screen.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        PlaceEditorActivity editor =
                Robolectric.buildActivity(PlaceEditorActivity.class, started.intent).setup().get();
        ((EditText) editor.findViewById(R.id.m_name)).setText(name);
        ((GridView) editor.findViewById(R.id.m_icons)).performItemClick(null, icon, icon);
        editor.getSupportActionBar().getCustomView().findViewById(R.id.m_action_button_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Intent result = shadowOf(editor).getResultIntent();
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    static int positionOfType(PlaceAdapter adapter, int type) {
        // Position of the first entry of the given type, or -1.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getEntry(i).type == type) return i;
        }
        return -1;
    }

    @Test
    public void customAndEditedPlacesThroughPlaceEditor() throws Exception {
        PipelineFacade.getInstance().CreatePlaceAtTime(60.1801, 24.9601, "Corner Cafe", "user", "", 0, 0);
        final MapActivity a = open(2);
        // The returned queue isn't needed; stopping it keeps searches from being sent.
        stopQueue(a);
        openOptions(a);
        final PlaceAdapter adapter = a.mPlaceAdapter;

        // custom place: the typed text offered as a new name, then named and given an icon in the editor
        PlaceSearchView search = ReflectionHelpers.getField(a, "mSearchView");
        // Text without a matching place makes the adapter offer it as a new entry and drops the
        // pipeline place, which waitFor awaits.
        search.getEditText().setText("Grandma");
        waitFor(() -> positionOfType(adapter, PlaceAdapter.ITEM_TYPE_USER_TEXT) >= 0
                && positionOf(adapter, "Corner Cafe") < 0);
        ListView list = ReflectionHelpers.getField(a, "mOptionsList");
        int position = positionOfType(adapter, PlaceAdapter.ITEM_TYPE_USER_TEXT) + 1;
        list.performItemClick(null, position, position);
        // Request code 0 is the new-place editor. Icon position 2 is stored as type school, and
        // the created place's operation carries the new name.
        edit(a, 0, "Grandma's", 2);
        waitFor(() -> "Grandma's".equals(storedPlace(2).optString("name")));
        assertEquals("school", storedPlace(2).getString("type"));
        assertEquals("Grandma's", shownInfoWindow(map(a)).getTitle());
        assertTrue(operations().get(0), operations().get(0).contains("Grandma's"));

        // edit a nearby place from the list in edit mode: an update queued and the pipeline told
        openOptions(a);
        // After reopening, the search is cleared so the nearby list, with the pipeline place,
        // returns.
        search = ReflectionHelpers.getField(a, "mSearchView");
        search.getEditText().setText("");
        waitFor(() -> positionOf(adapter, "Corner Cafe") >= 0);
        shadowOf(a).clickMenuItem(R.id.m_menu_item_edit);
        assertTrue(adapter.isEditMode());
        // The row is built straight from the adapter, in edit mode, so its edit button can be
        // clicked.
        View row = adapter.getView(positionOf(adapter, "Corner Cafe"), null, list);
        row.findViewById(R.id.m_btn_edit).performClick();
        // Request code 1 is the editor for an existing place. Icon position 1 gives type work in
        // the pipeline, and a second operation, the update, is queued.
        edit(a, 1, "Corner Bakery", 1);
        assertTrue(positionOf(adapter, "Corner Bakery") >= 0);
        assertEquals(2, operations().size());
        assertTrue(operations().get(1), operations().get(1).contains("Corner Bakery"));
        PlaceModel edited = null;
        for (PlaceModel p : PipelineFacade.getInstance().getNearbyPlaces(60.18, 24.96, 200)) {
            if ("Corner Bakery".equals(p.name)) edited = p;
        }
        assertEquals("work", edited.type);
    }

    @Test
    public void deletesPlaceAfterConfirmAndClearsName() throws Exception {
        // A pipeline place next to the home visit at index 0, which open(0) selects.
        PipelineFacade.getInstance().CreatePlaceAtTime(60.1701, 24.9401, "Corner Cafe", "user", "", 0, 0);
        MapActivity a = open(0);
        stopQueue(a);
        openOptions(a);
        final PlaceAdapter adapter = a.mPlaceAdapter;

        // delete in edit mode asks first; yes removes the place and queues it as expired
        shadowOf(a).clickMenuItem(R.id.m_menu_item_edit);
        // Edit mode must be on for the row's delete button.
        ListView list = ReflectionHelpers.getField(a, "mOptionsList");
        adapter.getView(positionOf(adapter, "Corner Cafe"), null, list)
                .findViewById(R.id.m_btn_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The confirmation dialog is found by the fragment tag tagDeletePlace. Nothing is queued
        // before it is answered.
        DialogFragment confirm = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("tagDeletePlace");
        assertTrue(operations().isEmpty());
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, positionOf(adapter, "Corner Cafe"));
        assertEquals(1, operations().size());
        assertTrue(operations().get(0), operations().get(0).contains("expired"));

        // clear name: the visit becomes an unknown place on the map and in the stored segments
        assertEquals("home", storedPlace(0).getString("type"));
        // Before clearing, the visit is stored as home. Clearing makes it unknown on the map and
        // in storage, and queues a second operation.
        shadowOf(a).clickMenuItem(R.id.m_menu_clear_name);
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> "unknown".equals(storedPlace(0).getString("type")));
        assertEquals(a.getString(R.string.m_segment_unknown_place), shownInfoWindow(map(a)).getTitle());
        assertEquals(2, operations().size());
    }

    static boolean splittingShown(MapActivity a) {
        // The activity's Menu is reached through the mMenu field of its next item, and the
        // splitting item's visibility is read from it.
        Menu menu = ReflectionHelpers.getField(menuItem(a, "mNextMenuItem"), "mMenu");
        return menu.findItem(R.id.m_menu_item_activity_splitting).isVisible();
    }

    @Test
    public void correctsActivityTypeWithEditingMenuOnlyInTestMode() throws Exception {
        MapActivity a = open(1);
        openOptions(a);
        // Without the moves.environment property the splitting item stays hidden.
        assertFalse(splittingShown(a));
        a.hideOptionsPane();
        shadowOf(Looper.getMainLooper()).idle();

        // The property is set only around opening the pane and picking, and cleared in finally so
        // other tests don't see it.
        System.setProperty("moves.environment", "test");
        try {
            openOptions(a);
            assertTrue(splittingShown(a));
            // pick running: queued as an activity edit, the walk redrawn and stored as a run
            ListView list = ReflectionHelpers.getField(a, "mOptionsList");
            // As in the places list, the activity adapter position of run plus one is the list
            // position.
            int position = a.mActivityAdapter.getPosition("run") + 1;
            list.performItemClick(null, position, position);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            System.clearProperty("moves.environment");
        }
        List<String> ops = operations();
        assertEquals(1, ops.size());
        assertTrue(NetworkOperation.fromJsonString(ops.get(0)) instanceof ActivityEditOperation);
        // The queued activity edit names both the new type, run, and the old one, wlk.
        assertTrue(ops.get(0), ops.get(0).contains("run") && ops.get(0).contains("wlk"));
        List<Polyline> lines = ReflectionHelpers.getField(map(a), "polylines");
        // Only the RGB parts are compared, masked with 0xFFFFFF, because the line's alpha depends
        // on selection.
        assertEquals(a.getResources().getColor(ActivityType.RUNNING.colorRes) & 0xFFFFFF,
                ((Integer) ReflectionHelpers.getField(lines.get(0), "color")) & 0xFFFFFF);
        // The stored segment changes to run off the main thread, hence waitFor.
        waitFor(() -> "run".equals(storedActivity(1)));
    }
}
