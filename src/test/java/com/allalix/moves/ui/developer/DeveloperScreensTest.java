/*
 * Checks that the developer list screens show rows written straight into the app's tables. Each
 * test inserts data through the table helpers and builds an activity with Robolectric. It then
 * finds the ListFragment in R.id.content and binds rows through the adapter to read their two text
 * lines. The collections screen is also clicked through to its data screen, and the summaries
 * screen is recreated before it is read.
 */
package com.allalix.moves.ui.developer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.allalix.moves.MovesServerRule;
import com.allalix.moves.R;
import com.allalix.moves.database.CollectionTable;
import com.allalix.moves.database.DataTable;
import com.allalix.moves.database.DatabaseHelper;
import com.allalix.moves.database.PlacesTable;
import com.allalix.moves.database.PresultsTable;
import com.allalix.moves.database.SegmentTable;
import com.allalix.moves.database.SummaryTable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class DeveloperScreensTest {

    @Rule
    public final MovesServerRule rule = new MovesServerRule();

    private SQLiteDatabase db;

    @Before
    public void setUp() {
        db = DatabaseHelper.getInstance().getWritableDatabase();
    }

    private static ListFragment list(FragmentActivity activity) {
        // Idling the main looper lets pending fragment transactions run, so the list fragment is
        // attached before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** The two lines of a row as the screen's adapter binds them. */
    private static String[] row(ListFragment fragment, int position) {
        // A null convertView makes the adapter inflate and bind a fresh row view, whatever the
        // ListView shows at the time.
        View view = fragment.getListAdapter().getView(position, null, fragment.getListView());
        return new String[]{((TextView) view.findViewById(android.R.id.text1)).getText().toString(),
                ((TextView) view.findViewById(android.R.id.text2)).getText().toString()};
    }

    @Test
    public void collectionsAndTheirDataRows() {
        // One collection row and one LOC data row with its JSON stored as bytes, linked by the id
        // c-1.
        CollectionTable.insertCollection(db, "c-1", System.currentTimeMillis(), 0, 0);
        ContentValues data = new ContentValues();
        data.put("collection_id", "c-1");
        data.put("data_type", "LOC");
        data.put("data", "{\"lat\":60.1}".getBytes());
        DataTable.insertRow(db, data);

        CollectionsActivity collections = Robolectric.buildActivity(CollectionsActivity.class).setup().get();
        ListFragment fragment = list(collections);
        assertEquals(1, fragment.getListAdapter().getCount());
        assertEquals("c-1", row(fragment, 0)[0]);
        // The second line begins with the collection's state.
        assertTrue(row(fragment, 0)[1].startsWith("State: 10"));

        ListView listView = fragment.getListView();
        // Clicking the first row opens the data screen; the intent it started is reused to build
        // that screen, so its extras carry over.
        listView.performItemClick(fragment.getListAdapter().getView(0, null, listView), 0, 0);
        Intent open = shadowOf(collections).getNextStartedActivity();
        CollectionsDataActivity dataScreen = Robolectric.buildActivity(CollectionsDataActivity.class, open).setup().get();
        ListFragment rows = list(dataScreen);
        assertEquals(1, rows.getListAdapter().getCount());
        assertEquals("LOC", row(rows, 0)[0]);
        // The stored bytes come back as indented JSON, hence the space after the colon.
        assertTrue(row(rows, 0)[1].contains("\"lat\": 60.1"));
    }

    @Test
    public void dailySummariesAlsoWhenRecreated() {
        ContentValues summary = new ContentValues();
        summary.put("data", "{\"steps\":5}");
        SummaryTable.insertSummary(db, "20160101", summary);
        ActivityController<DailySummariesActivity> controller =
                Robolectric.buildActivity(DailySummariesActivity.class).setup();
        // Recreating the activity checks that the list is built again from the table after the
        // activity is torn down.
        controller.recreate();
        ListFragment fragment = list(controller.get());
        assertEquals(1, fragment.getListAdapter().getCount());
        assertEquals("20160101", row(fragment, 0)[0]);
        assertEquals("{\"steps\":5}", row(fragment, 0)[1]);
    }

    @Test
    public void segmentsPipelineResultsPlacesAndSensors() {
        SegmentTable.insertSegment(db, "20160102", "e1", 0, "[{\"type\":\"place\"}]");
        PresultsTable.insert(db, "[{\"result\":1}]");
        ContentValues place = new ContentValues();
        place.put("latitude", 60.5);
        place.put("longitude", 24.25);
        place.put("name", "Cafe");
        place.put("name_type", 1);
        // One place with decimal coordinates and name type 1.
        PlacesTable.insertAll(db, new ContentValues[]{place});
        // A single light sensor is added to the shadow sensor manager, so the features screen has
        // exactly one row.
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));

        ListFragment segments = list(Robolectric.buildActivity(SegmentsActivity.class).setup().get());
        assertEquals("20160102", row(segments, 0)[0]);
        assertTrue(row(segments, 0)[1].contains("\"type\": \"place\""));

        ListFragment results = list(Robolectric.buildActivity(PipelineResultActivity.class).setup().get());
        assertEquals(1, results.getListAdapter().getCount());
        assertTrue(row(results, 0)[1].contains("\"result\": 1"));

        ListFragment places = list(Robolectric.buildActivity(PlacesActivity.class).setup().get());
        // The title is the name followed by the name type in brackets.
        assertEquals("Cafe (1)", row(places, 0)[0]);
        // Coordinates show as millionths of a degree: 60.5 becomes 60500000 and 24.25 becomes
        // 24250000.
        assertTrue(row(places, 0)[1].endsWith("lat: 60500000, lng: 24250000"));

        ListFragment sensors = list(Robolectric.buildActivity(DeviceFeaturesActivity.class).setup().get());
        ListAdapter adapter = sensors.getListAdapter();
        assertEquals(1, adapter.getCount());
        // The sensor line names the type and its constant, which is 5 for Sensor.TYPE_LIGHT.
        assertTrue(row(sensors, 0)[1].contains("type: light (5)"));
    }
}
