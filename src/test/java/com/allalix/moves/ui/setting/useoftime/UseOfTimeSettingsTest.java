/*
 * Robolectric tests cover the time at work settings: switching the feature on, the
 * PlaceListFragment that lists work places, and the picking and detail activities that add and
 * remove a work hotspot. setUp makes the user eligible with an install time 30 days back and the
 * experiment flag, and initialises the PipelineFacade that the tests use for places and hotspots.
 * Activities started by one step are rebuilt from their recorded intents, so the add-and-remove
 * test runs as a chain across screens. menu and select drive the options menu of any activity,
 * whether or not Robolectric has made one.
 */
package com.allalix.moves.ui.setting.useoftime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.allalix.moves.MovesServerRule;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.R;
import com.allalix.moves.UseOfTimeManager;
import com.allalix.moves.database.DatabaseHelper;
import com.allalix.moves.database.PlacesTable;
import com.allalix.moves.ui.model.PlaceModel;
import com.allalix.moves.ui.setting.SettingsActivity;
import com.allalix.moves.util.ImageFetcher;
import com.allalix.moves.util.MapUrlBuilder;
import com.allalix.trace.PipelineFacade;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class UseOfTimeSettingsTest {

    @Rule
    public final MovesServerRule rule = new MovesServerRule();

    /**
     * The same coordinates are used for the pipeline place, the cached address row and the map
     * image key, so all three lookups find the same place.
     */
    private static final double LAT = 60.1699, LNG = 24.9384;

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // eligible: used for 30 days and in the experiment group
        ProfileStore.getInstance().setInstallTimestamp(System.currentTimeMillis() - 30 * 86400000L).commitChanges();
        context.getSharedPreferences("moves_experiments", Context.MODE_PRIVATE).edit()
                .putInt("useoftime_exp1", 1).commit();
        PipelineFacade.initialize();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void timeAtWorkSwitchRunsAnalysisAndOpensWorkPlaces() throws Exception {
        final AtomicBoolean analysed = new AtomicBoolean();
        // The receiver is registered before the feature is enabled, so the broadcast sent when the
        // analysis finishes cannot be missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                analysed.set(true);
            }
        }, UseOfTimeManager.predictionFinishedFilter());
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        activity.showFragment("time_at_work");
        idle();
        UseOfTimeSettingsFragment fragment = (UseOfTimeSettingsFragment)
                activity.getFragmentManager().findFragmentByTag("time_at_work");
        // The work row stays hidden until the feature is switched on; after that the work row is
        // shown and the home row is not.
        assertFalse(fragment.findPreference("work").isVisible());

        fragment.findPreference("enabled").performClick();
        assertTrue(UseOfTimeManager.getInstance().isAtWork());
        assertTrue(fragment.findPreference("work").isVisible());
        assertFalse(fragment.findPreference("home").isVisible());
        // The analysis runs off the main thread, so the test polls up to 100 times with 50 ms
        // sleeps, about 5 seconds, idling the looper so the broadcast is delivered.
        for (int i = 0; i < 100 && !analysed.get(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(analysed.get());

        fragment.findPreference("work").performClick();
        idle();
        assertTrue(activity.getFragmentManager().findFragmentByTag("work_place").isResumed());
    }

    @Test
    public void workPlacePickedAddedListedAndRemoved() {
        PipelineFacade pipeline = PipelineFacade.getInstance();
        pipeline.CreatePlaceAtTime(LAT, LNG, "Office", "user", "", 0, 0);
        // the place's address and map image are found locally, not on the network
        ContentValues cached = new ContentValues();
        cached.put("latitude", LAT);
        cached.put("longitude", LNG);
        cached.put("name", "Office street 1");
        cached.put("name_type", 1);
        PlacesTable.insertAll(DatabaseHelper.getInstance().getWritableDatabase(), new ContentValues[]{cached});

        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings.get().showFragment("work_place");
        idle();
        PlaceListFragment places = (PlaceListFragment)
                settings.get().getFragmentManager().findFragmentByTag("work_place");
        // The place list is empty before a work place has been added.
        assertEquals(0, places.getPreferenceScreen().getPreferenceCount());
        select(settings.get(), R.id.m_menu_add_place);
        Intent picking = shadowOf(settings.get()).getNextStartedActivity();

        ActivityController<UseOfTimePlacePickingActivity> pickingController =
                Robolectric.buildActivity(UseOfTimePlacePickingActivity.class, picking).create();
        UseOfTimePlacePickingActivity picker = pickingController.get();
        ImageFetcher.getInstance().putInMemory(MapUrlBuilder.buildMapUrl(picker.densityDpi, LNG, LAT, LNG, LAT,
                picker.mapSize, picker.mapSize), Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        pickingController.start().resume().visible();
        idle();
        RecyclerView list = picker.findViewById(R.id.m_place_picking);
        // The pipeline holds one place, so the picker lists one row.
        assertEquals(1, list.getAdapter().getItemCount());
        // search by name
        SearchView search = (SearchView) menu(picker).findItem(R.id.m_place_picking_search).getActionView();
        search.setQuery("cafe", false);
        // Filtering runs on the name: "cafe" matches nothing, while "OFF" matches "Office", so the
        // match ignores case.
        assertEquals(0, list.getAdapter().getItemCount());
        search.setQuery("OFF", false);
        assertEquals(1, list.getAdapter().getItemCount());
        idle();
        // Measuring and laying out the RecyclerView makes it create view holders; without this,
        // findViewHolderForAdapterPosition would return null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertEquals("Office", ((TextView) row.itemView.findViewById(R.id.m_place_title)).getText().toString());
        ImageView map = row.itemView.findViewById(R.id.m_place_picking_map);
        assertNotNull(map.getDrawable());
        // The click starts the detail activity for the office, whose intent is used below to add
        // it.
        row.itemView.performClick();
        // the row, rebound to a place with no location, no longer shows the office's map
        PlaceListAdapter adapter = (PlaceListAdapter) list.getAdapter();
        adapter.setPlaces(Collections.singletonList(new PlaceModel("user", null)));
        adapter.onBindViewHolder((PlaceViewHolder) row, 0);
        assertNull(map.getDrawable());

        // add it as a work hotspot
        UseOfTimePlaceDetailActivity adding = Robolectric.buildActivity(UseOfTimePlaceDetailActivity.class,
                shadowOf(picker).getNextStartedActivity()).setup().get();
        // The action menu item on the detail screen for a new place adds it as a work hotspot and
        // finishes the screen.
        select(adding, R.id.m_menu_action);
        assertTrue(adding.isFinishing());

        // Pausing and resuming the settings activity makes the list reload, so the new hotspot
        // shows up.
        settings.pause().resume();
        assertEquals(1, places.getPreferenceScreen().getPreferenceCount());
        assertEquals("Office", places.getPreferenceScreen().getPreference(0).getTitle().toString());

        // open it and remove it
        places.getPreferenceScreen().getPreference(0).performClick();
        UseOfTimePlaceDetailActivity removing = Robolectric.buildActivity(UseOfTimePlaceDetailActivity.class,
                shadowOf(settings.get()).getNextStartedActivity()).setup().get();
        // For a place that is already a work hotspot, the same action item is titled Remove.
        assertEquals(context.getString(R.string.m_action_button_remove),
                menu(removing).findItem(R.id.m_menu_action).getTitle().toString());
        select(removing, R.id.m_menu_action);
        assertEquals(0, pipeline.getHotspots("work").length);
        settings.pause().resume();
        // After the removal the pipeline has no work hotspots, and the list is empty once it
        // reloads.
        assertEquals(0, places.getPreferenceScreen().getPreferenceCount());
    }

    /** The activity's options menu, as the window makes it. */
    private static Menu menu(android.app.Activity activity) {
        // If Robolectric has built the options menu, that menu is used. Otherwise a MenuBuilder is
        // filled through onCreateOptionsMenu and onPrepareOptionsMenu, so its items reflect the
        // activity's current state.
        if (shadowOf(activity).getOptionsMenu() != null) {
            return shadowOf(activity).getOptionsMenu();
        }
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static void select(android.app.Activity activity, int id) {
        MenuItem item = menu(activity).findItem(id);
        // The item goes through onMenuItemSelected with the options panel feature, the path a
        // window uses. An unknown id gives a null item to the activity.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        idle();
    }
}
